/*
 * Edits the access-control setup stored in the part node's "config" property: a list of locks,
 * each holding access entries that point at key or key chain nodes by id and may carry a time
 * restriction (a scheduler). createControls parses that JSON into a ModelContainer and shows it in
 * a two-column tree. It wires buttons, a context menu, double-click, F2, drag and drop and cell
 * editors to that tree. Each edit of the model refreshes the tree and calls save, which serializes
 * the whole ModelContainer back to JSON and sends it as the property. Events about added, renamed
 * or reconnected nodes refresh rows, feed the open time-restriction dialog, or attach newly
 * created keys to locks waiting for them.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.dialogs.SelectObjectsDlg;
import com.cydalia.foxcfgr.editors.accesscontrol.AccessDef;
import com.cydalia.foxcfgr.editors.accesscontrol.AddLockDlg;
import com.cydalia.foxcfgr.editors.accesscontrol.IAccessControlListener;
import com.cydalia.foxcfgr.editors.accesscontrol.Lock;
import com.cydalia.foxcfgr.editors.accesscontrol.ModelContainer;
import com.cydalia.foxcfgr.editors.accesscontrol.SchedDef;
import com.cydalia.foxcfgr.editors.accesscontrol.SelectTimeRestrictionDlg;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyAction;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;

/**
 * It is passed as this to SelectTimeRestrictionDlg, and its addNewSchedDef and removeSchedDef
 * change the shared ModelContainer and save it.
 */
public class AccessControlEditorPart extends AbstractEditor implements IAccessControlListener {

  /**
   * Loaded once for the class and shared by every editor instance; column 0 shows it next to each
   * lock.
   */
  private static final Image IMAGE_LOCK = FoxService.getImage("Lock.png");

  /**
   * Shown in column 1 for access entries that have no scheduler.
   */
  private static final Image IMAGE_ANYTIME = FoxService.getImage("Anytime.png");

  /**
   * Injected only to be handed on to SelectTimeRestrictionDlg, as is handlerService below.
   */
  @Inject
  ECommandService commandService;

  @Inject
  EHandlerService handlerService;

  /**
   * The one model the tree uses as input and getConfigAsJson serializes; it is null until
   * createControls runs.
   */
  private ModelContainer modelContainer;

  private TreeViewer lockTreeViewer;

  private ImageButton addButton;

  private ImageButton deleteButton;

  /**
   * The time-restriction dialog opened from a column-1 cell, kept so scheduler-added and
   * connection-changed events can be forwarded to it; setValue resets it to null.
   */
  private SelectTimeRestrictionDlg dlg;

