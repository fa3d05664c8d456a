/*
 * Builds and drives the offline tab of the bundle dialog: a toolbar of image buttons, a search
 * field, a collapsible filter panel and a checkbox tree of bundles grouped by vendor. The owner
 * feeds data in through setBundles, addBundle and changeBundle, which rebuild or patch the
 * BundleVendors model the tree shows. Checking rows fills offlineSelectedInfos, and
 * updateOfflineTreeViewer and updateOfflineSelected keep vendor check marks, the selection label
 * and button enablement in step with that list. Toolbar clicks and key shortcuts turn the list
 * into requests on FoxService or the store client, and a ProcessDialog opened by an update is
 * closed when the next bundle data reaches the tab.
 */
package com.cydalia.foxcfgr.bundles.dialog;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.bundles.BundleInfo;
import com.cydalia.foxcfgr.bundles.BundleVendor;
import com.cydalia.foxcfgr.bundles.BundleVendors;
import com.cydalia.foxcfgr.bundles.BundlesContentProvider;
import com.cydalia.foxcfgr.bundles.BundlesLabelProvider;
import com.cydalia.foxcfgr.bundles.OfflineTreeFilter;
import com.cydalia.foxcfgr.bundles.OfflineUpdateDlg;
import com.cydalia.foxcfgr.bundles.OnlineBundleVendors;
import com.cydalia.foxcfgr.dialogs.ProcessDialog;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.osgi.framework.Bundle;

/**
 * <p>
 * Composite for the offline tab of the bundle dialog
 */
public class BMOfflineComposite extends Composite {

  //offline buttons
  private ImageButton deleteButton;
  private ImageButton updateButton;
  private ImageButton activateButton;
  private ImageButton stopButton;
  private ImageButton deactivateButton;
  private ImageButton goOnlineButton;

  //offline tree
  private CheckboxTreeViewer offlineTreeViewer;
  /**
   * Holds the current search text; the search field writes into it and then refreshes the viewer
   * so the filter is applied again.
   */
  private OfflineTreeFilter offlineTreeFilter;
  private Text searchText;

  //label which shows which elements are selected
  private Label offlineSelectedLabel;

  //combobox and Button for hide options
  private Button offlineShowNewestVersionsButton;
  /**
   * Its selection index is passed straight to BundleVendors as the show type, both when it changes
   * and when setBundles builds a new model, so the chosen filter survives a reload.
   */
  private Combo hideOfflineCombo;

  //update dialog
  private OfflineUpdateDlg offlineUpdateDlg;

  //fox service
  private FoxService foxService;

  //current selected bundle infos
  private List<BundleInfo> offlineSelectedInfos = new LinkedList<>();

  //last selected bundle info
  private Object lastOfflineSelected;
  /**
   * Null until setBundles runs and again after onCleanUp; the combo and checkbox handlers and
   * bupdate do nothing with it while it is null.
   */
  private BundleVendors bundleVendors;

  /**
   * Supplies the go-online switch, stored login data, the store client used for update downloads
   * and the online composite that is refreshed after additions and changes.
   */
  private IBundleDialogManager manager;

  /**
   * Opened by bupdate for each download request and closed and cleared by updateOfflineTreeViewer,
   * setBundles and changeBundle, so it stays up until new bundle data arrives.
   */
  private ProcessDialog processDialog;

  /**
   * Constructor to create the composite
   * @param parent the parent where the composite belongs to
   * @param foxService the foxService to send requests
   * @param manager the manager of the bundle dialog
   */
  public BMOfflineComposite(Composite parent, FoxService foxService, IBundleDialogManager manager) {
    super(parent, SWT.NONE);
    this.foxService = foxService;
    this.manager = manager;
    // All widgets are built here; the tree stays empty until setBundles supplies a model.
    init();
  }

