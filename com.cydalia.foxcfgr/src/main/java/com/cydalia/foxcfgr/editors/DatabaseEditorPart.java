/*
 * Builds and drives an editor for one database node: read-only size, free-space, usage and state
 * fields, warning and alarm thresholds in percent, and a tree of cores, objects, structures and
 * event descriptors taken from the node's "diag" output. Values come from the part node's outputs
 * and are refreshed when "updateVals" and "updateProperty" events name this node's id. Export and
 * show-data requests go out through foxService.sendDbGetData, and the answer comes back on the
 * "dbGetData" topic, where exportFile decides between writing a CSV file and opening a table
 * dialog. Saving sends the two thresholds back as "warnat" and "alarmat", with 0 meaning switched
 * off.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.Common;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.editors.charts.StructViewerFilter;
import com.cydalia.foxcfgr.editors.database.DBWatchDef;
import com.cydalia.foxcfgr.editors.database.DataSets;
import com.cydalia.foxcfgr.editors.database.DataTableDlg;
import com.cydalia.foxcfgr.editors.database.DatabaseConfigStruct;
import com.cydalia.foxcfgr.editors.database.SelectRangeDlg;
import com.cydalia.foxcfgr.editors.database.WatchDefDlg;
import com.cydalia.foxcfgr.editors.db.EventDesc;
import com.cydalia.foxcfgr.editors.db.Struct;
import com.cydalia.foxcfgr.editors.db.StructCore;
import com.cydalia.foxcfgr.editors.db.StructObj;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.MyDoubleSpinner;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatabaseEditorPart extends AbstractEditor {

    /**
     * Shared icon for StructCore rows in the first tree column; loaded once for all instances of
     * the editor.
     */
    private static Image imgController = FoxService.getImage("fox.controller.png");
    
    private Button warningCheckBox;
    private MyDoubleSpinner warningSpinner;
    private Button alarmCheckBox;
    private MyDoubleSpinner alarmSpinner;

    private TreeViewer treeViewer;
    private Text dbSizeText;
    private Text availableSpaceText;
    private Text spaceUsedInPercentText;
    private Text totalStorageSpaceText;
    private Label stateValueLabel;

    /**
     * Target of a pending CSV export. It is set by the export button just before the data request
     * and cleared once a dbGetData reply has been handled, so a non-null value routes the next
     * reply to a file instead of the table dialog.
     */
    private File exportFile = null;
    /**
     * Last structure parsed from the node's "diag" output; it stays null until such output exists.
     * The watch column, the watch label, the export file name and the watch definition dialog all
     * read it.
     */
    private DatabaseConfigStruct dbcs = null;
    
    /**
     * Holds the watch definition dialog from its creation until open() returns, so that
     * setDiagnosticValues can push fresh definitions into it; otherwise null.
     */
    private WatchDefDlg watchDefDlg;

    @PostConstruct
    public void createControls(Composite parent, MPart part) {
        setMPart(part);

        // Create GUI elements
        parent.setLayout(new GridLayout(2, false));

        // -------------------------
        // Container for statistic data
        // -------------------------
        Composite statisticContainer = new Composite(parent, SWT.NONE);
        // Vertical span of 2 keeps the statistics column beside both the state row and the
        // threshold group, which stack in the right-hand column.
        statisticContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 2));
        statisticContainer.setLayout(new GridLayout(2, false));

        // Database size
        Label dbSizeLabel = new Label(statisticContainer, SWT.NONE);
        dbSizeLabel.setText(Loc.get("db_size") + " : ");
        dbSizeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        dbSizeText = new Text(statisticContainer, SWT.BORDER | SWT.READ_ONLY);
        dbSizeText.setText("");
        dbSizeText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        // Available space
        Label availableSpaceLabel = new Label(statisticContainer, SWT.NONE);
        availableSpaceLabel.setText(Loc.get("available_space_for_db") + " : ");
        availableSpaceLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        availableSpaceText = new Text(statisticContainer, SWT.BORDER | SWT.READ_ONLY);
        availableSpaceText.setText("");
        availableSpaceText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        // Space used
        Label spaceUsedInPercentLabel = new Label(statisticContainer, SWT.NONE);
        spaceUsedInPercentLabel.setText(Loc.get("space_used_in_percent") + " : ");
        spaceUsedInPercentLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        spaceUsedInPercentText = new Text(statisticContainer, SWT.BORDER | SWT.READ_ONLY);
        spaceUsedInPercentText.setText("");
        spaceUsedInPercentText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        // Total storage space for raw data
        Label totalStorageSpaceLabel = new Label(statisticContainer, SWT.NONE);
        totalStorageSpaceLabel.setText(Loc.get("total_storage_space_for_raw_data") + " : ");
        totalStorageSpaceLabel.setToolTipText(Loc.get("total_storage_space_for_raw_data_info"));
        totalStorageSpaceLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        totalStorageSpaceText = new Text(statisticContainer, SWT.BORDER | SWT.READ_ONLY);
        totalStorageSpaceText.setText("");
        totalStorageSpaceText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        // -------------------------
        // Container for state data
        // -------------------------
        Composite stateContainer = new Composite(parent, SWT.NONE);
        stateContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        stateContainer.setLayout(new GridLayout(2, false));

        // State value
        Label stateLabel = new Label(stateContainer, SWT.NONE);
        stateLabel.setText(Loc.get("state") + " : ");
        stateLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        stateValueLabel = new Label(stateContainer, SWT.NONE);
        stateValueLabel.setText("value");
        stateValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        
        // -------------------------
        // Container for notification thresholds
        // -------------------------
        Group surveilanceGroup = new Group(parent, SWT.NONE);
        surveilanceGroup.setText(Loc.get("send_notification_message"));
        surveilanceGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        surveilanceGroup.setLayout(new GridLayout(3, false));
        // Warning at ...
        warningCheckBox = new Button(surveilanceGroup, SWT.CHECK);
        warningCheckBox.setText(Loc.get("warning_at"));
        warningCheckBox.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        warningCheckBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The spinner is usable only while its check box is ticked; an unticked box is
                // saved as threshold 0.
                warningSpinner.setEnabled(warningCheckBox.getSelection());
                setDirty(true);
                super.widgetSelected(e);
            }
        });
        warningSpinner = new MyDoubleSpinner(surveilanceGroup, SWT.BORDER);
        // The range 0 to 100 matches the percent unit label next to the spinner.
        warningSpinner.setMaximum(100);
        warningSpinner.setMinimum(0);
        warningSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        warningSpinner.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setDirty(true);
            }
        });
        Label warningUnitLabel = new Label(surveilanceGroup, SWT.NONE);
        warningUnitLabel.setText("%");
        warningUnitLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

        // Alarm at ...
        alarmCheckBox = new Button(surveilanceGroup, SWT.CHECK);
        alarmCheckBox.setText(Loc.get("alarm_at"));
        alarmCheckBox.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        alarmCheckBox.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Same coupling as the warning box: an unticked alarm box disables its spinner and
                // is saved as 0.
                alarmSpinner.setEnabled(alarmCheckBox.getSelection());
                setDirty(true);
                super.widgetDefaultSelected(e);
            }

        });
        alarmSpinner = new MyDoubleSpinner(surveilanceGroup, SWT.BORDER);
        alarmSpinner.setMaximum(100);
        alarmSpinner.setMinimum(0);
        alarmSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        alarmSpinner.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setDirty(true);
            }
        });
        Label alarmUnitLabel = new Label(surveilanceGroup, SWT.NONE);
        alarmUnitLabel.setText("%");
        alarmUnitLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        
        // Composite mit Tree-Viewer (für Event-Konfiguration)
        Composite tableHeader = new Composite(parent, SWT.NONE);
        tableHeader.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        // Six columns hold the header label and buttons in one row; the search field further down
        // spans all six and so takes a full row of its own.
        GridLayout tableHeaderGL = new GridLayout(6, false);
        tableHeaderGL.marginWidth = 0;
        tableHeaderGL.marginHeight = 0;
        tableHeader.setLayout(tableHeaderGL);
        
        // Header
        Label dbStatisticsLabel = new Label(tableHeader, SWT.NONE);
        dbStatisticsLabel.setText(Loc.get("db_statistics") + " : ");
        dbStatisticsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        
        // Edit watch definitions button
        ImageButton watchDefinitionButton = new ImageButton(tableHeader, "watch_def", Loc.get("edit_watch_definitions"));
        watchDefinitionButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // The dialog gets the current dbcs, which is still null before any diag output has
                // arrived, and getPartNode() for its node.
                watchDefDlg = new WatchDefDlg(watchDefinitionButton.getShell(), foxService, dbcs, getPartNode());
                watchDefDlg.open();
                watchDefDlg = null;
                super.mouseDown(e);
            }
        });
        ButtonBorder.setButtonBorder(tableHeader);
        
        // Export data (to *.csv)
        ImageButton saveButton = new ImageButton(tableHeader, "save_edit", Loc.get("db.export"));
        saveButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Only an EventDesc selection starts an export; objects, structures and cores are
                // ignored, as is an empty selection.
                IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
                if (sel.getFirstElement() != null && sel.getFirstElement() instanceof EventDesc) {
                    EventDesc ed = (EventDesc) sel.getFirstElement();
                    
                    // The range dialog is preset with the event's first and last stored entry
                    // times.
                    SelectRangeDlg dlg = new SelectRangeDlg(Display.getCurrent().getActiveShell(), ed.getFrom(), ed.getTo());
                    if (dlg.open() == Window.OK) {
                        long from = dlg.getFrom();
                        long to = dlg.getTo();
                        boolean raw = dlg.getRaw();
                        int limit = dlg.getLimit();
                        
                        // With raw data the maxPoints limit is dropped, because append is replaced
                        // rather than extended. For example, limit 500 gives
                        // "&maxPoints=500&rangeinfo", while raw gives "&raw&rangeinfo".
                        String append = "&maxPoints=" + limit;
                        if(raw)
                            append = "&raw";
                        append += "&rangeinfo";
                        
                        // The request names the database by the node's "dbname" property and the
                        // series by the event id, with from and to as given by the range dialog.
                        String cmd = "id=" + getPartNode().getProperty("dbname") + "&eid=" + ed.getEid() + "&from=" + from + "&to=" + to +  append;
                        
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HHmm");
                        Date dateFrom = new Date(dlg.getFrom());
                        Date dateTo = new Date(dlg.getTo());
                        // The suggested name is key, "_eid" plus the event id, then the start and
                        // end formatted as month name, day, year and hour-minute, joined by "-".
                        // When dbcs knows the owning object, that object's name is put in front.
                        String fileName = ed.getKey() + "_eid" + ed.getEid() + "_" + sdf.format(dateFrom) + "-" + sdf.format(dateTo);
                        
                        if (null != dbcs) {
                            StructObj obj = dbcs.getParentByEventDesc(ed);
                            if (null != obj) {
                                fileName = obj.getName() + "_" + fileName;
                            }
                        }

                        FileDialog dialog = new FileDialog(treeViewer.getTree().getShell(), SWT.SAVE);
                        dialog.setFileName(fileName + ".csv");
                        String res = dialog.open();
                        System.out.println("Config filename to save:" + dialog.getFileName() + " path:" + dialog.getFilterPath() + ", result:" + res);
                        // Dialog cancelled: nothing to export
                        if (res != null) {
                            // exportFile must be set before the request is sent, because
                            // recvMessages checks it when the reply arrives to decide whether to
                            // write a file.
                            exportFile = new File(dialog.getFilterPath() + "/" + dialog.getFileName());
                            // The reply comes back asynchronously on the "dbGetData" topic and is
                            // handled in recvMessages.
                            foxService.sendDbGetData(cmd);
                        }
                    }
                }
                super.mouseDown(e);
            }
        });
        // Show data
        ImageButton showDataButton = new ImageButton(tableHeader, "Down", Loc.get("db.showdata"));
        showDataButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
                // Builds the same request as the export button, but leaves exportFile untouched,
                // so the reply opens the data table dialog instead of being written to a file.
                if (sel.getFirstElement() != null && sel.getFirstElement() instanceof EventDesc) {
                    EventDesc ed = (EventDesc) sel.getFirstElement();
                    
                    SelectRangeDlg dlg = new SelectRangeDlg(Display.getCurrent().getActiveShell(), ed.getFrom(), ed.getTo());
                    if (dlg.open() == Window.OK) {
                        long from = dlg.getFrom();
                        long to = dlg.getTo();
                        boolean raw = dlg.getRaw();
                        int limit = dlg.getLimit();
                        
                        // As in the export handler, choosing raw drops the maxPoints limit.
                        String append = "&maxPoints=" + limit;
                        if(raw)
                            append = "&raw";
                        append += "&rangeinfo";
                        
                        String cmd = "id=" + getPartNode().getProperty("dbname") + "&eid=" + ed.getEid() + "&from=" + from + "&to=" + to + append;
                        foxService.sendDbGetData(cmd);
                    }
                }
                super.mouseDown(e);
            }
        });
        // Refresh diagnostics
        ImageButton refreshButton = new ImageButton(tableHeader, "Refresh", Loc.get("refresh"));
        refreshButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Asks the node, through foxService, for its full diagnostics with the "fulldiag"
                // command.
                foxService.sendCmd(getPartNode().getId(), "fulldiag");
                super.mouseDown(e);
            }
        });
        // Filter
        Text searchTextField = new Text(tableHeader, SWT.BORDER);
        searchTextField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 6, 1));
        final StructViewerFilter filter = new StructViewerFilter();
        searchTextField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // The filter only holds the text; refresh re-applies it, and expandAll makes
                // matches inside collapsed branches visible.
                filter.setSearchText(searchTextField.getText());
                treeViewer.refresh();
                treeViewer.expandAll();
            }

        });

        // Structure viewer
        treeViewer = new TreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
        treeViewer.getTree().setHeaderVisible(true);
        treeViewer.getTree().setLinesVisible(true);
        treeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        treeViewer.addFilter(filter);

        // First column : name of the object
        TreeViewerColumn nameColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        nameColumn.getColumn().setText(Loc.get("name"));
        nameColumn.getColumn().setWidth(250);
        // Second column : ID
        TreeViewerColumn idColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        idColumn.getColumn().setText(Loc.get("id"));
        idColumn.getColumn().setWidth(100);
        // Third column : type
        TreeViewerColumn typeColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        typeColumn.getColumn().setText(Loc.get("object_type"));
        typeColumn.getColumn().setWidth(150);

        TreeViewerColumn rowsColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        rowsColumn.getColumn().setText(Loc.get("rows"));
        rowsColumn.getColumn().setWidth(80);

        TreeViewerColumn firstEntryColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        firstEntryColumn.getColumn().setText(Loc.get("first_entry"));
        firstEntryColumn.getColumn().setWidth(80);

        TreeViewerColumn lastEntryColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        lastEntryColumn.getColumn().setText(Loc.get("last_entry"));
        lastEntryColumn.getColumn().setWidth(80);

        TreeViewerColumn watchColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        watchColumn.getColumn().setWidth(100);
        watchColumn.getColumn().setText(Loc.get("watch"));
        // The watch column is the only editable one. Each EventDesc gets a read-only combo whose
        // entry 0 means no watch and whose entries 1..n are the watch definitions in dbcs list
        // order.
        watchColumn.setEditingSupport(new EditingSupport(treeViewer) {

            @Override
            protected boolean canEdit(Object element) {
                if (element == null || !(element instanceof EventDesc))
                    return false;
                return true;
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                if (element == null || !(element instanceof EventDesc))
                    return null;
                // The array is one longer than the watch definitions so that slot 0 can hold the
                // "no watch" entry.
                String[] items = new String[dbcs.getWatchDefs().size() + 1];
                items[0] = "(" + Loc.get("no_watch") + ")";

                int index = 1;
                for (DBWatchDef watchDef : dbcs.getWatchDefs()) {
                    items[index] = watchDef.getName();
                    index++;
                }
                return new ComboBoxCellEditor(treeViewer.getTree(), items, SWT.READ_ONLY);
            }

            @Override
            protected Object getValue(Object element) {
                if (element == null || !(element instanceof EventDesc))
                    return null;

                EventDesc ed = (EventDesc) element;

                if (ed.getWatchId() == -1)
                    return 0;

                int index = 1;
                for (DBWatchDef watchDef : dbcs.getWatchDefs()) {
                    if (watchDef.getId() == ed.getWatchId())
                        break;
                    index++;
                }

                return index;
            }

            @Override
            protected void setValue(Object element, Object value) {
                if (element == null || !(element instanceof EventDesc))
                    return;

                EventDesc ed = (EventDesc) element;

                Integer valueInteger = (Integer) value;
                if (valueInteger == 0)
                    valueInteger = -1;
                else
                    valueInteger = dbcs.getWatchDefs().get(valueInteger - 1).getId();

                Map<String, String> subValues = new HashMap<String, String>();
                subValues.put("eid", ed.getEid() + "");
                foxService.sendCmd(new String[] { getPartNode().getId() }, "setwatch", "" + valueInteger, subValues);
            }

        });

        UIUtils.autoResizeColumns(treeViewer.getTree(), watchColumn.getColumn(), nameColumn.getColumn(), idColumn.getColumn(), typeColumn.getColumn(), rowsColumn.getColumn(), rowsColumn.getColumn(), firstEntryColumn.getColumn());
        // Content provider for the tree viewer
        treeViewer.setContentProvider(new ITreeContentProvider() {

            @Override
            public boolean hasChildren(Object element) {
                if (element instanceof StructObj) {
                    StructObj obj = (StructObj) element;
                    // A null list and an empty list both count as no children.
                    if ((obj.getStructs() != null && obj.getStructs().size() > 0) || (obj.getOutEvents() != null && obj.getOutEvents().size() > 0)
                            || (obj.getInEvents() != null && obj.getInEvents().size() > 0)) {
                        return true;
                    } else {
                        return false;
                    }

                } else if (element instanceof Struct) {
                    Struct s = (Struct) element;
                    if (s.getStructs() != null && !s.getStructs().isEmpty()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            @Override
            public Object getParent(Object element) {
                // No parent lookup is provided; the tree is only walked downward from its input.
                return null;
            }

            @Override
            public Object[] getElements(Object inputElement) {

                if (inputElement instanceof DatabaseConfigStruct) {
                    DatabaseConfigStruct ecs = (DatabaseConfigStruct) inputElement;
                    return ecs.getCores().toArray();
                }
                // Any input other than a DatabaseConfigStruct shows no roots.
                return null;
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                if (parentElement instanceof StructObj) {
                    // The order in which lists are added is the order shown under the object:
                    // inputs first, then outputs, then sub-structures.
                    List<Object> eventDescsAndStructures = new LinkedList<Object>();
                    StructObj obj = (StructObj) parentElement;
                    if (obj.getInEvents() != null) {
                        for (EventDesc inDesc : obj.getInEvents()) {
                            eventDescsAndStructures.add(inDesc);
                        }
                    }
                    if (obj.getOutEvents() != null) {
                        for (EventDesc outDesc : obj.getOutEvents()) {
                            eventDescsAndStructures.add(outDesc);
                        }
                    }
                    if (obj.getStructs() != null) {
                        for (Struct s : obj.getStructs()) {
                            eventDescsAndStructures.add(s);
                        }
                    }
                    return eventDescsAndStructures.toArray();
                } else if (parentElement instanceof Struct) {
                    Struct s = (Struct) parentElement;
                    if (s.getStructs() != null) {
                        return s.getStructs().toArray();
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        });

        // Enable tool tip support
        ColumnViewerToolTipSupport.enableFor(treeViewer);

        // Label provider
        treeViewer.setLabelProvider(new CellLabelProvider() {

            @Override
            public void update(ViewerCell cell) {
                if (cell.getElement() instanceof StructObj) {
                    StructObj obj = (StructObj) cell.getElement();
                    if (cell.getColumnIndex() == 0) {
                        cell.setText(obj.getName());

                        // The icon comes from the node description registered for the object's
                        // type; an unknown type shows no icon.
                        FoxNodeDesc fnd = foxService.getFoxNodeDescById(obj.getType());
                        if (fnd != null) {
                            cell.setImage(fnd.getIcon());
                        } else {
                            cell.setImage(null);
                        }
                    } else if (cell.getColumnIndex() == 1) {
                        cell.setText(obj.getId());
                        cell.setImage(null);
                    } else if (cell.getColumnIndex() == 2) {
                        cell.setText(obj.getType());
                        cell.setImage(null);
                    } else {
                        cell.setText("");
                        cell.setImage(null);
                    }
                } else if (cell.getElement() instanceof EventDesc) {
                    EventDesc ed = (EventDesc) cell.getElement();
                    if (cell.getColumnIndex() == 0) {
                        String unitText = "";
                        // A unit made only of blanks is left out, so that no empty "()" appears
                        // after the key.
                        if (ed.getUnit() != null && !ed.getUnit().trim().equals("")) {
                            unitText = " (" + ed.getUnit() + ")";
                        }
                        cell.setText(ed.getKey() + unitText);
                        // The icon depends on the event's type and on whether it is an output.
                        cell.setImage(FoxService.getImageByTypeAndInOut(ed.getType(), ed.isDirOut(), cell.getControl().getDisplay()));
                    } else if (cell.getColumnIndex() == 1) {
                        cell.setText(ed.getEid() + "");
                        cell.setImage(null);
                    } else if (cell.getColumnIndex() == 3) {
                        cell.setText(ed.getRows() + "");
                        cell.setImage(null);
                    } else if (cell.getColumnIndex() == 4) {
                        // A time of 0 means no stored entry, so the cell stays empty instead of
                        // showing the epoch date.
                        if (ed.getFrom() == 0) {
                            cell.setText("");
                        } else {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                            cell.setText(sdf.format(ed.getFrom()));
                        }
                        cell.setImage(null);
                    } else if (cell.getColumnIndex() == 5) {
                        if (ed.getTo() == 0) {
                            cell.setText("");
                        } else {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                            cell.setText(sdf.format(ed.getTo()));
                        }
                        cell.setImage(null);
                    } else if (cell.getColumnIndex() == 6) {
                        // A watch id of -1 means no watch. Otherwise the watch name is shown,
                        // together with a red icon when the event carries an error text and a
                        // normal active icon when it has none.
                        if (ed.getWatchId() > -1) {
                            // dbcs is the structure that fed this tree, so the lookup uses the
                            // same watch definitions that the combo offers.
                            DBWatchDef watchDef = dbcs.getWatchDefById(ed.getWatchId());

                            if (watchDef != null) {
                                cell.setText(watchDef.getName());
                            } else {
                                cell.setText("");
                            }

                            if (ed.getError() == null) {
                                cell.setImage(ImageCreator.createIcon("Active.png"));
                            } else {
                                cell.setImage(ImageCreator.createIcon("ActiveRed.png"));
                            }
                        } else {
                            cell.setText("");
                            cell.setImage(null);
                        }
                    } else {
                        cell.setText("");
                        cell.setImage(null);
                    }
                } else if (cell.getElement() instanceof StructCore) {
                    StructCore core = (StructCore) cell.getElement();
                    if (cell.getColumnIndex() == 0) {

                        String name = core.getName();
                        // The core this client is logged in to is marked as "this core"; any other
                        // core shows its name, or its id when it has no name, followed by its id
                        // and host. For example, a core named "A" with id "c2" on host "h" shows
                        // as "A (c2) (h)".
                        if (core.getId() != null && core.getId().equals(foxService.getLoginData().getCoreId())) {
                            if (name != null && !name.isEmpty()) {
                                name += " (" + Loc.get("this_core") + ")";
                            } else {
                                name = Loc.get("this_core");
                            }
                        } else {
                            if (name != null && !name.isEmpty()) {
                                name += " (" + core.getId() + ")";
                            } else {
                                name = core.getId();
                            }
                            name += " (" + core.getHost() + ")";
                        }

                        cell.setText(name);
                        cell.setImage(imgController);
                    }
                } else {
                    cell.setText("");
                    cell.setImage(null);
                }
            }

            @Override
            public String getToolTipText(Object element) {
                if (element instanceof EventDesc) {
                    EventDesc ed = (EventDesc) element;
                    String error = "";
                    // The alarm section is added only for an error text that is not blank after
                    // trimming.
                    if (ed.getError() != null && ed.getError().trim().length() > 0) {
                        error = "\r\n\r\n" + Loc.get("alarm") + "\r\n" + ed.getError();
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    // The tooltip always shows first and last entry times with seconds; unlike the
                    // date columns, a time of 0 is formatted as is and not left empty.
                    return Loc.get("first_entry") + "\r\n" + sdf.format(ed.getFrom()) + "\r\n\r\n" + Loc.get("last_entry") + "\r\n" + sdf.format(ed.getTo()) + error;
                }
                return super.getToolTipText(element);
            }
        });

        // Loads the current outputs once at start; later changes arrive through getNotifiedValues.
        setDiagnosticValues();
        setDBSizeText();
        setDBFreeText();
        setDBUsed();
        setStateValue();

        // Is there a warning at?
        if (getPartNode().getProperty("warnat") != null) {
            Double warnAt = Common.getAsDouble(getPartNode().getProperty("warnat"));
            setWarnAt(warnAt);
        }

        // Is there an alarm at?
        if (getPartNode().getProperty("alarmat") != null) {
            Double alarmAt = Common.getAsDouble(getPartNode().getProperty("alarmat"));
            setAlarmAt(alarmAt);
        }

        // finish constructor work
        setDirty(false);
    }

    /**
     * Wraps the diag text in a DatabaseConfigStruct, which does the actual parsing in its
     * constructor.
     */
    private DatabaseConfigStruct readDatabaseConfigStructFromJson(String config) {

        return new DatabaseConfigStruct(config);
    }

    /**
     * Maps the numeric "state" output to its localized text: 1 ready, 2 aggregation, 3 cleanup, 4
     * getting statistics, 5 no aggregation set. Any other number gives an empty label.
     */
    private String getStateValue(int index) {
        if (index == 1) {
            return Loc.get("db_state_ready");
        } else if (index == 2) {
            return Loc.get("db_state_aggregation");
        } else if (index == 3) {
            return Loc.get("db_state_cleanup");
        } else if (index == 4) {
            return Loc.get("db_state_get_statistics");
        } else if (index == 5) {
            return Loc.get("db_state_no_aggregation_set");
        }
        return "";
    }

    /**
     * Colours the state: ready is dark green, "no aggregation set" is red, and every other value,
     * unknown ones included, is black.
     */
    private Color getStateColor(int index) {
        if (index == 1) {
            return ColorConstants.darkGreen;
        } else if (index == 2) {
            return ColorConstants.black;
        } else if (index == 3) {
            return ColorConstants.black;
        } else if (index == 4) {
            return ColorConstants.black;
        } else if (index == 5) {
            return ColorConstants.red;
        }
        return ColorConstants.black;
    }

    @Inject
    @Optional
    private void getNotifiedValues(@UIEventTopic("updateVals") String data) {
        if (data != null) {
            String splittedVals[] = data.split(";");
            // At least two parts are needed, because the key is the second one; extra parts are
            // not used.
            if (splittedVals != null && splittedVals.length > 1 && splittedVals[0].equals(getPartNode().getId())) {
                if (splittedVals[1] != null) {
                    String key = splittedVals[1];
                    if (key.equals("dbsize")) {
                        setDBSizeText();
                    } else if (key.equals("dbfree")) {
                        setDBFreeText();
                    } else if (key.equals("dbused")) {
                        setDBUsed();
                    } else if (key.equals("diag")) {
                        setDiagnosticValues();
                    } else if (key.equals("state")) {
                        setStateValue();
                    }
                }
            }
        }
    }
    
    /**
     * Re-parses the diag output into a new dbcs and makes it the tree input, which rebuilds the
     * whole tree. It does nothing while there is no "diag" output, so dbcs keeps its old value.
     */
    private void setDiagnosticValues() {
        if (getPartNode().getOutput("diag") != null) {
            dbcs = readDatabaseConfigStructFromJson((String) getPartNode().getOutput("diag"));
            treeViewer.setInput(dbcs);

            treeViewer.expandAll();
            
            // Passes the new definitions to an open watch definition dialog so that it matches the
            // tree.
            if(watchDefDlg != null)
                watchDefDlg.setWatchDefinitions(dbcs);
        }
    }

    /**
     * The size output is shown as text unchanged, without formatting or units added here.
     */
    private void setDBSizeText() {
        if (getPartNode().getOutput("dbsize") != null) {
            String dbSize = (String) getPartNode().getOutput("dbsize");
            if (dbSize != null) {
                dbSizeText.setText(dbSize);
            }
        }
    }

    private void setDBFreeText() {
        if (getPartNode().getOutput("dbfree") != null) {
            String dbfree = (String) getPartNode().getOutput("dbfree");
            if (dbfree != null) {
                availableSpaceText.setText(dbfree);
            }
        }
    }

    /**
     * The used-space output is converted to a number and shown with a percent sign; a value that
     * cannot be converted leaves the field unchanged.
     */
    private void setDBUsed() {
        if (getPartNode().getOutput("dbused") != null) {
            Double dbUsed = Common.getAsDouble(getPartNode().getOutput("dbused"));
            if (dbUsed != null) {
                spaceUsedInPercentText.setText(dbUsed + " %");
            }
        }
    }

    /**
     * A state that does not convert to an integer leaves both the text and the colour of the label
     * unchanged.
     */
    private void setStateValue() {
        if (getPartNode().getOutput("state") != null) {
            Integer stateIndex = Common.getAsInteger(getPartNode().getOutput("state"));
            if (stateIndex != null) {
                stateValueLabel.setText(getStateValue(stateIndex));
                stateValueLabel.setForeground(getStateColor(stateIndex));
            }
        }
    }

    @Inject
    @Optional
    private void getNotifiedProperty(@UIEventTopic("updateProperty") String data) {
        if (data != null) {
            String splittedProperty[] = data.split(";");
            if (splittedProperty != null && splittedProperty.length == 3 && splittedProperty[0].equals(getPartNode().getId())) {
                if (splittedProperty[1].equals("warnat")) {
                    Double warnAt = Double.parseDouble(splittedProperty[2]);
                    setWarnAt(warnAt);
                } else if (splittedProperty[1].equals("alarmat")) {
                    Double alarmAt = Double.parseDouble(splittedProperty[2]);
                    setAlarmAt(alarmAt);
                }
            }
        }
    }

    /**
     * A threshold of 0 means off: the box is unticked, the spinner disabled and preset to 90 so
     * that ticking the box offers that value. Any other value ticks the box and is shown. The
     * dirty flag is read first and restored at the end, because setting the widgets fires
     * listeners that mark the editor dirty, and a value pushed from outside is not a user edit.
     */
    private void setWarnAt(Double warnAt) {
        boolean dirty = this.dirty.isDirty();

        if (warnAt == 0) {
            warningCheckBox.setSelection(false);
            warningSpinner.setEnabled(false);

            // Set default
            warningSpinner.setValue(90);
        } else {
            warningCheckBox.setSelection(true);
            warningSpinner.setValue(warnAt);
        }

        setDirty(dirty);
    }

    /**
     * Same rules as setWarnAt, except that a threshold of 0 presets the alarm spinner to 96.
     */
    private void setAlarmAt(Double alarmAt) {
        boolean dirty = this.dirty.isDirty();

        if (alarmAt == 0) {
            alarmCheckBox.setSelection(false);
            alarmSpinner.setEnabled(false);

            // Set default
            alarmSpinner.setValue(96);
        } else {
            alarmCheckBox.setSelection(true);
            alarmSpinner.setValue(alarmAt);
        }

        setDirty(dirty);
    }

    @Persist
    public void save(final MDirtyable dirty) {
        double warning = 0;
        if (warningCheckBox.getSelection()) {
            warning = warningSpinner.getValue();
        }
        double alarm = 0;
        if (alarmCheckBox.getSelection()) {
            alarm = alarmSpinner.getValue();
        }

        foxService.sendUpdateProperty("warnat", warning + "", getPartNode().getId());
        foxService.sendUpdateProperty("alarmat", alarm + "", getPartNode().getId());

        setDirty(false);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void setFocus() {
    }

    /**
     * Parses a dbGetData reply of the form
     * {"range":{"from":..,"to":..},"data":[[[ts,value],...],...]}. Each inner array of the data
     * array becomes one list of points. A point with only a timestamp keeps a null value. A string
     * that does not start with "{" gives null, which makes recvMessages ignore it. On a parse
     * error the sets read up to that point are returned.
     */
    private DataSets getPointsFromJson(String json) {
        if (json != null && json.startsWith("{")) {
            DataSets jsonData = new DataSets();

            JsonFactory factory = new JsonFactory();
            try {
                JsonParser jp = factory.createParser(json);
                // Steps past the opening START_OBJECT so that the loop below starts at the first
                // field name.
                jp.nextToken();
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    if (jp.getCurrentName().equals("range")) {

                        // Moves onto the START_OBJECT of "range". Each turn of the inner loop then
                        // reads a field name and steps to its value, where getCurrentName still
                        // returns the field name.
                        jp.nextToken();
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            jp.nextToken();
                            if (jp.getCurrentName().equals("from")) {
                                jsonData.setFrom(jp.getLongValue());
                            } else if (jp.getCurrentName().equals("to")) {
                                jsonData.setTo(jp.getLongValue());
                            }
                        }
                    } else if (jp.getCurrentName().equals("data")) {
                        // core loop
                        jp.nextToken();
                        // Each turn reads the START_ARRAY of one series. The loop ends at the
                        // END_ARRAY of "data".
                        while (jp.nextToken() != JsonToken.END_ARRAY) {

                            List<DataSets.Point> points = new LinkedList<DataSets.Point>();
                            // first token is START_ARRAY for points
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                // second token is START_ARRAY for single point
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    // parse single point
                                    DataSets.Point point = jsonData.new Point();
                                    // The first element of a point array is taken as a timestamp
                                    // in milliseconds.
                                    point.ts = jp.getValueAsLong();

                                    points.add(point);
                                    // get next token
                                    JsonToken t = jp.nextToken();
                                    // A point array that ends after its timestamp leaves the value
                                    // null; the break also skips reading past the closing bracket.
                                    if (t == JsonToken.END_ARRAY)
                                        break;

                                    // The value is kept as text, whatever its JSON type. The next
                                    // turn of the loop then reads the point's END_ARRAY and ends
                                    // the inner loop.
                                    point.value = jp.getValueAsString();
                                }
                            }
                            jsonData.getPoints().add(points);
                        }
                    }
                }
                return jsonData;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return jsonData;
        }
        return null;
    }

    @Inject
    @Optional
    private void recvMessages(@UIEventTopic("dbGetData") String jsonData) {
        DataSets data = getPointsFromJson(jsonData);

        if (data != null) {
            if (exportFile != null) {// write to file
                System.out.println("dbGetData received, write to File...");
                try {
                    FileOutputStream fos = new FileOutputStream(exportFile);
                    // No series gives an empty file, since the file is created before the points
                    // are read.
                    List<DataSets.Point> points = data.getPoints().isEmpty() ? new LinkedList<DataSets.Point>() : data.getPoints().get(0);
                    for (DataSets.Point p : points) {
                        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");
                        Date ts = new Date(p.ts);
                        String line = sdf.format(ts) + ";";
                        if (p.value != null) {
                            line += p.value;
                        }
                        line += "\n";
                        // Lines are encoded with the platform default charset by
                        // String.getBytes().
                        fos.write(line.getBytes());
                    }
                    fos.close();
                    System.out.println(points.size() + " entries written to " + exportFile.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Cleared after success and after an error alike, so the next reply, such as one
                // from show data, goes to the table dialog again.
                exportFile = null;
            } else {
                System.out.println("dbGetData received, show Table..." + "DATA:" + jsonData);
                DataTableDlg dlg = new DataTableDlg(Display.getDefault().getActiveShell(), data);
                dlg.open();
            }
        }
    }
}