  /**
   * Called by the DI container after injection; the model is built from the stored config before
   * any widget exists, so the tree gets a complete input at the end.
   */
  @PostConstruct
  public void createControls(final Composite parent, final MPart part) {
    setMPart(part);
    modelContainer = new ModelContainer();
    // The property is parsed only when present; the "" + turns whatever getProperty returns into
    // its string form.
    if (getPartNode().getPropertyValues().get("config") != null) {
      readModelContainerFromJson(("" + getPartNode().getProperty("config")));
    }
    // Three grid columns: the label takes the spare width, then the delete and add buttons; the
    // tree below spans all three.
    parent.setLayout(new GridLayout(3, false));
    final Label locksLabel = new Label(parent, SWT.NONE);
    locksLabel.setText((Loc.get("locks") + " : "));
    locksLabel.setLayoutData(new GridData(GridData.FILL, GridData.END, true, false));
    this.deleteButton = new ImageButton(parent, "Delete", Loc.get("delete"));
    this.deleteButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(final MouseEvent e) {
        AccessControlEditorPart.this.delete();
        super.mouseDown(e);
      }
    });
    // Starts disabled because nothing is selected yet; the selection listener below switches it.
    this.deleteButton.setEnabled(false);
    this.addButton = new ImageButton(parent, "AddLock", Loc.get("add_lock"));
    this.addButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(final MouseEvent e) {
        AccessControlEditorPart.this.add();
        super.mouseDown(e);
      }
    });
    this.lockTreeViewer = new TreeViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
    this.lockTreeViewer.getTree().setHeaderVisible(true);
    this.lockTreeViewer.getTree().setLinesVisible(true);
    this.lockTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
    this.lockTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(final SelectionChangedEvent event) {
        final IStructuredSelection sel = ((IStructuredSelection) AccessControlEditorPart.this.lockTreeViewer.getSelection());
        // Enabled as soon as any row, lock or access entry, is selected; delete then works on the
        // whole multi-selection.
        if (((sel != null) && (sel.getFirstElement() != null))) {
          AccessControlEditorPart.this.deleteButton.setEnabled(true);
        } else {
          AccessControlEditorPart.this.deleteButton.setEnabled(false);
        }
      }
    });
    // One provider serves both columns, told apart by column index. In column 0 a lock shows its
    // name and lock icon, an access entry shows the name and descriptor icon of the node its key
    // points at, or a blank cell when that node is unknown. In column 1 an access entry shows
    // "anytime" or its scheduler's name; locks get a blank cell.
    final CellLabelProvider lockLabelProvider = new CellLabelProvider() {
      @Override
      public void update(final ViewerCell cell) {
        if ((cell.getElement() != null)) {
          if ((cell.getColumnIndex() == 0)) {
            if ((cell.getElement() instanceof Lock)) {
              final Lock lock = ((Lock) cell.getElement());
              cell.setText(lock.getName());
              cell.setImage(AccessControlEditorPart.IMAGE_LOCK);
            } else {
              if ((cell.getElement() instanceof AccessDef)) {
                final AccessDef accessDef = ((AccessDef) cell.getElement());
                // The entry stores only a node id, so the shown name is looked up on each update
                // and a node rename needs just a refresh.
                final FoxNode node = AccessControlEditorPart.this.foxService.getFoxNodeById(accessDef.getKey());
                if (node != null) {
                  cell.setText(node.getName());
                  final FoxNodeDesc fnd = AccessControlEditorPart.this.foxService.getFoxNodeDescById(node.getDescId());
                  if (fnd != null) {
                    cell.setImage(fnd.getIcon());
                  } else {
                    cell.setImage(null);
                  }
                } else {
                  this.cleanUpCell(cell);
                }
              } else {
                this.cleanUpCell(cell);
              }
            }
          } else {
            if ((cell.getColumnIndex() == 1)) {
              if ((cell.getElement() instanceof AccessDef)) {
                final AccessDef accessDef = ((AccessDef) cell.getElement());
                if ((accessDef.getScheduler() == null)) {
                  cell.setText(Loc.get("anytime"));
                  cell.setImage(AccessControlEditorPart.IMAGE_ANYTIME);
                } else {
                  cell.setText(accessDef.getScheduler().getName());
                  // Every scheduler row uses the icon of the "fox.scheduler" descriptor rather
                  // than an icon of its own.
                  final FoxNodeDesc fnd = AccessControlEditorPart.this.foxService.getFoxNodeDescById("fox.scheduler");
                  if (fnd != null) {
                    cell.setImage(fnd.getIcon());
                  } else {
                    cell.setImage(null);
                  }
                }
              } else {
                this.cleanUpCell(cell);
              }
            }
          }
        } else {
          this.cleanUpCell(cell);
        }
      }

      // Text and image are both reset so an item reused for another element shows nothing left
      // over from before.
      private void cleanUpCell(final ViewerCell cell) {
        cell.setText("");
        cell.setImage(null);
      }
    };
    this.lockTreeViewer.setLabelProvider(lockLabelProvider);
    // Two levels only: locks from the ModelContainer at the root and each lock's access entries as
    // its children; getParent returns null for everything.
    this.lockTreeViewer.setContentProvider(new ITreeContentProvider() {

      @Override
      public boolean hasChildren(final Object element) {
        // A lock with a null or empty access-def list shows no expand arrow.
        if (((element != null) && (element instanceof Lock))) {
          final Lock lock = ((Lock) element);
          if (((lock.getAccessDefs() != null) && (lock.getAccessDefs().size() > 0))) {
            return true;
          }
        }
        return false;
      }

      @Override
      public Object getParent(final Object element) {
        return null;
      }

      @Override
      public Object[] getElements(final Object inputElement) {
        if (((inputElement != null) && (inputElement instanceof ModelContainer))) {
          return ((ModelContainer) inputElement).getLocks().toArray();
        }
        return null;
      }

      @Override
      public Object[] getChildren(final Object parentElement) {
        if (((parentElement != null) && (parentElement instanceof Lock))) {
          return ((Lock) parentElement).getAccessDefs().toArray();
        }
        return null;
      }
    });
    final TreeViewerColumn lockViewerColumn = new TreeViewerColumn(this.lockTreeViewer, SWT.NONE);
    lockViewerColumn.getColumn().setText(Loc.get("lock"));
    lockViewerColumn.getColumn().setWidth(200);
    lockViewerColumn.setLabelProvider(lockLabelProvider);
    lockViewerColumn.setEditingSupport(new LockTreeEditingSupport(this.lockTreeViewer, 0));
    final TreeViewerColumn timeRestrictionViewerColumn = new TreeViewerColumn(this.lockTreeViewer, SWT.NONE);
    timeRestrictionViewerColumn.getColumn().setText(Loc.get("time_restriction"));
    timeRestrictionViewerColumn.getColumn().setWidth(50);
    timeRestrictionViewerColumn.setLabelProvider(lockLabelProvider);
    timeRestrictionViewerColumn.setEditingSupport(new LockTreeEditingSupport(this.lockTreeViewer, 1));
    UIUtils.autoResizeColumns(this.lockTreeViewer.getTree(), timeRestrictionViewerColumn.getColumn(), lockViewerColumn.getColumn());
    // Drops carry node ids as text joined by ";", so "n1;n2" becomes two lookups; both move and
    // copy operations are accepted.
    final Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
    this.lockTreeViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY, transferTypes, new ViewerDropAdapter(this.lockTreeViewer) {
      @Override
      public void drop(final DropTargetEvent event) {
        // The adapter's own drop handling runs first; the target is then read from event.item
        // directly.
        super.drop(event);
        FoxNode[] nodes = null;
        if (event.data instanceof String) {
          final String ids = ((String) event.data);
          final String[] idsArray = ids.split(";");
          nodes = new FoxNode[idsArray.length];
          int index = 0;
          for (final String id : idsArray) {
            nodes[(index++)] = AccessControlEditorPart.this.foxService.getFoxNodeById(id);
          }
        }
        final TreeItem item = ((TreeItem) event.item);
        // Only a drop onto a lock row counts; drops onto an access entry or empty space add
        // nothing.
        if (((item != null) && (item.getData() != null) && (item.getData() instanceof Lock))) {
          final Lock lock = ((Lock) item.getData());
          boolean keyOrKeyChainAdded = false;
          for (final FoxNode node : nodes) {
            // Ids that resolve to nothing, or to nodes other than keys and key chains, are skipped
            // silently.
            if (((node != null) && (node.getDescId().equals("fox.key") || node.getDescId().equals("fox.keychain")))) {
              final AccessDef ad = new AccessDef();
              ad.setKey(node.getId());
              lock.addAccessDef(ad);
              keyOrKeyChainAdded = true;
            }
          }
          // Refresh and save run only when at least one entry was added, so a drop of unsuitable
          // nodes leaves the config untouched.
          if (keyOrKeyChainAdded) {
            AccessControlEditorPart.this.lockTreeViewer.refresh();
            AccessControlEditorPart.this.save();
          }
        }
      }

      @Override
      public boolean validateDrop(final Object target, final int operation, final TransferData transferType) {
        // Every drop is accepted at this stage; the filtering by node type happens inside drop.
        return true;
      }

      @Override
      public boolean performDrop(final Object data) {
        // drop already did the work; returning true only reports success to the adapter.
        return true;
      }
    });
    // Each action decides through isVisible whether it appears for the current selection.
    UIUtils.createMenu(this.lockTreeViewer, this.getRenameAction(), this.getJumpAction(), this.getAddKeyAction(), this.getAddKeyChainAction());
    this.lockTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
      @Override
      public void doubleClick(final DoubleClickEvent event) {
        AccessControlEditorPart.this.jump();
      }
    });
    // F2 renames the node behind the selected access entry, the same as the menu action.
    new KeyListener(this.lockTreeViewer, true, SWT.F2) {
      @Override
      public void keyPressed() {
        AccessControlEditorPart.this.rename();
      }
    };
    // setInput comes after providers and columns are set; expandAll shows every lock's entries
    // from the start.
    this.lockTreeViewer.setInput(this.modelContainer);
    this.lockTreeViewer.expandAll();
  }

  /**
   * Edits one column, chosen by index: 0 renames a lock in place, 1 picks an access entry's time
   * restriction through SelectTimeRestrictionDlg. canEdit, getCellEditor and getValue share the
   * same element and index test, so every other cell is read-only.
   */
  private class LockTreeEditingSupport extends EditingSupport {
    private int index;

    private TreeViewer viewer;

    public LockTreeEditingSupport(final TreeViewer viewer, final int index) {
      super(viewer);
      this.viewer = viewer;
      this.index = index;
    }

    @Override
    protected CellEditor getCellEditor(final Object element) {
      if (element != null) {
        if ((element instanceof Lock)) {
          if ((this.index == 0)) {
            return new TextCellEditor(this.viewer.getTree());
          }
        } else {
          if (((element instanceof AccessDef) && (this.index == 1))) {
            return new DialogCellEditor(this.viewer.getTree()) {
              @Override
              protected Object openDialogBox(final Control cellEditorWindow) {
                // The dialog gets this editor as its listener and is kept in dlg so events that
                // arrive while it is open reach it.
                AccessControlEditorPart.this.dlg = new SelectTimeRestrictionDlg(cellEditorWindow.getShell(), AccessControlEditorPart.this.foxService, AccessControlEditorPart.this.commandService, AccessControlEditorPart.this.handlerService, AccessControlEditorPart.this.getPartNode(),
                  AccessControlEditorPart.this);
                if (AccessControlEditorPart.this.dlg.open() == Window.OK) {
                  // Three outcomes reach setValue: null when the dialog is cancelled, "" for OK
                  // without a scheduler, or the chosen scheduler id.
                  final Integer schedId = AccessControlEditorPart.this.dlg.getSelectedSchedulerId();
                  if (schedId == null) {
                    return "";
                  }
                  return schedId;
                }
                return null;
              }
            };
          }
        }
      }
      return null;
    }

    @Override
    protected boolean canEdit(final Object element) {
      if (element != null) {
        if ((element instanceof Lock)) {
          if ((this.index == 0)) {
            return true;
          }
        } else {
          if (((element instanceof AccessDef) && (this.index == 1))) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    protected Object getValue(final Object element) {
      if (element != null) {
        if ((element instanceof Lock)) {
          if ((this.index == 0)) {
            return ((Lock) element).getName();
          }
        } else {
          if (((element instanceof AccessDef) && (this.index == 1))) {
            final AccessDef ad = ((AccessDef) element);
            if ((ad.getScheduler() == null)) {
              return Loc.get("anytime");
            }
            return ad.getScheduler().getName();
          }
        }
      }
      return null;
    }

    @Override
    protected void setValue(final Object element, final Object value) {
      if ((element instanceof Lock)) {
        if ((this.index == 0)) {
          final Lock lock = ((Lock) element);
          // Any typed name is taken as is, including an empty one, and is saved at once.
          lock.setName(((String) value));
          AccessControlEditorPart.this.lockTreeViewer.refresh();
          AccessControlEditorPart.this.save();
        }
      } else {
        // The dialog value decides the outcome. Null means the dialog was cancelled, and the
        // label getValue gave means the editor was left without a choice; neither changes anything.
        // The "" returned when no scheduler was chosen sets the row to "anytime". An Integer is
        // looked up as a SchedDef id.
        if (((element instanceof AccessDef) && (this.index == 1))) {
          if ("".equals(value) || (value instanceof Integer)) {
            final AccessDef ad = ((AccessDef) element);
            // The current scheduler is cleared first, so an id with no SchedDef leaves the row at
            // "anytime".
            this.updateOldSchedule(ad);
            if ((value instanceof String)) {
              ad.setScheduler(null);
            } else {
              if ((value instanceof Integer)) {
                final SchedDef schedDef = AccessControlEditorPart.this.modelContainer.getSchedDefById(((Integer) value));
                ad.setScheduler(schedDef);
              }
            }
            AccessControlEditorPart.this.lockTreeViewer.refresh();
            AccessControlEditorPart.this.save();
          }
        }
      }
      // Reset after every setValue, whichever branch ran, so later scheduler events no longer go
      // to a finished dialog.
      AccessControlEditorPart.this.dlg = null;
    }

    private void updateOldSchedule(final AccessDef ad) {
      if (ad.getScheduler() != null) {
        ad.setScheduler(null);
      }
    }
  }

  /**
   * Rename and jump act on a node outside this editor, so they are offered only when the first
   * selected row is an access entry whose key still resolves to a node.
   */
  private Action getRenameAction() {
    final Action renameAction = new MyAction() {
      public boolean isVisible() {
        final IStructuredSelection thisSelection = ((IStructuredSelection) AccessControlEditorPart.this.lockTreeViewer.getSelection());
        if (thisSelection != null) {
          final Object sel = thisSelection.getFirstElement();
          if ((sel instanceof AccessDef)) {
            final AccessDef ad = ((AccessDef) sel);
            final FoxNode node = AccessControlEditorPart.this.foxService.getFoxNodeById(ad.getKey());
            if (node != null) {
              return true;
            }
          }
        }
        return false;
      }

      @Override
      public void run() {
        super.run();
        AccessControlEditorPart.this.rename();
      }
    };
    renameAction.setText(Loc.get("rename"));
    renameAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Rename.gif"));
    return renameAction;
  }

  /**
   * Shown under the same condition as rename: the first selected row must be an access entry whose
   * node exists.
   */
  private Action getJumpAction() {
    final Action jumpAction = new MyAction() {
      public boolean isVisible() {
        final IStructuredSelection thisSelection = ((IStructuredSelection) AccessControlEditorPart.this.lockTreeViewer.getSelection());
        if (thisSelection != null) {
          final Object sel = thisSelection.getFirstElement();
          if ((sel instanceof AccessDef)) {
            final AccessDef ad = ((AccessDef) sel);
            final FoxNode node = AccessControlEditorPart.this.foxService.getFoxNodeById(ad.getKey());
            if (node != null) {
              return true;
            }
          }
        }
        return false;
      }

      @Override
      public void run() {
        super.run();
        AccessControlEditorPart.this.jump();
      }
    };
    jumpAction.setText(Loc.get("jump_to_object"));
    jumpAction.setImageDescriptor(ImageCreator.createIconDesc("Jump.png"));
    return jumpAction;
  }

  /**
   * Add key and add key chain appear only when the first selected row is a lock, the row they will
   * attach to.
   */
  private Action getAddKeyAction() {
    final Action addKeyAction = new MyAction() {
      public boolean isVisible() {
        final IStructuredSelection thisSelection = ((IStructuredSelection) AccessControlEditorPart.this.lockTreeViewer.getSelection());
        if (((thisSelection != null) && (thisSelection.getFirstElement() != null))) {
          final Object sel = thisSelection.getFirstElement();
          if ((sel instanceof Lock)) {
            return true;
          }
        }
        return false;
      }

      @Override
      public void run() {
        super.run();
        AccessControlEditorPart.this.addKey();
      }
    };
    addKeyAction.setText(Loc.get("add_key"));
    addKeyAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Add.png"));
    return addKeyAction;
  }

  private Action getAddKeyChainAction() {
    final Action addKeyChainAction = new MyAction() {
      public boolean isVisible() {
        final IStructuredSelection thisSelection = ((IStructuredSelection) AccessControlEditorPart.this.lockTreeViewer.getSelection());
        if (((thisSelection != null) && (thisSelection.getFirstElement() != null))) {
          final Object sel = thisSelection.getFirstElement();
          if ((sel instanceof Lock)) {
            return true;
          }
        }
        return false;
      }

      @Override
      public void run() {
        super.run();
        AccessControlEditorPart.this.addKeyChain();
      }
    };
    addKeyChainAction.setText(Loc.get("add_key_chain"));
    addKeyChainAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Add.png"));
    return addKeyChainAction;
  }

  /**
   * Renames the key or key chain node itself, not the access entry; the request goes to the
   * service, and the tree picks up the new name when a nodeRenamed event arrives.
   */
  private void rename() {
    final IStructuredSelection thisSelection = ((IStructuredSelection) this.lockTreeViewer.getSelection());
    if (thisSelection != null) {
      final Object sel = thisSelection.getFirstElement();
      if ((sel instanceof AccessDef)) {
        final AccessDef ad = ((AccessDef) sel);
        final FoxNode node = this.foxService.getFoxNodeById(ad.getKey());
        if (node != null) {
          final RenameDlg dlg = new RenameDlg(this.lockTreeViewer.getTree().getShell(), node);
          if (dlg.open() == Window.OK) {
            this.foxService.sendRenameNode(node.getId(), dlg.getName(), dlg.getDesc());
          }
        }
      }
    }
  }

  /**
   * Asks the service to reveal the node of the first selected access entry; any other selection
   * does nothing.
   */
  private void jump() {
    final IStructuredSelection thisSelection = ((IStructuredSelection) this.lockTreeViewer.getSelection());
    if (thisSelection != null) {
      final Object sel = thisSelection.getFirstElement();
      if ((sel instanceof AccessDef)) {
        final AccessDef ad = ((AccessDef) sel);
        final FoxNode node = this.foxService.getFoxNodeById(ad.getKey());
        if (node != null) {
          this.foxService.revealFoxNodeInTree(node.getId());
        }
      }
    }
  }

  /**
   * The picker is limited to "fox.key" nodes and opens before the selection is checked, so if the
   * first selected row is not a lock when it closes, the picked ids are dropped. Each picked id
   * becomes a new access entry appended to that lock.
   */
  private void addKey() {
    final SelectObjectsDlg dlg = new SelectObjectsDlg(this.addButton.getShell(), Loc.get("select_key"), this.foxService, "fox.key", null);
    if (((dlg.open() == Window.OK) && (dlg.getSelectedIds() != null) && (dlg.getSelectedIds().size() > 0))) {
      final IStructuredSelection sel = this.lockTreeViewer.getStructuredSelection();
      if (((sel != null) && (sel.getFirstElement() != null) && (sel.getFirstElement() instanceof Lock))) {
        final Lock lock = ((Lock) sel.getFirstElement());
        for (final String selectedId : dlg.getSelectedIds()) {
          final AccessDef ad = new AccessDef();
          ad.setKey(selectedId);
          lock.addAccessDef(ad);
        }
        // refresh(lock) updates the lock and its children; expandAll makes the new entries visible
        // even if the lock was collapsed.
        this.lockTreeViewer.refresh(lock);
        this.lockTreeViewer.expandAll();
        this.save();
      }
    }
  }

  /**
   * Same flow as addKey, with the picker limited to "fox.keychain" nodes.
   */
  private void addKeyChain() {
    final SelectObjectsDlg dlg = new SelectObjectsDlg(this.addButton.getShell(), Loc.get("select_key_chain"), this.foxService, "fox.keychain", null);
    if (((dlg.open() == Window.OK) && (dlg.getSelectedIds() != null) && (dlg.getSelectedIds().size() > 0))) {
      final IStructuredSelection sel = this.lockTreeViewer.getStructuredSelection();
      if (((sel != null) && (sel.getFirstElement() != null) && (sel.getFirstElement() instanceof Lock))) {
        final Lock lock = ((Lock) sel.getFirstElement());
        for (final String selectedId : dlg.getSelectedIds()) {
          final AccessDef ad = new AccessDef();
          ad.setKey(selectedId);
          lock.addAccessDef(ad);
        }
        this.lockTreeViewer.refresh(lock);
        this.lockTreeViewer.expandAll();
        this.save();
      }
    }
  }

  /**
   * A lock still waiting for count newly created key or key chain nodes;
   * addKeyOrKeyChainToNextLock fills it one node at a time.
   */
  private class AddKeyAndKeyChainToLock {
    Lock lock;

    int count;
  }

  /**
   * Waiting locks in order; set to null once getAddSize finds nothing left pending.
   */
  private List<AddKeyAndKeyChainToLock> addKeyAndKeyChanToLockList;

  /**
   * Only the matching rows are refreshed; the model stores node ids, not names, so nothing needs
   * saving.
   */
  @Inject
  @Optional
  public void getNotifiedNodeRenamed(@UIEventTopic("nodeRenamed") final FoxNode renamedNode) {
    if (((renamedNode == null) || (this.modelContainer == null) || (this.modelContainer.getLocks() == null))) {
      return;
    }
    for (final Lock lock : this.modelContainer.getLocks()) {
      if (lock.getAccessDefs() != null) {
        for (final AccessDef ad : lock.getAccessDefs()) {
          if (renamedNode.getId().equals(ad.getKey())) {
            this.lockTreeViewer.refresh(ad);
          }
        }
      }
    }
  }

  /**
   * One more than the largest lock id, and at least 1: ids 1, 4 and 2 give 5, no locks give 1. Ids
   * freed below the maximum are not reused.
   */
  private int getNextLockId() {
    int cnt = 1;
    for (final Lock lock : this.modelContainer.getLocks()) {
      if (lock.getId() >= cnt) {
        cnt = lock.getId() + 1;
      }
    }
    return cnt;
  }

  /**
   * Same rule for SchedDef ids: ids 3 and 7 give 8, an empty list gives 1.
   */
  private int getNextSchedId() {
    int cnt = 1;
    for (final SchedDef sd : this.modelContainer.getSchedDefs()) {
      if (sd.getId() >= cnt) {
        cnt = (sd.getId() + 1);
      }
    }
    return cnt;
  }

  /**
   * Removes every selected row after one confirmation: locks through removeLock, access entries
   * through removeAccessDef, other objects ignored; refresh and save follow only when the user
   * agrees.
   */
  private void delete() {
    final IStructuredSelection sel = (IStructuredSelection) this.lockTreeViewer.getSelection();
    if (((sel == null) || (sel.getFirstElement() == null))) {
      return;
    }
    final Object[] objectsToDelete = sel.toArray();
    if (((objectsToDelete == null) || (objectsToDelete.length <= 0))) {
      return;
    }
    final boolean yes = MessageDialog.openQuestion(this.deleteButton.getShell(), Loc.get("delete_object"), Loc.get("delete_object_text"));
    if (yes) {
      for (final Object objectToDelete : objectsToDelete) {
        if ((objectToDelete instanceof Lock)) {
          this.modelContainer.removeLock(((Lock) objectToDelete));
        } else if ((objectToDelete instanceof AccessDef)) {
          this.modelContainer.removeAccessDef(((AccessDef) objectToDelete));
        }
      }
      this.lockTreeViewer.refresh();
      this.save();
    }
  }

  /**
   * The new lock gets the next free id and the name from the dialog; nothing happens on cancel.
   */
  private void add() {
    final AddLockDlg addLockDlg = new AddLockDlg(this.addButton.getShell());
    if (addLockDlg.open() == Window.OK) {
      final Lock lock = new Lock(this.getNextLockId());
      lock.setName(addLockDlg.getName());
      this.modelContainer.addLock(lock);
      this.lockTreeViewer.refresh();
      this.save();
    }
  }

  /**
   * Reads the format getConfigAsJson writes, e.g.
   * {"locks":[{"id":1,"n":"Door","ad":[{"k":"n7","s":2}]}],"scheds":[{"id":2,"n":"Night"}]}, with
   * Jackson's streaming parser. Each field is consumed by two nextToken calls, name then value,
   * after which getCurrentName still returns that field's name, even when the value is a
   * START_ARRAY.
   */
  private void readModelContainerFromJson(final String propertyConfig) {
    final List<Lock> locks = new LinkedList<>();
    if ((propertyConfig == null) || (propertyConfig.isEmpty())) {
      return;
    }
    final JsonFactory jFactory = new JsonFactory();
    try {
      final JsonParser jp = jFactory.createParser(propertyConfig);
      // Steps onto the outer START_OBJECT; the loop then reads top-level fields until the matching
      // END_OBJECT.
      jp.nextToken();
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        jp.nextToken();
        final String field = jp.getCurrentName();
        if ("locks".equals(field)) {
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            Lock lock = null;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
              jp.nextToken();
              final String fieldL = jp.getCurrentName();
              // Each lock object must start with "id": the Lock is created and listed there, and
              // the "n" and "ad" fields that follow are applied to it.
              if ("id".equals(fieldL)) {
                lock = new Lock(jp.getValueAsInt());
                locks.add(lock);
              } else {
                if ("n".equals(fieldL)) {
                  lock.setName(jp.getValueAsString());
                } else {
                  if ("ad".equals(fieldL)) {
                    final List<AccessDef> adefs = new LinkedList<>();
                    lock.setAccessDefs(adefs);
                    // Each array element is one access entry object with key "k" and an optional
                    // scheduler id "s".
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                      final AccessDef ad = new AccessDef();
                      adefs.add(ad);
                      while (jp.nextToken() != JsonToken.END_OBJECT) {
                        jp.nextToken();
                        final String fieldA = jp.getCurrentName();
                        if ("k".equals(fieldA)) {
                          ad.setKey(jp.getValueAsString());
                        } else {
                          if ("s".equals(fieldA)) {
                            final int schedId = jp.getValueAsInt();
                            // A scheduler id seen before its "scheds" entry gets a placeholder
                            // SchedDef through getScheduler; the later "scheds" entry finds the
                            // same object and names it, so the two sections link up in either
                            // order.
                            final SchedDef schedDef = this.getScheduler(schedId);
                            ad.setScheduler(schedDef);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        } else {
          if ("scheds".equals(field)) {
            while (jp.nextToken() != JsonToken.END_ARRAY) {
              SchedDef schedDef = null;
              while (jp.nextToken() != JsonToken.END_OBJECT) {
                jp.nextToken();
                final String fieldS = jp.getCurrentName();
                if ("id".equals(fieldS)) {
                  final int schedId = jp.getValueAsInt();
                  // Finds or creates the SchedDef for this id, so every id listed in "scheds" is
                  // in the container even when no entry uses it.
                  schedDef = this.getScheduler(schedId);
                } else {
                  if ("n".equals(fieldS) && (schedDef != null)) {
                    schedDef.setName(jp.getValueAsString());
                  }
                }
              }
            }
          }
        }
      }
    } catch (final JsonParseException e1) {
      e1.printStackTrace();
    } catch (final IOException e1) {
      e1.printStackTrace();
    }
    // Locks are set once at the end; an empty or missing config returns earlier and leaves the new
    // container as constructed.
    this.modelContainer.setLocks(locks);
  }

  /**
   * Lookup or create: returns the SchedDef with this id, or adds a new one with only the id set;
   * used while parsing the config.
   */
  private SchedDef getScheduler(final int id) {
    for (final SchedDef sd : this.modelContainer.getSchedDefs()) {
      if (sd.getId() == id) {
        return sd;
      }
    }
    final SchedDef sd = new SchedDef();
    sd.setId(id);
    this.modelContainer.addSchedDef(sd);
    return sd;
  }

  /**
   * Persist hook for the workbench save; the dirty flag is neither read nor changed here.
   */
  @Persist
  public void save(final MDirtyable dirty) {
    this.save();
  }

  /**
   * Writes the whole model, locks with their access entries and then all SchedDefs, under the
   * field names readModelContainerFromJson expects. A lock whose access-def list is null omits
   * "ad", and an entry with no scheduler omits "s", which reads back as no scheduler. After an
   * IOException whatever was written so far is returned.
   */
  private String getConfigAsJson() {
    final StringWriter sw = new StringWriter();
    final JsonFactory jFactory = new JsonFactory();
    try {
      final JsonGenerator jg = jFactory.createGenerator(sw);
      jg.writeStartObject();
      if (this.modelContainer.getLocks() != null) {
        jg.writeArrayFieldStart("locks");
        for (final Lock lock : this.modelContainer.getLocks()) {
          jg.writeStartObject();
          jg.writeNumberField("id", lock.getId());
          jg.writeStringField("n", lock.getName());
          if (lock.getAccessDefs() != null) {
            jg.writeArrayFieldStart("ad");
            for (final AccessDef ad : lock.getAccessDefs()) {
              jg.writeStartObject();
              jg.writeStringField("k", ad.getKey());
              if (ad.getScheduler() != null) {
                jg.writeNumberField("s", ad.getScheduler().getId());
              }
              jg.writeEndObject();
            }
            jg.writeEndArray();
          }
          jg.writeEndObject();
        }
        jg.writeEndArray();
      }
      if (this.modelContainer.getSchedDefs() != null) {
        jg.writeArrayFieldStart("scheds");
        for (final SchedDef schedDef : this.modelContainer.getSchedDefs()) {
          jg.writeStartObject();
          jg.writeNumberField("id", schedDef.getId());
          jg.writeStringField("n", schedDef.getName());
          jg.writeEndObject();
        }
        jg.writeEndArray();
      }
      jg.writeEndObject();
      // close flushes the generator's buffer into the StringWriter before toString reads it.
      jg.close();
    } catch (final IOException e) {
      e.printStackTrace();
    }
    return sw.toString();
  }

  /**
   * A new scheduler node is passed on to an open time-restriction dialog so its list can update; a
   * new key or key chain goes to the first lock still waiting for one, and the queue is dropped
   * once nothing is pending.
   */
  @Inject
  @Optional
  private void getNotifiedNodeAdded(@UIEventTopic("nodeAdded") final FoxNode newNode) {
    if (newNode != null) {
      if (newNode.getDescId().equals("fox.scheduler")) {
        if (this.dlg != null) {
          this.dlg.schedulerAdded();
        }
      } else if (newNode.getDescId().equals("fox.key") || newNode.getDescId().equals("fox.keychain")) {
        this.addKeyOrKeyChainToNextLock(newNode);
        if (this.getAddSize() < 1) {
          this.addKeyAndKeyChanToLockList = null;
        }
      }
    }
  }

  /**
   * Only connection changes of this editor's own node matter, and only while the dialog is set.
   */
  @Inject
  @Optional
  private void getNotifiedConnectionChanged(@UIEventTopic("connChanged") final FoxNode changedNode) {
    if (((changedNode != null) && changedNode.getId().equals(getPartNode().getId()))) {
      if (this.dlg != null) {
        this.dlg.connectionUpdated();
      }
    }
  }

  /**
   * Takes the first queued lock with a positive count, in list order, adds an access entry for the
   * node, lowers the count and removes the lock from the queue at zero. Example: queue [A:2, B:1]
   * and three new keys give A, A, then B, leaving the queue empty.
   */
  private void addKeyOrKeyChainToNextLock(final FoxNode node) {
    if (this.getAddSize() > 0) {
      AddKeyAndKeyChainToLock nextLock = null;
      for (final AddKeyAndKeyChainToLock akakctl : this.addKeyAndKeyChanToLockList) {
        if (akakctl.count > 0) {
          nextLock = akakctl;
          break;
        }
      }
      if (nextLock != null) {
        final AccessDef ad = new AccessDef();
        ad.setKey(node.getId());
        nextLock.lock.addAccessDef(ad);
        nextLock.count--;
        if (nextLock.count < 1) {
          this.addKeyAndKeyChanToLockList.remove(nextLock);
        }
        // Only the changed lock is refreshed, then the config is saved like any other edit.
        this.lockTreeViewer.refresh(nextLock.lock);
        this.lockTreeViewer.expandAll();
        save();
      }
    }
  }

  /**
   * Sums the pending key/key chain counts of all locks still waiting for additions.
   */
  private int getAddSize() {
    // Returns 0 when the queue is null, which getNotifiedNodeAdded uses as its signal to drop it.
    int addSize = 0;
    if (this.addKeyAndKeyChanToLockList != null) {
      for (final AddKeyAndKeyChainToLock akakctl : this.addKeyAndKeyChanToLockList) {
        addSize = (addSize + akakctl.count);
      }
      return addSize;
    }
    return addSize;
  }

  @Override
  public void dispose() {
  }

  @Override
  public void setFocus() {
  }

  /**
   * Sends the serialized model as this node's "config" property; the editor keeps no dirty state
   * of its own and each edit path calls this directly.
   */
  @Override
  public void save() {
    this.foxService.sendUpdateProperty("config", this.getConfigAsJson(), this.getPartNode().getId());
  }

  /**
   * Callback used by the time-restriction dialog: creates a named SchedDef with the next free id,
   * saves, and returns that id to the caller.
   */
  @Override
  public int addNewSchedDef(final String name) {
    final SchedDef schedDef = new SchedDef();
    schedDef.setId(this.getNextSchedId());
    schedDef.setName(name);
    this.modelContainer.addSchedDef(schedDef);
    this.save();
    return schedDef.getId();
  }

  /**
   * The removal is saved at once. Access defs pointing at the removed SchedDef are set to
   * "anytime" by the ModelContainer, and the tree is refreshed to show it.
   */
  @Override
  public void removeSchedDef(final int id) {
    this.modelContainer.removeSchedDefById(id);
    this.lockTreeViewer.refresh();
    this.save();
  }
}