  /**
   * Initialize this {@link Composite}
   */
  private void init() {
    // Ten columns: the search field spans nine plus the filter toggle, while the filter panel,
    // tree and selection label each span all ten.
    setLayout(new GridLayout(10, false));

    Label headerTextLabel = new Label(this, SWT.NONE);
    headerTextLabel.setText(Loc.get("installed_bundles") + " : ");
    headerTextLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

    // The install button needs no selection, so unlike the buttons below it is never disabled
    // here.
    ImageButton installButton = new ImageButton(this, "Install", Loc.get("install_from_file"));
    installButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        upload();
        super.mouseDown(e);
      }
    });

    //delete button
    deleteButton = new ImageButton(this, "Delete", Loc.get("delete_selected_bundle"));
    deleteButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        delete();
        super.mouseDown(e);
      }
    });
    // Stays disabled until updateOfflineButtons sees at least one checked element.
    deleteButton.setEnabled(false);

    //Update button
    updateButton = new ImageButton(this, "Update", Loc.get("update_selected_bundles"));
    updateButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        // Opens the update dialog; the button itself is enabled only while something updatable is
        // checked and login data is stored.
        bupdate();
        super.mouseDown(e);
      }
    });

    //activate button
    ButtonBorder.setButtonBorder(this);
    activateButton = new ImageButton(this, "Play", Loc.get("activate_selected_bundles"));
    activateButton.addMouseListener(new MouseAdapter() {
      public void mouseDown(MouseEvent e) {
        install();
        super.mouseDown(e);
      }
    });
    // Activate, pause and deactivate start disabled; updateOfflineButtons enables them from the
    // states of the checked bundles.
    activateButton.setEnabled(false);

    //stop button
    stopButton = new ImageButton(this, "Pause", Loc.get("pause_selected_bundles"));
    stopButton.addMouseListener(new MouseAdapter() {
      public void mouseDown(MouseEvent e) {
        stop();
        super.mouseDown(e);
      }
    });
    stopButton.setEnabled(false);

    //deactivate button
    deactivateButton = new ImageButton(this, "Stop", Loc.get("deactivate_selected_bundles"));
    deactivateButton.addMouseListener(new MouseAdapter() {
      public void mouseDown(MouseEvent e) {
        uninstall();
        super.mouseDown(e);
      }
    });
    deactivateButton.setEnabled(false);

    //go online button
    ButtonBorder.setButtonBorder(this);
    goOnlineButton = new ImageButton(this, "Online", Loc.get("go_online"), 1);
    goOnlineButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        // Hands the toggle state to the manager and sets stored login data to null;
        // updateOfflineButtons enables the update button only while getStoreLoginData is non-null.
        manager.goOnline(goOnlineButton.isSelected());
        manager.setStoreLoginData(null);
        super.mouseDown(e);
      }
    });

    //searchtext
    searchText = new Text(this, SWT.SEARCH | SWT.ICON_CANCEL);
    // Spans nine columns so the filter toggle created next takes the tenth.
    searchText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 9, 1));
    searchText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(final ModifyEvent e) {
        //apply search filter by text
        offlineTreeFilter.setSearchText(searchText.getText());
        // Refreshing re-runs the filter and expanding to level five creates the child rows; all
        // checks are then cleared and rebuilt from offlineSelectedInfos, with
        // updateOfflineTreeViewer setting each vendor's gray or full check from its children.
        offlineTreeViewer.refresh();
        offlineTreeViewer.expandToLevel(5);

        //prepare the current checked elements
        for (final Object element : offlineTreeViewer.getCheckedElements())
          offlineTreeViewer.setChecked(element, false);

        //check selected elements again
        for (final BundleInfo info : offlineSelectedInfos) {
          offlineTreeViewer.setChecked(info, true);
          updateOfflineTreeViewer(info);
        }
      }
    });

    //button to expand and hide filter options
    final ImageButton offlineFilter = new ImageButton(this, "Expand", Loc.get("filter"), 1);

    //filter composite
    final Composite offlineFilterComposite = new Composite(this, SWT.NONE);
    // heightHint 0 keeps the filter panel collapsed at start; the toggle below switches between 0
    // and SWT.DEFAULT.
    final GridData ofcGD = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 10, 0);
    ofcGD.heightHint = 0;
    offlineFilterComposite.setLayoutData(ofcGD);
    final GridLayout offFilComGL = new GridLayout(1, false);
    offFilComGL.marginWidth = 0;
    offFilComGL.marginHeight = 0;
    offlineFilterComposite.setLayout(offFilComGL);
    final Group offlineFilterGroup = new Group(offlineFilterComposite, SWT.NONE);
    offlineFilterGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    offlineFilterGroup.setText(Loc.get("filter"));
    offlineFilterGroup.setLayout(new GridLayout(3, false));
    offlineFilter.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(final MouseEvent e) {
        final GridData gd = (GridData) offlineFilterComposite.getLayoutData();
        if (offlineFilter.isSelected())
          gd.heightHint = SWT.DEFAULT;
        else
          gd.heightHint = 0;
        // Re-layouts this composite so the changed height hint takes effect and the tree grows or
        // shrinks to fill the space.
        layout();
        super.mouseDown(e);
      }
    });

    //filter label , combo and checkbox
    final Label showLabel = new Label(offlineFilterGroup, SWT.NONE);
    showLabel.setText(Loc.get("show") + " : ");
    showLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.END, false, false));
    hideOfflineCombo = new Combo(offlineFilterGroup, SWT.BORDER | SWT.READ_ONLY);
    // The item order matters because the selected index, 0 to 3, is used directly as the show
    // type.
    hideOfflineCombo.setItems(new String[]{Loc.get("bundle_manager_all"), Loc.get("bundle_manager_activated"), Loc.get("bundle_manager_deactivated"), Loc.get("bundle_manager_selected")});
    hideOfflineCombo.select(0);
    hideOfflineCombo.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
    hideOfflineCombo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (bundleVendors != null) {
          bundleVendors.setShowType(hideOfflineCombo.getSelectionIndex());

          // Setting the input again rebuilds the rows from the re-filtered model, so the checks
          // are restored from offlineSelectedInfos afterwards as in the search handler.
          offlineTreeViewer.setInput(bundleVendors);
          offlineTreeViewer.expandToLevel(5);

          //prepare the current checked elements
          for (final Object element : offlineTreeViewer.getCheckedElements())
            offlineTreeViewer.setChecked(element, false);

          //check selected elements again
          for (final BundleInfo info : offlineSelectedInfos) {
            offlineTreeViewer.setChecked(info, true);
            updateOfflineTreeViewer(info);
          }
        }
        super.widgetSelected(e);
      }
    });

    //version (hide older versions)
    offlineShowNewestVersionsButton = new Button(offlineFilterGroup, SWT.CHECK);
    offlineShowNewestVersionsButton.setText(Loc.get("hide_older_versions"));
    offlineShowNewestVersionsButton.setToolTipText(Loc.get("hide_older_versions_text"));
    offlineShowNewestVersionsButton.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
    offlineShowNewestVersionsButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (bundleVendors != null) {
          // Hiding older versions follows the same rebuild as the show combo: reset input, expand,
          // clear all checks, check the saved selection again.
          bundleVendors.setShowNewestVersionOnly(offlineShowNewestVersionsButton.getSelection());

          offlineTreeViewer.setInput(bundleVendors);
          offlineTreeViewer.expandToLevel(5);

            //prepare the current checked elements
            for (final Object element : offlineTreeViewer.getCheckedElements())
              offlineTreeViewer.setChecked(element, false);

            //check selected elements again
            for (final BundleInfo info : offlineSelectedInfos) {
              offlineTreeViewer.setChecked(info, true);
              updateOfflineTreeViewer(info);
            }
        }
        super.widgetSelected(e);
      }
    });

    //tree viewer to show all {@link BundleInfo}s
    offlineTreeViewer = new CheckboxTreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
    final Tree offlineTree = offlineTreeViewer.getTree();
    offlineTree.setLinesVisible(true);
    offlineTree.setHeaderVisible(true);
    offlineTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 10, 1));
    // The content provider receives this composite, so it can reach its state such as
    // getBundleVendors and getManager.
    offlineTreeViewer.setContentProvider(new BundlesContentProvider(this));
    final BundlesLabelProvider labelProvider = new BundlesLabelProvider();
    offlineTreeViewer.setLabelProvider(labelProvider);
    offlineTreeFilter = new OfflineTreeFilter();
    // The filter only narrows what is shown; offlineSelectedInfos keeps selected bundles even
    // while their rows are hidden.
    offlineTreeViewer.addFilter(offlineTreeFilter);
    offlineTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(final SelectionChangedEvent event) {
        // Clicking a bundle row moves the check to it while fewer than two bundles are selected;
        // with two or more, a click leaves the checks alone and only refreshes the vendor state of
        // the clicked row.
        final IStructuredSelection sel = (IStructuredSelection) event.getSelection();
        //if there is no selected element reset the last selected element
        if (sel.getFirstElement() == null)
          lastOfflineSelected = null;

          //if the selected is an category do nothing
        else if (sel.getFirstElement() instanceof BundleVendor)
          return;

          //if lastSelected is alredy selected .. do nothing
        else if (sel.getFirstElement().equals(lastOfflineSelected))
          return;

          //select the new element
        else {
          lastOfflineSelected = sel.getFirstElement();
          // Example: with A checked, clicking B unchecks A, drops it from offlineSelectedInfos and
          // checks B; with A and B checked, clicking C changes no check marks.
          if ((offlineSelectedInfos.size() < 2) && (sel.getFirstElement() != null)) {
            //prepare the current checked elements
            for (final Object deselectObject : offlineTreeViewer.getCheckedElements()) {
              offlineTreeViewer.setChecked(deselectObject, false);
              if (deselectObject instanceof BundleInfo)
                offlineSelectedInfos.remove(deselectObject);
            }
            offlineTreeViewer.setChecked(sel.getFirstElement(), true);
          }

          // Vendor elements returned earlier, so the element here is treated as a BundleInfo; this
          // call also adds the new check to offlineSelectedInfos through updateOfflineSelected.
          updateOfflineTreeViewer((BundleInfo) sel.getFirstElement());
        }
      }
    });

    // Shortcuts on the tree run the same actions as the buttons: Delete key deletes, Ctrl+S
    // activates, Ctrl+P pauses and Ctrl+D deactivates.
    deleteButton.setKeyListener(new KeyListener(offlineTreeViewer, true, KeyListener.STANDARD_DELETE) {
      @Override
      public void keyPressed() {
        delete();
      }
    });
    activateButton.setKeyListener(new KeyListener(offlineTreeViewer, true, SWT.CTRL, 's') {
      @Override
      public void keyPressed() {
        install();
      }
    });
    stopButton.setKeyListener(new KeyListener(offlineTreeViewer, true, SWT.CTRL, 'p') {
      @Override
      public void keyPressed() {
        stop();
      }
    });
    deactivateButton.setKeyListener(new KeyListener(offlineTreeViewer, true, SWT.CTRL, 'd') {
      @Override
      public void keyPressed() {
        uninstall();
      }
    });
    offlineTreeViewer.addCheckStateListener(new ICheckStateListener() {
      @Override
      public synchronized void checkStateChanged(final CheckStateChangedEvent event) {
        // A vendor check is never left grayed by a direct click: checking it checks all its bundle
        // rows, unchecking it unchecks them and removes them from the selection.
        if (event.getElement() instanceof BundleVendor) {
          final BundleVendor bv = (BundleVendor) event.getElement();
          offlineTreeViewer.setGrayed(bv, false);
          if (event.getChecked()) {
            // Walks only second-level tree items, so only bundle rows currently created under a
            // vendor are checked, matched by the vendor string.
            for (final TreeItem treeItem : offlineTreeViewer.getTree().getItems())
              for (final TreeItem children : treeItem.getItems()) {
                final Object o = children.getData();
                if (o instanceof BundleInfo) {
                  final BundleInfo bi = (BundleInfo) o;
                  if (bv.getVendor().equals(bi.getVendor()))
                    offlineTreeViewer.setChecked(o, true);
                }
              }
          } else {
            for (final Object o : offlineTreeViewer.getCheckedElements()) {
              if (o instanceof BundleInfo) {
                final BundleInfo bi = (BundleInfo) o;
                if (bv.getVendor().equals(bi.getVendor())) {
                  offlineTreeViewer.setChecked(o, false);
                  // Removal is done here because updateOfflineSelected only adds checked bundles
                  // to the list and never drops unchecked ones.
                  offlineSelectedInfos.remove(bi);
                }
              }
            }
          }
          updateOfflineSelected();
        } else {
          // A checked bundle is added to the list later by updateOfflineSelected; an unchecked one
          // must be removed here first for the same reason as above.
          BundleInfo checkedBi = (BundleInfo) event.getElement();
          if (!event.getChecked()) {
            offlineSelectedInfos.remove(checkedBi);
          }
          updateOfflineTreeViewer(checkedBi);
        }
      }
    });


    //Columns
    // ------------------------------------------------------------------------------
    //name column
    final TreeViewerColumn nameViewerColumn = new TreeViewerColumn(offlineTreeViewer, SWT.NONE);
    final TreeColumn nameColumn = nameViewerColumn.getColumn();
    nameColumn.setWidth(200);
    nameColumn.setText(Loc.get("name"));
    nameViewerColumn.setLabelProvider(labelProvider);

    //state column
    final TreeViewerColumn stateViewerColumn = new TreeViewerColumn(offlineTreeViewer, SWT.NONE);
    final TreeColumn stateColumn = stateViewerColumn.getColumn();
    stateColumn.setWidth(50);
    stateColumn.setText(Loc.get("state"));
    stateViewerColumn.setLabelProvider(labelProvider);

    //version column
    final TreeViewerColumn versionViewerColumn = new TreeViewerColumn(offlineTreeViewer, SWT.NONE);
    final TreeColumn versionColumn = versionViewerColumn.getColumn();
    versionColumn.setWidth(150);
    versionColumn.setText(Loc.get("version"));
    versionViewerColumn.setLabelProvider(labelProvider);

    //update column
    final TreeViewerColumn updateViewerColumn = new TreeViewerColumn(offlineTreeViewer, SWT.NONE);
    final TreeColumn updateColumn = updateViewerColumn.getColumn();
    updateColumn.setWidth(100);
    updateColumn.setText(Loc.get("update"));
    updateViewerColumn.setLabelProvider(labelProvider);

    //resize columns to the maximum size
    UIUtils.autoResizeColumns(offlineTreeViewer.getTree(), updateColumn, nameColumn, stateColumn, versionColumn);

    // Shows the count of selected bundles; its text is first set by updateOfflineSelected.
    offlineSelectedLabel = new Label(this, SWT.NONE);
    offlineSelectedLabel.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false, 10, 1));
  }

  /**
   * Upload a bundle file
   */
  private void upload() {
    // SWT.MULTI lets several jar files from one folder be chosen; all of them share the filter
    // path.
    final FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.MULTI);
    dialog.setFilterExtensions(new String[]{"*.jar"});
    dialog.open();
    System.out.println("bundle filename:" + dialog.getFileName() + " path:" + dialog.getFilterPath());

    // An empty file name means nothing was chosen, so no data is read and no question is asked.
    if (dialog.getFileName().isEmpty())
      return;

    // Each chosen file is read completely into memory, keyed by its bare file name, which is also
    // the name sent with the upload.
    final Map<String, ByteArrayOutputStream> fileDatas = new HashMap<>();
    for (final String fileName : dialog.getFileNames()) {
      final ByteArrayOutputStream os = new ByteArrayOutputStream();
      fileDatas.put(fileName, os);
      try {
        // The full path is rebuilt from the dialog's folder and the file name.
        final File file = new File(dialog.getFilterPath() + "/" + fileName);
        final FileInputStream fis = new FileInputStream(file);

        final byte[] buf = new byte[1024];
        int len;
        while ((len = fis.read(buf)) > -1)
          os.write(buf, 0, len);
        fis.close();
      } catch (final IOException ex) {
        ex.printStackTrace();
        // A file that failed to read is removed from the map so no partial or empty content is
        // uploaded.
        fileDatas.remove(fileName);
      }
    }

    boolean activate = false;
    // One question covers every selected file; the answer is sent with each upload.
    if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Activate bundle(s)", "Shall the bundle(s) be activated after import?"))
      activate = true;

    for (final String key : fileDatas.keySet())
      foxService.sendUploadBundle(key, activate, fileDatas.get(key).toByteArray());
  }

  /**
   * Delete the selected {@link Bundle}s
   */
  private void delete() {
    if ((offlineSelectedInfos.size() > 0) && MessageDialog.openQuestion(getShell(), Loc.get("bundle_delete"), Loc.get("bundle_delete_text"))) {
      for (BundleInfo info : offlineSelectedInfos) {
        // Builds the jar file name from symbolic name and version, for example symbolic name foo
        // with version 1.2.0 gives foo_1.2.0.jar.
        String send = info.getSymbolicName() + "_" + info.getVersion().toString() + ".jar";
        foxService.sendDeleteBundle(send);
      }
    }
  }

  /**
   * Open the update dialog
   */
  private void bupdate() {
    // The dialog gets every updatable bundle of the model, plus the subset of those the user has
    // already selected so it can preselect them.
    final List<BundleInfo> updateBundleInfos = new LinkedList<>();
    final List<BundleInfo> selectedOfflineBundleInfos = new LinkedList<>();

    //get all updateable bundles
    if ((bundleVendors != null) && (bundleVendors.getBundleVendors() != null)) {
      for (BundleVendor bv : bundleVendors.getBundleVendors())
        if ((bv != null) && (bv.getBundleInfos() != null))
          for (BundleInfo bi : bv.getBundleInfos())
            if (bi.isUpdateAble()) {
              updateBundleInfos.add(bi);
              if (offlineSelectedInfos != null)
                for (BundleInfo info : offlineSelectedInfos) {
                  // Selected infos are matched to updatable ones by bundle id, and at most one
                  // selected entry is added per updatable bundle because of the break.
                  if (info.getBundleId() == bi.getBundleId()) {
                    selectedOfflineBundleInfos.add(info);
                    break;
                  }
                }
            }
    }

    //start the update dialog
    offlineUpdateDlg = new OfflineUpdateDlg(getShell(), foxService, updateBundleInfos, selectedOfflineBundleInfos);
    if (offlineUpdateDlg.open() == Window.OK)
      if (offlineUpdateDlg.getSelectedBundleInfos().size() > 0) {
        for (final BundleInfo info : offlineUpdateDlg.getSelectedBundleInfos()) {
          if (info.isUpdateAble()) {
            processDialog = new ProcessDialog(offlineUpdateDlg.getShell(), Loc.get("update_bundles_header"), Loc.get("update_bundles_text"));
            // Requests the download of the update by its store id and clears the update info, so
            // the bundle no longer counts as updatable.
            manager.getStoreOnlineClient().sendDownloadBundle(info.getUpdateBundleInfo().getId());
            info.setUpdateBundleInfo(null);
            processDialog.open();
          }
        }
      }
    // Cleared so callers of getOfflineUpdateDlg see null once the dialog's work is done.
    offlineUpdateDlg = null;
  }

  /**
   * Activate the selected {@link Bundle}s
   */
  private void install() {
    for (BundleInfo info : offlineSelectedInfos) {
      // Unlike delete, the name is sent without the .jar suffix, together with the flag true.
      String send = info.getSymbolicName() + "_" + info.getVersion().toString();
      foxService.sendInstallBundle(send, true);
    }
  }

  /**
   * Stop the selected {@link Bundle}s
   */
  private void stop() {
    // Pause and deactivate send bundle ids rather than names, collected from the current
    // selection.
    Long[] bundleIds = getSelectedBundleInfoIds();
    if (bundleIds != null)
      foxService.sendStopBundles(bundleIds);
  }

  /**
   * Get the selected {@link BundleInfo} ids
   * @return the selected {@link BundleInfo} ids
   */
  private Long[] getSelectedBundleInfoIds() {
    List<Long> bundleIds = new LinkedList<>();
    for (BundleInfo info : offlineSelectedInfos)
      bundleIds.add(info.getBundleId());
    // Returns an empty array, not null, when nothing is selected.
    return bundleIds.toArray(new Long[0]);
  }

  /**
   * Deactivate the selected {@link Bundle}s
   */
  private void uninstall() {
    Long[] bundleIds = getSelectedBundleInfoIds();
    if (bundleIds != null)
      foxService.sendUninstallBundles(bundleIds);
  }

  /**
   * Update the check state of the vendor the given {@link BundleInfo} belongs to
   * @param selInfo the last {@link BundleInfo} from the last selected element
   */
  private void updateOfflineTreeViewer(BundleInfo selInfo) {
    // Any progress dialog is closed first, since a tree update means new bundle data has arrived.
    if(processDialog != null) {
      processDialog.close();
      processDialog = null;
    }

    final List<BundleInfo> childrens = new LinkedList<>();
    TreeItem parentItem = null;
    // Collects all visible bundle rows sharing the given bundle's vendor and remembers the first
    // vendor item that holds one of them.
    for (TreeItem treeItem : offlineTreeViewer.getTree().getItems())
      for (TreeItem children : treeItem.getItems()) {
        BundleInfo bi = (BundleInfo) children.getData();
        if (bi.getVendor().equals(selInfo.getVendor())) {
          childrens.add(bi);
          if (parentItem == null)
            parentItem = treeItem;
        }
      }

    // If no row of that vendor exists, for example because the filter hides it, neither the vendor
    // mark nor the label and buttons are updated.
    if (parentItem != null) {

      //Count checked Childrens
      int checkedOfChildren = 0;
      for (BundleInfo bi : childrens)
        if (offlineTreeViewer.getChecked(bi))
          ++checkedOfChildren;

      // Example: a vendor with three rows and one checked gets a gray check; three checked gives a
      // full check, none clears it.
      if (childrens.size() == checkedOfChildren) {
        offlineTreeViewer.setGrayChecked(parentItem.getData(), false);
        offlineTreeViewer.setChecked(parentItem.getData(), true);
      } else if (checkedOfChildren == 0) {
        offlineTreeViewer.setChecked(parentItem.getData(), false);
      } else {
        offlineTreeViewer.setGrayChecked(parentItem.getData(), true);
        offlineTreeViewer.setChecked(parentItem.getData(), true);
      }

      // Syncs the selection list, label and buttons with the new check marks.
      updateOfflineSelected();
    }
  }

  /**
   * Update the label with the current selected elements and also update all active buttons
   */
  private void updateOfflineSelected() {
    //add all checked bundle infos to the selected ones
    for (final Object e : offlineTreeViewer.getCheckedElements())
      if (e instanceof BundleInfo) {
        final BundleInfo info = (BundleInfo) e;
        // Only adds: removal of unchecked bundles is the job of the callers, and the contains test
        // keeps each bundle in the list once.
        if (!offlineSelectedInfos.contains(info))
          offlineSelectedInfos.add(info);
      }

    // The count comes from offlineSelectedInfos, so hidden but selected bundles are counted too.
    offlineSelectedLabel.setText(Loc.get("bundles_selected", offlineSelectedInfos.size()));
    offlineSelectedLabel.pack();

    updateOfflineButtons();
  }

  /**
   * Update all activate/deactivate buttons
   */
  private void updateOfflineButtons() {
    final Object[] checkedElements = offlineTreeViewer.getCheckedElements();
    // Checked vendor elements count here as well, so a checked vendor alone enables delete.
    final boolean selected = checkedElements.length > 0;
    int activate = 0;
    int deactivate = 0;
    int stop = 0;
    boolean oneUpdateAble = false;

    //count the states and check if there is at least one update
    for (final Object o : checkedElements) {
      if (o instanceof BundleInfo) {
        final BundleInfo info = (BundleInfo) o;
        if (!oneUpdateAble && info.isUpdateAble())
          oneUpdateAble = true;
        // ACTIVE and STARTING count as running, INSTALLED, RESOLVED and STOPPING as stopped,
        // UNINSTALLED on its own; other states are not counted.
        if (info.getState() == Bundle.UNINSTALLED)
          deactivate++;
        else if (info.getState() == Bundle.INSTALLED)
          stop++;
        else if (info.getState() == Bundle.RESOLVED)
          stop++;
        else if (info.getState() == Bundle.STARTING)
          activate++;
        else if (info.getState() == Bundle.STOPPING)
          stop++;
        else if (info.getState() == Bundle.ACTIVE)
          activate++;
      }
    }

    updateButton.setEnabled(oneUpdateAble && manager.getStoreLoginData() != null);
    deleteButton.setEnabled(selected);
    // Example: one ACTIVE and one RESOLVED bundle checked gives one running and one stopped, so
    // activate, pause and deactivate are all enabled.
    activateButton.setEnabled(selected && ((deactivate > 0) || (stop > 0)));
    stopButton.setEnabled(selected && (activate > 0));
    deactivateButton.setEnabled(selected && ((activate > 0) || (stop > 0)));
  }

  /**
   * Set a new list of {@link BundleInfo}s
   * @param bundles the list of {@link BundleInfo}s which will be set
   */
  public void setBundles(List<BundleInfo> bundles) {
    // New bundle data has arrived, so any progress dialog from an update is closed.
    if(processDialog != null) {
      processDialog.close();
      processDialog = null;
    }

    // Groups the bundles by vendor string, keeping input order within each vendor.
    final Map<String, List<BundleInfo>> bundlesByVendor = new HashMap<>();
    for (final BundleInfo info : bundles) {
      List<BundleInfo> bundleInfosByVendor = bundlesByVendor.get(info.getVendor());
      if (bundleInfosByVendor == null) {
        bundleInfosByVendor = new LinkedList<>();
        bundleInfosByVendor.add(info);
        bundlesByVendor.put(info.getVendor(), bundleInfosByVendor);
      } else
        bundleInfosByVendor.add(info);
    }

    final List<BundleVendor> bundleVendors = new LinkedList<>();
    // Vendor order follows the HashMap iteration, not the order of the incoming list.
    for (final String key : bundlesByVendor.keySet()) {
      bundleVendors.add(new BundleVendor(key, bundlesByVendor.get(key)));
    }
    // The new model takes over the current show type and the hide-older-versions flag, so the
    // filter panel stays in effect.
    this.bundleVendors = new BundleVendors(bundleVendors, hideOfflineCombo.getSelectionIndex(), offlineShowNewestVersionsButton.getSelection());
    offlineTreeViewer.setInput(this.bundleVendors);
    offlineTreeViewer.expandToLevel(5);

    //check current selected bundleinfos wich are still in the list
    List<BundleInfo> newSelectedList = new LinkedList<>();
    // Old selections are carried over only when symbolic name, version string and last-modified
    // value all match, and the new info object replaces the old one so the viewer can check it.
    for (BundleInfo info : bundles)
      for (BundleInfo selInfo : offlineSelectedInfos)
        if (info.getSymbolicName().equals(selInfo.getSymbolicName()) && info.getVersion().toString().equals(selInfo.getVersion().toString()) && info.getLastModified() == selInfo.getLastModified()) {
          newSelectedList.add(info);
          break;
        }
    offlineSelectedInfos = newSelectedList;
    for (final BundleInfo info : offlineSelectedInfos) {
      offlineTreeViewer.setChecked(info, true);
      updateOfflineTreeViewer(info);
    }

    // Runs even with an empty selection so the label and buttons reflect the new data.
    updateOfflineSelected();
  }

  /**
   * Add a new {@link BundleInfo} to the {@link BundleVendors}
   * @param info the {@link BundleInfo} which will be added
   */
  public void addBundle(BundleInfo info) {
    // A null info is ignored.
    if (info != null) {
      boolean alreadyAvailable = false;
      // Expects setBundles to have run, since bundleVendors is read here without a null check.
      for (BundleVendor bv : bundleVendors.getBundleVendors()) {
        if (alreadyAvailable)
          break;
        if (bv.getVendor().equals(info.getVendor())) {
          for (BundleInfo bi : bv.getBundleInfos())
            if (bi.getSymbolicName().equals(info.getSymbolicName()) && bi.getVersion().toString().equals(info.getVersion().toString())) {
              alreadyAvailable = true;
              break;
            }
        }
      }

      if (!alreadyAvailable) {

        boolean added = false;
        // Appends to the matching vendor, or creates a new vendor holding just this bundle when
        // none exists.
        for (BundleVendor bv : bundleVendors.getBundleVendors())
          if (bv.getVendor().equals(info.getVendor())) {
            bv.addBundleInfo(info);
            added = true;
            break;
          }
        if (!added) {
          List<BundleInfo> infos = new LinkedList<>();
          infos.add(info);
          BundleVendor bv = new BundleVendor(info.getVendor(), infos);
          bundleVendors.addBundleVendor(bv);
        }
        // Refresh and expand so the new row is created and shown; the online tab is refreshed too
        // so its view reflects the new installed bundle.
        offlineTreeViewer.refresh();
        offlineTreeViewer.expandToLevel(5);
        if(manager != null && manager.getOnlineComposite() != null)
          manager.getOnlineComposite().refreshTreeViewer();
      }
    }
  }

  /**
   * Update an existing {@link BundleInfo} of the {@link BundleVendors}
   * @param info the {@link BundleInfo} with the changed data
   */
  public void changeBundle(final BundleInfo info) {
    // New bundle data has arrived, so any progress dialog from an update is closed.
    if(processDialog != null) {
      processDialog.close();
      processDialog = null;
    }
    if (info != null)
      if (bundleVendors != null) {
        for (final BundleVendor bv : bundleVendors.getBundleVendors()) {
          boolean found = false;
          for (final BundleInfo bi : bv.getBundleInfos()) {
            // Only the first row with equal symbolic name and version string is updated, in place,
            // so existing check state and selection entries keep pointing at the same object.
            if (bi.getSymbolicName().equals(info.getSymbolicName()) && bi.getVersion().toString().equals(info.getVersion().toString())) {
              // Name and vendor are copied only when given, while id, state, last modified and
              // version are always overwritten.
              if (info.getName() != null)
                bi.setName(info.getName());
              if (info.getVendor() != null)
                bi.setVendor(info.getVendor());
              bi.setBundleId(info.getBundleId());
              bi.setState(info.getState());
              bi.setLastModified(info.getLastModified());
              bi.setVersion(info.getVersion());
              found = true;
              // The whole tree is refreshed, so the show filter drops or adds the row for its new
              // state; expanding again creates the rows of a vendor that came into view.
              offlineTreeViewer.refresh();
              offlineTreeViewer.expandToLevel(5);
              break;
            }
          }
          if (found)
            break;
        }
        // The online tab is refreshed even when no matching row was found.
        if (manager != null && manager.getOnlineComposite() != null)
          manager.getOnlineComposite().refreshTreeViewer();

        // Recomputes the label and buttons, since the changed state can alter which actions are
        // allowed.
        updateOfflineSelected();
      }
  }

  /**
   * Get all available {@link BundleVendors}
   * @return all available {@link BundleVendors}
   */
  public BundleVendors getBundleVendors() {
    // Returns the live model, or null before setBundles and after onCleanUp.
    return bundleVendors;
  }

  /**
   * Get teh selected {@link BundleInfo}s
   * @return the selected {@link BundleInfo}s
   */
  public List<BundleInfo> getBundleInfos() {
    // Returns the live selection list, not a copy.
    return offlineSelectedInfos;
  }

  /**
   * Get the {@link IBundleDialogManager}
   * @return the {@link IBundleDialogManager}
   */
  public IBundleDialogManager getManager() {
    return manager;
  }

  /**
   * Get the current open {@link OfflineUpdateDlg}
   * @return the current open {@link OfflineUpdateDlg}
   */
  public OfflineUpdateDlg getOfflineUpdateDlg() {
    return offlineUpdateDlg;
  }

  /**
   * This method will be called if the user logged out
   */
  public void onLogout() {
    ((BundlesLabelProvider) offlineTreeViewer.getLabelProvider()).setOnline(false);
    // Buttons are recomputed first so the update button follows the current login data, then rows
    // are redrawn with the offline labels.
    updateOfflineButtons();
    offlineTreeViewer.refresh();
  }

  /**
   * Refresh all items
   */
  public void onOnlineServerList(OnlineBundleVendors onlineBundleVendors) {
    ((BundlesLabelProvider) offlineTreeViewer.getLabelProvider()).setOnline(onlineBundleVendors != null);
    // The label provider is marked online exactly when a server list is supplied.
    offlineTreeViewer.refresh();
    updateOfflineButtons();
  }

  /**
   * Clean up for onCloseDialog
   */
  public void onCleanUp() {
    goOnlineButton.setSelection(false);
    // Removes vendors one by one from the last index until the model is empty, then drops the
    // model itself.
    while(bundleVendors != null && bundleVendors.getBundleVendors().length != 0)
      bundleVendors.removeBundleVendor(bundleVendors.getBundleVendors().length - 1);
    bundleVendors = null;
    // The refresh clears the rows; handlers that check bundleVendors for null then do nothing
    // until setBundles runs again.
    offlineTreeViewer.refresh();
  }
}
