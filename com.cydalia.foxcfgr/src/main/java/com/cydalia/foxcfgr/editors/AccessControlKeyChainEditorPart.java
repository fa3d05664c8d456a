/*
 * Edits the list of key nodes assigned to a node through its "keys" property, a comma-separated
 * list of node ids. createControls loads the property into a KeysContainer, which the table viewer
 * reads. Adding, dropping and deleting change that container, refresh the table and mark the part
 * dirty; save writes the ids back with sendUpdateProperty. Adding goes through the server: the
 * wizard's entries are sent as add requests, and the nodeAdded events that follow append the new
 * keys. Rename and jump only send requests to FoxService, and renames come back as nodeRenamed
 * events that refresh the matching rows.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.editors.accesscontrol.KeysContainer;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyAction;
import com.cydalia.foxcfgr.ui.MyWizardDialog;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.foxcfgr.wizards.FoxNodeEntry;
import com.cydalia.foxcfgr.wizards.NewFoxNodeWizard;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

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
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class AccessControlKeyChainEditorPart extends AbstractEditor {

  @Inject
  ECommandService commandService;

  @Inject
  EHandlerService handlerService;

  private TableViewer keysTableViewer;
  private KeysContainer keysContainer;

  /**
   * Count of keys requested through add() whose nodeAdded events have not yet arrived; each
   * accepted event lowers it by one. Matching is by node type only, so while the count is positive
   * any newly announced fox.key node is appended.
   */
  private int addKeys = 0;

  /**
   * Create contents of the view part.
   */
  @PostConstruct
  public void createControls(Composite parent, MPart part) {
    // Must come first: it sets the part node that the property lookup below reads, and
    // readKeysContainer needs keysContainer to exist already.
    setMPart(part);
    keysContainer = new KeysContainer();
    if (getPartNode().getPropertyValues().get("keys") != null) {
      readKeysContainer("" + getPartNode().getProperty("keys"));
    }
    // Three columns: the label and the delete and add buttons fill the first row, and the table
    // spans all three columns below them.
    parent.setLayout(new GridLayout(3, false));

    Label keysLabel = new Label(parent, SWT.NONE);
    keysLabel.setText(Loc.get("keys") + " : ");
    keysLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));

    final ImageButton deleteButton =
        new ImageButton(parent, "Delete", Loc.get("delete"));
    deleteButton.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseDown(MouseEvent e) {
        delete();
        super.mouseDown(e);
      }

    });
    // Stays disabled until the table has a selection; the selection listener below toggles it.
    deleteButton.setEnabled(false);

    ImageButton addButton = new ImageButton(parent, "cmd_Add", Loc.get("add_door"));
    addButton.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseDown(MouseEvent e) {
        add();
        super.mouseDown(e);
      }

    });

    keysTableViewer =
        new TableViewer(parent, SWT.MULTI
            | SWT.BORDER | SWT.FULL_SELECTION);
    keysTableViewer.getTable().setLinesVisible(true);
    keysTableViewer.getTable().setLayoutData(
        new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

    keysTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection sel =
            (IStructuredSelection) keysTableViewer.getSelection();
        if (sel != null && sel.getFirstElement() != null) {
          deleteButton.setEnabled(true);
        } else {
          deleteButton.setEnabled(false);
        }
      }
    });

    keysTableViewer.setLabelProvider(new CellLabelProvider() {

      @Override
      public void update(ViewerCell cell) {
        // Shows the key's name and the icon of its node type; a key whose type the service does
        // not know gets no image.
        if (cell.getElement() != null
            && cell.getElement() instanceof FoxNode) {
          FoxNode keyNode = (FoxNode) cell.getElement();
          cell.setText(keyNode.getName());
          FoxNodeDesc fnd =
              foxService.getFoxNodeDescById(keyNode.getDescId());
          if (fnd != null) {
            cell.setImage(fnd.getIcon());
          } else {
            cell.setImage(null);
          }
        } else {
          cell.setText("");
          cell.setImage(null);
        }
      }
    });

    keysTableViewer.setContentProvider(new IStructuredContentProvider() {

      @Override
      public Object[] getElements(Object inputElement) {
        if (inputElement != null
            && inputElement instanceof KeysContainer) {
          return ((KeysContainer) inputElement).getKeys().toArray();
        } else {
          return null;
        }
      }
    });
    // The viewer keeps this same container, so each refresh after addKey, removeKey or setKeys
    // re-reads its current list.
    keysTableViewer.setInput(keysContainer);


    // Dropped data is a ';'-separated list of node ids
    Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };

    keysTableViewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY,
        transferTypes, new ViewerDropAdapter(keysTableViewer) {

          @Override
          public void drop(DropTargetEvent event) {
            // Example: dropping "k1;k2;x" looks up three ids. If x does not resolve or is not of
            // type fox.key, it is skipped, while k1 and k2 are appended and the part turns dirty.
            // Data that is not a String leaves nodes null and changes nothing.
            super.drop(event);

            FoxNode[] nodes = null;

            if (event.data instanceof String) {
              String ids = (String) event.data;
              String[] idsArray = ids.split(";");
              nodes = new FoxNode[idsArray.length];
              int index = 0;
              for (String id : idsArray) {

                nodes[index++] = foxService.getFoxNodeById(id);
              }
            }

            if (nodes != null) {
              boolean keyAdded = false;
              for (FoxNode node : nodes) {
                if (node != null && node.getDescId().equals("fox.key")) {
                  keysContainer.addKey(node);
                  keyAdded = true;
                }
              }
              if (keyAdded) {
                keysTableViewer.refresh();
                setDirty(true);
              }
            }
          }

          @Override
          public boolean validateDrop(Object target, int operation,
              TransferData transferType) {
            return true;
          }

          @Override
          public boolean performDrop(Object data) {
            return true;
          }
        });

    // Context menu whose rename and jump entries are visible only when the first selected element
    // is a FoxNode.
    UIUtils.createMenu(keysTableViewer, getRenameAction(), getJumpAction());

    // Double-click reveals the first selected key in the tree; F2 opens the rename dialog.
    keysTableViewer.addDoubleClickListener(new IDoubleClickListener() {

      @Override
      public void doubleClick(DoubleClickEvent event) {
        jump();
      }
    });

    new KeyListener(keysTableViewer, true, SWT.F2) {

      @Override
      public void keyPressed() {
        rename();
      }
    };

  }

  /**
   * Removes every selected FoxNode, not just the first. The nodes themselves are left alone; only
   * this chain's list changes. The table is refreshed and the part marked dirty only when
   * something was removed.
   */
  private void delete() {
    IStructuredSelection sel =
        (IStructuredSelection) keysTableViewer.getSelection();
    if (sel != null && sel.getFirstElement() instanceof FoxNode) {
      boolean deleted = false;
      for (Object keyToDelete : sel.toArray()) {
        if (keyToDelete instanceof FoxNode) {
          deleted = true;
          keysContainer.removeKey((FoxNode) keyToDelete);
        }
      }
      if (deleted) {
        keysTableViewer.refresh();
        setDirty(true);
      }
    }
  }

  private void add() {

    NewFoxNodeWizard wizard =
        new NewFoxNodeWizard(foxService, commandService, handlerService,
            foxService.getFoxNodeDescById("fox.key"));

    MyWizardDialog dialog =
        new MyWizardDialog(Display.getCurrent().getActiveShell(), wizard);
    int returnCode = dialog.open();
    // The counter is raised before any request is sent, so every answering nodeAdded event is
    // counted.
    if (returnCode == Window.OK) {
      // The new keys are added to the chain when their nodeAdded events arrive
      addKeys += wizard.getEntries().size();
      // Each entry becomes a request to create a node, with the type picked in the wizard, under
      // this part's node.
      for (FoxNodeEntry ne : wizard.getEntries()) {
        String name = ne.getName();
        String desc = ne.getDesc();
        String foxdesc = wizard.getSelectedFoxDesc().getId();
        foxService.sendAddNode(foxdesc, getPartNode().getId(), name, desc);
      }
    }
  }

  /**
   * The rename and jump actions share the same visibility rule; only the action they run differs.
   */
  private Action getRenameAction() {
    Action renameAction = new MyAction() {
      @Override
      public void run() {
        super.run();
        rename();
      }

      @Override
      public boolean isVisible() {
        IStructuredSelection thisSelection =
            (IStructuredSelection) keysTableViewer.getSelection();
        if (thisSelection != null) {
          Object sel = thisSelection.getFirstElement();
          if (sel instanceof FoxNode) {
            FoxNode node = (FoxNode) sel;
            if (node != null) {
              return true;
            }
          }
        }
        return false;
      }
    };
    renameAction.setText(Loc.get("rename"));
    renameAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Rename.gif"));
    return renameAction;
  }

  private Action getJumpAction() {
    Action jumpAction = new MyAction() {
      @Override
      public void run() {
        super.run();
        jump();
      }

      @Override
      public boolean isVisible() {
        IStructuredSelection thisSelection =
            (IStructuredSelection) keysTableViewer.getSelection();
        if (thisSelection != null) {
          Object sel = thisSelection.getFirstElement();
          if (sel instanceof FoxNode) {
            FoxNode node = (FoxNode) sel;
            if (node != null) {
              return true;
            }
          }
        }
        return false;
      }
    };
    jumpAction.setText(Loc.get("jump_to_object"));
    jumpAction.setImageDescriptor(ImageCreator.createIconDesc("Jump.png"));
    return jumpAction;
  }

  /**
   * Only sends the rename request; the row is refreshed later, when the matching nodeRenamed event
   * reaches getNotifiedNodeRenamed.
   */
  private void rename() {
    IStructuredSelection thisSelection =
        (IStructuredSelection) keysTableViewer.getSelection();
    if (thisSelection != null) {
      Object sel = thisSelection.getFirstElement();
      if (sel instanceof FoxNode) {
        FoxNode node = (FoxNode) sel;
        if (node != null) {
          RenameDlg dlg = new RenameDlg(keysTableViewer.getTable().getShell(), node);
          if (dlg.open() == Window.OK) {
            foxService
                .sendRenameNode(node.getId(), dlg.getName(), dlg.getDesc());
          }
        }
      }
    }
  }
  
  /**
   * When several keys are selected, only the first one is revealed.
   */
  private void jump() {
    IStructuredSelection thisSelection =
        (IStructuredSelection) keysTableViewer.getSelection();
    if (thisSelection != null) {
      Object sel = thisSelection.getFirstElement();
      if (sel instanceof FoxNode) {
        foxService.revealFoxNodeInTree(((FoxNode) sel).getId());
      }
    }
  }

  /**
   * Example: for "k1,k2,x", where x is not a fox.key node, the container ends up holding k1 and k2
   * in that order. Ids that do not resolve are dropped without notice, and a null string clears
   * the list with setKeys(null).
   */
  public void readKeysContainer(String keysString) {
    boolean added = false;
    if (keysString != null) {
      String[] keyIds = keysString.split(",");
      if (keyIds != null && keyIds.length > 0) {
        List<FoxNode> keyNodes = new LinkedList<FoxNode>();
        for (String keyId : keyIds) {
          FoxNode keyNode = foxService.getFoxNodeById(keyId);
          if (keyNode != null && keyNode.getDescId().equals("fox.key")) {
            keyNodes.add(keyNode);
          }
        }
        keysContainer.setKeys(keyNodes);
        added = true;
      }
    }
    if (!added) {
      keysContainer.setKeys(null);
    }
  }

  @Inject
  @Optional
  private void getNotifiedNodeAdded(@UIEventTopic("nodeAdded")
  FoxNode newNode) {
    // Each accepted event appends one key, refreshes the table, marks the part dirty and lowers
    // the pending count; once the count reaches 0, further nodeAdded events are ignored.
    if (addKeys > 0 && newNode != null
        && newNode.getDescId().equals("fox.key")) {
      keysContainer.addKey(newNode);
      keysTableViewer.refresh();
      setDirty(true);
      addKeys--;
    }
  }

  @Inject
  @Optional
  public void getNotifiedNodeRenamed(
      @UIEventTopic("nodeRenamed") FoxNode renamedNode) {
    // Refreshes every row whose node has the renamed node's id.
    if (keysContainer != null && keysContainer.getKeys() != null) {
      for (FoxNode node : keysContainer.getKeys()) {
        if (node.getId().equals(renamedNode.getId())) {
          keysTableViewer.refresh(node);
        }
      }
    }
  }

  /**
   * Called by the framework on save. Writes the current ids as the "keys" property of this part's
   * node and clears the dirty flag passed in, without waiting for any reply.
   */
  @Persist
  public void save(MDirtyable dirty) {

    String keys = getKeysToString();

    foxService.sendUpdateProperty("keys", keys, getPartNode().getId());
    dirty.setDirty(false);
  }

  /**
   * Joins the ids with commas, the format readKeysContainer splits on; [k1, k2] becomes "k1,k2",
   * and a missing or empty list becomes an empty string.
   */
  private String getKeysToString() {
    if (keysContainer == null || keysContainer.getKeys() == null
        || keysContainer.getKeys().size() == 0) {
      return "";
    }

    StringBuffer sb = new StringBuffer();

    boolean first = true;

    for (FoxNode key : keysContainer.getKeys()) {
      if (first) {
        first = false;
      } else {
        sb.append(",");
      }
      sb.append(key.getId());
    }

    return sb.toString();
  }

  /**
   * Empty bodies for the lifecycle hooks AbstractEditor requires; this part adds no cleanup or
   * focus handling of its own.
   */
  @Override
  public void dispose() {}

  @Override
  public void setFocus() {}
}
