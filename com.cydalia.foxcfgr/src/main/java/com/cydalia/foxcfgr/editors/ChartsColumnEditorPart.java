/*
 * Edits a chart node: one tab shows the chart page in an embedded browser, the other edits the
 * chart's data points, DB logger, default time range, display flags, per-unit bounds and theme. At
 * creation readConfig parses the node's "config" property JSON into the dataPoints, units and flag
 * fields, and the widgets are built from them. UI handlers change those fields and mark the part
 * dirty; save writes them back through saveConfig as JSON of the same shape. The event structure
 * in the node's "config" output value is held in configFromDB and is re-read whenever an
 * "updateVals" event names this node and "config"; it feeds the path and core columns and the add
 * and edit dialogs. checkUnits keeps the units list matched to the distinct unit strings of the
 * data points after every add or delete.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.dialogs.SelectObjectDlg;
import com.cydalia.foxcfgr.editors.charts.AddDataPointsDialog;
import com.cydalia.foxcfgr.editors.charts.ChartUtils;
import com.cydalia.foxcfgr.editors.charts.EditDataPointsDialog;
import com.cydalia.foxcfgr.editors.charts.EditUnitDialog;
import com.cydalia.foxcfgr.editors.charts.SelectedDataPoint;
import com.cydalia.foxcfgr.editors.charts.Unit;
import com.cydalia.foxcfgr.editors.db.EventConfigStruct;
import com.cydalia.foxcfgr.editors.db.EventDesc;
import com.cydalia.foxcfgr.editors.db.StructCore;
import com.cydalia.foxcfgr.editors.db.StructObj;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyAction;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;
import com.cydalia.jface.treeviewer.provider.RenameDlg;

import java.io.IOException;
import java.io.StringWriter;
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
import org.eclipse.e4.ui.workbench.modeling.IPartListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class ChartsColumnEditorPart extends AbstractEditor {
	
	/**
	 * Data point table with multi-selection; its content provider always returns the dataPoints
	 * field, so each setInput(dataPoints) call acts as a full refresh.
	 */
	private TableViewer tableViewer;
	private TableViewer unitsTableViewer;
	private Text selectDBLoggerText;
	private ImageButton deleteDBLoggerButton;
	private ImageButton addDBLoggerButton;
	private ImageButton upDataPointButton;
	private ImageButton downDataPointButton;
	private ImageButton deleteDataPointButton;
	private ImageButton editDataPointButton;
	/**
	 * Selected data points in display order; this order is also the order written to the saved
	 * JSON and is changed by the up and down buttons.
	 */
	private List<SelectedDataPoint> dataPoints = new LinkedList<SelectedDataPoint>();
	/**
	 * Per-unit axis bounds; after checkUnits it holds exactly one Unit for each distinct unit
	 * string found among the data points.
	 */
	private List<Unit> units = new LinkedList<Unit>();
	/**
	 * Passed to AddDataPointsDialog as the limit on how many data points may be chosen.
	 */
	private static final int MAX_DATA_POINTS = 4;
	/**
	 * Event structure parsed from the node's "config" output value; stays null until such a value
	 * exists, and while null the path and core columns stay blank and editing a data point opens
	 * no dialog.
	 */
	private EventConfigStruct configFromDB;
	/**
	 * Null or empty means no DB logger is set; the value decides which of the select and delete
	 * buttons is enabled.
	 */
	private String dbLoggerId = null;
	/**
	 * One of the strings held in getIndexTimeMap; the default range combo converts between this
	 * string and its item index.
	 */
	private String defaultTime = "today";
	private boolean hideTitle = false;
	private boolean showTotal = true;
	private boolean showCosts = true;
	/**
	 * Index into the theme combo items: 0 standard, 1 dark, 2 gray.
	 */
	private int theme = 0;
	/**
	 * Colors created lazily by the data point label provider, keyed by the point's color string,
	 * so each distinct string allocates one Color; all of them are disposed in dispose.
	 */
	private Map<String, Color> colorCache = new HashMap<String, Color>();
	
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		
		setMPart(part);		
		
		// The output value "config" holds the event structure, which is separate from the property
		// "config" that readConfig parses for the chart settings.
		if (getPartNode().getOutputValues().get("config") != null) {
			readEventConfigStructFromJson((String) getPartNode().getOutputValues().get("config"));
		}
		
		if (getPartNode().getPropertyValues().get("dblogger") != null) {
			dbLoggerId = (String) getPartNode().getPropertyValues().get("dblogger");
		}
		
		parent.setLayout(new GridLayout(1, true));
		
		TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		TabItem chartItem = new TabItem(tabFolder, SWT.NONE);
		chartItem.setText(Loc.get("charts"));
		
		Composite chartContainer = new Composite(tabFolder, SWT.NONE);
		chartContainer.setLayout(new GridLayout(4, false));
		chartItem.setControl(chartContainer);
		
		// A non-empty public host gets an http scheme and a trailing slash; otherwise the login
		// URL base is used unchanged. The chart URL then appends the charts path with this node's
		// id as the query.
		String host = foxService.getLoginData().getPublicHost();
		if (host != null && !host.isEmpty()) {
			host = "http://" + host + "/";
		}
		else {
			host = foxService.getLoginData().getUrlBase();
		}
		final String url = host + "charts?id=" + getPartNode().getId();
		
		Label urlLabel = new Label(chartContainer, SWT.NONE);
		urlLabel.setText(Loc.get("url") + " :");
		urlLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		
		Text urlText = new Text(chartContainer, SWT.BORDER | SWT.READ_ONLY);
		urlText.setText(url);
		urlText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		final ImageButton refreshButton = new ImageButton(chartContainer, "Refresh", Loc.get("refresh"));
		
		final ImageButton copyButton = new ImageButton(chartContainer, "cmd_Copy.gif", Loc.get("copy_url"));
		copyButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// A new clipboard is opened on each click and disposed right after setContents;
				// the same URL is offered as plain text and as bold italic RTF, so the paste
				// target can pick either format.
				Clipboard clipboard = new Clipboard(copyButton.getDisplay());
				// Create the data to be transferred in both TextTransfer and RTFTransfer formats
				String textData = url;
				String rtfData = "{\\rtf1\\b\\i " + url + "}";
				TextTransfer textTransfer = TextTransfer.getInstance();
				RTFTransfer rtfTransfer = RTFTransfer.getInstance();
				Transfer[] transfers = new Transfer[] {textTransfer, rtfTransfer};
				Object[] data = new Object[] {textData, rtfData};
				clipboard.setContents(data, transfers);
				clipboard.dispose();
				super.mouseDown(e);
			}
		});
		
		final Browser browser = new Browser(chartContainer, SWT.NONE);
        browser.setUrl(url);
        browser.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 4, 1));
        
        // Hands the browser and its URL to the base editor, whose restartBrowser and stopBrowser
        // calls are made from setFocus.
        setBrowser(browser, url);
        
        // Added after the browser exists because the handler reloads that browser.
        refreshButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				browser.refresh();
				super.mouseDown(e);
			}
		});
        
        TabItem settingsItem = new TabItem(tabFolder, SWT.NONE);
		settingsItem.setText(Loc.get("settings"));
		
		Composite settingsContainer = new Composite(tabFolder, SWT.NONE);
		settingsContainer.setLayout(new GridLayout());
		settingsItem.setControl(settingsContainer);
		
		SashForm sashForm = new SashForm(settingsContainer, SWT.NONE);
		sashForm.setLayoutData(new GridData(GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL));
		
		Composite dataPointsComposite = new Composite(sashForm, SWT.NONE);
		dataPointsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		dataPointsComposite.setLayout(new GridLayout(6, false));

		Label dataPointsLabel = new Label(dataPointsComposite, SWT.NONE);
		dataPointsLabel.setText(Loc.get("data_points") + " : ");
		dataPointsLabel.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		
		// Up, down, delete and edit start disabled; checkButtonsEnabled enables them from the
		// table selection.
		upDataPointButton = new ImageButton(dataPointsComposite, "Up", Loc.get("up"));
		upDataPointButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				upDataPoints();
				super.mouseDown(e);
			}
		});
		upDataPointButton.setEnabled(false);
		
		downDataPointButton = new ImageButton(dataPointsComposite, "Down", Loc.get("down"));
		downDataPointButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				downDataPoints();
				super.mouseDown(e);
			}
		});
		downDataPointButton.setEnabled(false);
		
		deleteDataPointButton = new ImageButton(dataPointsComposite, "Delete", Loc.get("delete"));
		deleteDataPointButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteDataPoints();				
				super.mouseDown(e);
			}
		});
		deleteDataPointButton.setEnabled(false);
		
		editDataPointButton = new ImageButton(dataPointsComposite, "Edit", Loc.get("edit"));
		editDataPointButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				editDataPoints();
				super.mouseDown(e);
			}
		});
		editDataPointButton.setEnabled(false);
		
		ImageButton addDataPointButton = new ImageButton(dataPointsComposite, "cmd_Add", Loc.get("add"));
		addDataPointButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addDataPoints();
				super.mouseDown(e);
			}
		});	
		
		// SWT.MULTI lets several rows be selected; up, down and delete act on all selected rows,
		// while edit acts on the first one only.
		tableViewer = new TableViewer(dataPointsComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 6, 1));
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkButtonsEnabled();
			}
		});
		
		TableViewerColumn deviceColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		deviceColumn.getColumn().setText(Loc.get("name"));
		deviceColumn.getColumn().setWidth(150);
		
		TableViewerColumn keyColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		keyColumn.getColumn().setText(Loc.get("key"));
		keyColumn.getColumn().setWidth(80);
		
		TableViewerColumn eventIdColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		eventIdColumn.getColumn().setText(Loc.get("event_id"));
		eventIdColumn.getColumn().setWidth(50);
		
		TableViewerColumn pathColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		pathColumn.getColumn().setText(Loc.get("path"));
		pathColumn.getColumn().setWidth(100);
		
		TableViewerColumn coreColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		coreColumn.getColumn().setText(Loc.get("core"));
		coreColumn.getColumn().setWidth(100);
		
		TableViewerColumn lineColorColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		lineColorColumn.getColumn().setText(Loc.get("color"));
		lineColorColumn.getColumn().setWidth(100);
		
		tableViewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public Object[] getElements(Object inputElement) {
				return dataPoints.toArray();
			}
		});
		
		// Columns by index: 0 name with the node type icon, 1 key with an image chosen by event
		// type and direction, 2 event id, 3 path and 4 core from configFromDB, 5 line color drawn
		// as the cell background.
		tableViewer.setLabelProvider(new CellLabelProvider() {
			
			@Override
			public void update(ViewerCell cell) {
				if(cell.getElement() instanceof SelectedDataPoint) {
					SelectedDataPoint dataPoint = (SelectedDataPoint) cell.getElement();
					
					if (cell.getColumnIndex() == 0) {
						cell.setText(dataPoint.getName());
						FoxNodeDesc fnd = foxService.getFoxNodeDescById(dataPoint.getType());
						if (fnd != null) {
							cell.setImage(fnd.getIcon());
						}
						else {
							cell.setImage(null);
						}
					}
					else if (cell.getColumnIndex() == 1) {
						cell.setText((dataPoint.getKey() + ""));
						cell.setImage(FoxService.getImageByTypeAndInOut(dataPoint.getEtype(), dataPoint.isOut(), cell.getControl().getDisplay()));
					}
					else if (cell.getColumnIndex() == 2) {
						cell.setText(dataPoint.getEid() + "");
						cell.setImage(null);
					}
					else if (cell.getColumnIndex() == 3) {
						if (configFromDB != null) {
							cell.setText(configFromDB.getPath(dataPoint.getEid()));
							cell.setImage(null);
						}
						else {
							cell.setText("");
							cell.setImage(null);
						}
					}
					else if (cell.getColumnIndex() == 4) {
						if (configFromDB != null) {
							StructCore core = configFromDB.getCore(dataPoint.getEid());
							if (core == null) {
								cell.setText("");
								cell.setImage(null);
							}
							else {
								String name =  core.getName();
								// Example: a core whose id equals the login core id and whose name
								// is "Main" shows "Main" followed by the this_core text; another
								// core named "Main" shows "Main (id) (host)", and with no name it
								// shows "id (host)".
								if (core.getId() != null && core.getId().equals(foxService.getLoginData().getCoreId())) {
									if (name != null && !name.isEmpty()) {
										name += " " + Loc.get("this_core");
									}
									else {
										name = Loc.get("this_core");
									}
								}
								else {
									if (name != null && !name.isEmpty()) {
										name += " (" + core.getId() + ")";
									}
									else {
										name = core.getId();
									}
									name += " (" + core.getHost() + ")";
								}
								cell.setText(name);
								cell.setImage(null);
							}
						}
						else {
							cell.setText("");
							cell.setImage(null);
						}
					}
					else if (cell.getColumnIndex() == 5) {
						// Looks the color up by its string first, so every row sharing a color
						// string reuses one Color instead of allocating a new one on each repaint.
						Color color = colorCache.get(dataPoint.getColor());
						if (color == null) {
							color = new Color(Display.getCurrent(), UIUtils.fromHex(dataPoint.getColor()));
							colorCache.put(dataPoint.getColor(), color);
						}
						cell.setBackground(color);
						cell.setText(dataPoint.getColor() == null ? "" : dataPoint.getColor());
						cell.setImage(null);
					}
					else {
						cell.setText("");
						cell.setImage(null);
					}
				}
				else {
					cell.setText("");
					cell.setImage(null);
				}
			}
		});
		
		// The delete key in the table runs the same removal as the delete button.
		deleteDataPointButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_DELETE) {

			@Override
			public void keyPressed() {
				deleteDataPoints();
			}
		});
		
	    // Must run before the settings widgets below are built, because they read defaultTime,
	    // hideTitle, showTotal, showCosts and theme for their initial state, and before setInput
	    // so the table starts filled.
	    readConfig();
        tableViewer.setInput(dataPoints);
	
		// The context menu holds rename and jump; both entries show only when the first selected
		// point resolves to an existing node.
		UIUtils.createMenu(tableViewer, getRenameAction(), getJumpAction());
		
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				jump();				
			}
		});
		
		// F2 in the table opens the rename dialog for the first selected point.
		new KeyListener(tableViewer, true, SWT.F2) {
			
			@Override
			public void keyPressed() {
				rename();				
			}
		};
		
		Composite otherSettingsComposite = new Composite(sashForm, SWT.BORDER);
		otherSettingsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		otherSettingsComposite.setLayout(new GridLayout(4, false));
		
		Label selectDbLoggerLabel = new Label(otherSettingsComposite, SWT.NONE);
		selectDbLoggerLabel.setText(Loc.get("select_dblogger") + " : ");
		selectDbLoggerLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		
		selectDBLoggerText = new Text(otherSettingsComposite, SWT.BORDER);
		selectDBLoggerText.setEnabled(false);
		selectDBLoggerText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		// Called only after selectDBLoggerText is created, since it writes the logger's name into
		// that field.
		setDBLoggerText();
		
		deleteDBLoggerButton = new ImageButton(otherSettingsComposite, "Delete", Loc.get("delete"));
		deleteDBLoggerButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteDBLogger();
				super.mouseDown(e);
			}
		});
		
		addDBLoggerButton = new ImageButton(otherSettingsComposite, "SelectDBLogger", Loc.get("select_dblogger"));
		addDBLoggerButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addDBLogger();	
				super.mouseDown(e);
			}
		});
		
		// Exactly one of the two logger buttons is enabled: delete while a logger id is set,
		// select while none is.
		if (dbLoggerId != null && !dbLoggerId.equals("")) {
			deleteDBLoggerButton.setEnabled(true);
			addDBLoggerButton.setEnabled(false);
		}
		else {
			deleteDBLoggerButton.setEnabled(false);
			addDBLoggerButton.setEnabled(true);
		}
		
		deleteDBLoggerButton.setKeyListener(new KeyListener(selectDBLoggerText, true, KeyListener.STANDARD_DELETE) {

			@Override
			public void keyPressed() {
				deleteDBLogger();		
			}
		});

		addDBLoggerButton.setKeyListener(new KeyListener(selectDBLoggerText, true, KeyListener.STANDARD_ADD) {

			@Override
			public void keyPressed() {
				addDBLogger();				
			}
		});
		
		Label defaultRangeLabel = new Label(otherSettingsComposite, SWT.NONE);
		defaultRangeLabel.setText(Loc.get("default_range") + " : ");
		defaultRangeLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		
		// Item order must match the keys 0 to 5 of getIndexTimeMap, because the stored string is
		// converted to and from the selection index.
		Combo defaultRangeCombo = new Combo(otherSettingsComposite, SWT.READ_ONLY);
		defaultRangeCombo.setItems(new String[]{Loc.get("one_day"), Loc.get("one_week"), Loc.get("one_month"), Loc.get("one_year"), Loc.get("three_years"), Loc.get("ten_years")});
		defaultRangeCombo.select(getIndexOfName(defaultTime));
		defaultRangeCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Converts the chosen index back to its stored string, for example index 2 becomes
				// "thismonth".
				defaultTime = getIndexTimeMap().get(defaultRangeCombo.getSelectionIndex());
				dirty.setDirty(true);
				super.widgetSelected(e);
			}
		});
		defaultRangeCombo.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 3, 1));
		
		final Button hideTitleButton = new Button(otherSettingsComposite, SWT.CHECK);
		hideTitleButton.setText(Loc.get("hide_title"));
		hideTitleButton.setSelection(hideTitle);
		hideTitleButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				hideTitle = hideTitleButton.getSelection();
				setDirty(true);
				super.widgetSelected(e);
			}
		});
		hideTitleButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 4, 1));
		
		final Button showTotalButton = new Button(otherSettingsComposite, SWT.CHECK);
		showTotalButton.setText(Loc.get("show_total"));
		showTotalButton.setSelection(showTotal);
		showTotalButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showTotal = showTotalButton.getSelection();
				setDirty(true);
				super.widgetSelected(e);
			}
		});
		showTotalButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 4, 1));
		
		final Button showCostsButton = new Button(otherSettingsComposite, SWT.CHECK);
		showCostsButton.setText(Loc.get("show_costs"));
		showCostsButton.setSelection(showCosts);
		showCostsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showCosts = showCostsButton.getSelection();
				setDirty(true);
				super.widgetSelected(e);
			}
		});
		showCostsButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 4, 1));
		
		Composite unitsHeader = new Composite(otherSettingsComposite, SWT.NONE);
		GridLayout unitsHeaderGL = new GridLayout(2, false);
		unitsHeaderGL.marginWidth = 0;
		unitsHeaderGL.marginHeight = 0;
		unitsHeader.setLayout(unitsHeaderGL);
		unitsHeader.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 4, 1));
		
		Label unitsLabel = new Label(unitsHeader, SWT.NONE);
		unitsLabel.setText(Loc.get("units") + " (" + Loc.get("only_for_default_range") + ")" + " : ");
		unitsLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		final ImageButton editButton = new ImageButton(unitsHeader, "Edit", Loc.get("edit"));
		editButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				editUnit();		
				super.mouseDown(e);
			}
		});
		// Enabled only while a Unit row is selected in the units table.
		editButton.setEnabled(false);
		
		unitsTableViewer = new TableViewer(otherSettingsComposite, SWT.BORDER | SWT.FULL_SELECTION);
		unitsTableViewer.getTable().setLinesVisible(true);
		unitsTableViewer.getTable().setHeaderVisible(true);
		unitsTableViewer.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 4, 1));
		unitsTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = unitsTableViewer.getStructuredSelection();
				if (sel != null && sel.getFirstElement() != null) {
					if (sel.getFirstElement() instanceof Unit) {
						editButton.setEnabled(true);	
					}
					else {
						editButton.setEnabled(false);
					}
				}
				else {
					editButton.setEnabled(false);
				}
			}
		});
		TableViewerColumn unitNameColumn = new TableViewerColumn(unitsTableViewer, SWT.NONE);
		unitNameColumn.getColumn().setText(Loc.get("name"));
		unitNameColumn.getColumn().setWidth(100);
		TableViewerColumn unitUnitColumn = new TableViewerColumn(unitsTableViewer, SWT.NONE);
		unitUnitColumn.getColumn().setText(Loc.get("unit"));
		unitUnitColumn.getColumn().setWidth(50);
		TableViewerColumn unitMinColumn = new TableViewerColumn(unitsTableViewer, SWT.NONE);
		unitMinColumn.getColumn().setText(Loc.get("minimum"));
		unitMinColumn.getColumn().setWidth(80);
		TableViewerColumn unitMaxColumn = new TableViewerColumn(unitsTableViewer, SWT.NONE);
		unitMaxColumn.getColumn().setText(Loc.get("maximum"));
		unitMaxColumn.getColumn().setWidth(80);
		unitsTableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// Casts the input to LinkedList, so the units table's input must be the units
				// list.
				return ((LinkedList<Unit>)inputElement).toArray();
			}
		});
		unitsTableViewer.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				if (cell.getElement() instanceof Unit) {
					Unit unit = (Unit) cell.getElement();
					if (cell.getColumnIndex() == 0) {
						// A Unit with an empty name is the one created for data points that have
						// an empty unit string; it shows the no_unit text in gray.
						if (unit.getName().equals("")) {
							cell.setText(Loc.get("no_unit"));
							cell.setForeground(ColorConstants.gray);
						}
						else {
							cell.setText(unit.getName());
							cell.setForeground(ColorConstants.black);
						}
					}
					else if (cell.getColumnIndex() == 1) {
						cell.setText(unit.getUnit());
					}
					else if (cell.getColumnIndex() == 2) {
						// Integer.MIN_VALUE and Integer.MAX_VALUE mean no bound; these values are
						// set by checkUnits for new units and are shown as the no_minimum and
						// no_maximum texts in light gray.
						if (unit.getMin() == Integer.MIN_VALUE) {
							cell.setText(Loc.get("no_minimum"));
							cell.setForeground(ColorConstants.lightGray);
						}
						else {
							cell.setText(unit.getMin() + "");
							cell.setForeground(ColorConstants.black);
						}
					}
					else {
						if (unit.getMax() == Integer.MAX_VALUE) {
							cell.setText(Loc.get("no_maximum"));
							cell.setForeground(ColorConstants.lightGray);
						}
						else {
							cell.setText(unit.getMax() + "");
							cell.setForeground(ColorConstants.black);
						}
					}
				}
			}
		});
		unitsTableViewer.setInput(units);
        
        Composite scContainer = new Composite(otherSettingsComposite, SWT.NONE);
        GridLayout scgl = new GridLayout(2, false);
		scgl.marginWidth = 0;
		scgl.marginHeight = 0;
        scContainer.setLayout(scgl);
        scContainer.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 4, 1));
        
		Label themeLabel = new Label(scContainer, SWT.NONE);
		themeLabel.setText(Loc.get("theme") + " : ");
		themeLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		Combo themeCombo = new Combo(scContainer, SWT.BORDER | SWT.READ_ONLY);
		themeCombo.add(Loc.get("theme_standard"));
		themeCombo.add(Loc.get("theme_dark"));
		themeCombo.add(Loc.get("theme_gray"));
		// The stored theme value is used directly as the combo index.
		themeCombo.select(theme);
		themeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				theme = themeCombo.getSelectionIndex();
				setDirty(true);
				super.widgetSelected(e);
			}
		});
		themeCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
	}

	/**
	 * Shows the logger node's name when its id resolves to a node, the raw id when it does not,
	 * and an empty field when no id is set.
	 */
	private void setDBLoggerText() {
		if (dbLoggerId != null) {
			FoxNode node = foxService.getFoxNodeById(dbLoggerId);
			if (node != null) {
				selectDBLoggerText.setText(node.getName());
			}
			else {
				selectDBLoggerText.setText(dbLoggerId);
			}
		}
		else {
			selectDBLoggerText.setText("");	
		}
	}
	
	/**
	 * Works in three passes. The first collects the distinct unit strings in data point order, the
	 * second removes every Unit whose string no longer occurs, and the third adds an unbounded
	 * Unit for each string that has none. Example: the points carry "kWh", "kWh", "W" and units
	 * holds kWh with min 0 plus "V"; the result is kWh, still with min 0, followed by a new W,
	 * while V is removed.
	 */
	private void checkUnits() {
		if (dataPoints != null) {
			List<String> availableUnits = new LinkedList<String>();
			for (SelectedDataPoint sdp : dataPoints) {
				boolean available = false;
				for (String availableUnit : availableUnits) {
					if (availableUnit.equals(sdp.getUnit())) {
						available = true;
						break;
					}
				}
				if (!available) {
					availableUnits.add(sdp.getUnit());
				}
			}
			
			List<Unit> unitsToDelete = new LinkedList<Unit>();
			for (Unit unit : units) {
				boolean available = false;
				for (String availableUnit : availableUnits) {
					if (unit.getUnit().equals(availableUnit)) {
						available = true;
						break;
					}
				}
				if (!available) {
					unitsToDelete.add(unit);
				}
			}
			if (unitsToDelete.size() > 0) {
				for (Unit deleteUnit : unitsToDelete) {
					units.remove(deleteUnit);
				}
			}
			
			for (String availableUnit : availableUnits) {
				boolean available = false;				
				for (Unit unit : units) {
					if (unit.getUnit().equals(availableUnit)) {
						available = true;
						break;
					}
				}
				if (!available) {
					Unit unit = new Unit();
					unit.setUnit(availableUnit);
					// An empty unit string gets an empty name; any other string takes its display
					// text from the Common unit lookup.
					unit.setName(availableUnit.equals("") ? "" : Common.getInstance().getUnit(availableUnit).text);
					unit.setMin(Integer.MIN_VALUE);
					unit.setMax(Integer.MAX_VALUE);
					units.add(unit);
				}
			}
			
			// Resetting the input redraws the units table after the list changed in place.
			unitsTableViewer.setInput(units);
		}
	}
	
	/**
	 * Up is enabled only when no selected row is the first row, and down only when none is the
	 * last. Example: 4 points with rows 1 and 3 selected gives up enabled, while down is disabled
	 * because index 3 is greater than size minus 2, which is 2.
	 */
	private void checkButtonsEnabled() {
		IStructuredSelection sel = tableViewer.getStructuredSelection();
		if (sel.getFirstElement() != null) {
			boolean upEnabled = true;
			for (Object o : sel.toArray()) {
				if (dataPoints.indexOf(o) < 1) {
					upEnabled = false;
					break;
				}
			}
			upDataPointButton.setEnabled(upEnabled);
			
			boolean downEnabled = true;
			for (Object o : sel.toArray()) {
				// indexOf compares with equals, so the check relies on each selected object being
				// an element of dataPoints.
				if (dataPoints.indexOf(o) > (dataPoints.size()-2)) {
					downEnabled = false;
					break;
				}
			}
			downDataPointButton.setEnabled(downEnabled);
			
			deleteDataPointButton.setEnabled(true);
			
			editDataPointButton.setEnabled(true);
		}
		else {
			upDataPointButton.setEnabled(false);
			downDataPointButton.setEnabled(false);
			deleteDataPointButton.setEnabled(false);
			editDataPointButton.setEnabled(false);
		}
	}
	
	/**
	 * Sorts the selection by current index in ascending order with an insertion sort, then moves
	 * each point up by one, topmost first, so a block of rows shifts together. Example: [A,B,C,D]
	 * with B and C selected becomes [B,A,C,D], then [B,C,A,D].
	 */
	private void upDataPoints() {
		IStructuredSelection sel = tableViewer.getStructuredSelection();
		if (sel.getFirstElement() != null) {
			List<SelectedDataPoint> selectedDataPoints = new LinkedList<SelectedDataPoint>();
			for (Object object : sel.toArray()) {
				if (object instanceof SelectedDataPoint) {
					SelectedDataPoint selected = (SelectedDataPoint) object;
					if (selectedDataPoints.size() != 0) {
						int addIndex = 0;
						for (SelectedDataPoint other : selectedDataPoints) {
							if (dataPoints.indexOf(selected) < dataPoints.indexOf(other)) {
								break;
							}
							addIndex++;
						}
						selectedDataPoints.add(addIndex, selected);
					}
					else {
						selectedDataPoints.add(selected);
					}
				}
			}
			if (selectedDataPoints.size() > 0) {
				// The list is sorted, so checking only the first element is enough: when the
				// topmost selected row is already at index 0, nothing moves.
				if (dataPoints.indexOf(selectedDataPoints.get(0)) > 0) {
					for (SelectedDataPoint selected : selectedDataPoints) {
						int index = dataPoints.indexOf(selected);
						dataPoints.remove(selected);
						dataPoints.add(index-1, selected);
					}
					
					tableViewer.setInput(dataPoints);
					checkButtonsEnabled();
					setDirty(true);
				}
			}
		}
	}
	
	/**
	 * Sorts the selection in descending index order, so the bottommost point moves down first and
	 * the points do not pass each other. Example: [A,B,C,D] with B and C selected becomes
	 * [A,B,D,C], then [A,D,B,C].
	 */
	private void downDataPoints() {
		IStructuredSelection sel = tableViewer.getStructuredSelection();
		if (sel.getFirstElement() != null) {
			List<SelectedDataPoint> selectedDataPoints = new LinkedList<SelectedDataPoint>();			
			for (Object object : sel.toArray()) {
				if (object instanceof SelectedDataPoint) {
					SelectedDataPoint selected = (SelectedDataPoint) object;
					if (selectedDataPoints.size() != 0) {
						int addIndex = 0;
						for (SelectedDataPoint other : selectedDataPoints) {
							if (dataPoints.indexOf(selected) > dataPoints.indexOf(other)) {
								break;
							}
							addIndex++;
						}
						selectedDataPoints.add(addIndex, selected);
					}
					else {
						selectedDataPoints.add(selected);
					}
				}
			}
			if (selectedDataPoints.size() > 0) {
				// After the descending sort, the first element is the lowest selected row; when it
				// is already last, nothing moves.
				if (dataPoints.indexOf(selectedDataPoints.get(0)) < dataPoints.size()-1) {
					for (SelectedDataPoint selected : selectedDataPoints) {
						int index = dataPoints.indexOf(selected);
						dataPoints.remove(selected);
						dataPoints.add(index+1, selected);
					}
					
					tableViewer.setInput(dataPoints);
					checkButtonsEnabled();
					setDirty(true);
				}
			}
		}
	}

	/**
	 * The dialog gets the current points and returns the full set the user wants. Points whose
	 * event id is missing from that set are removed. For each returned point, an existing point
	 * with the same event id is kept as it is, with its name and color, and any other point is
	 * appended with an automatic line color. A null result removes every point.
	 */
	private void addDataPoints() {
		if (tableViewer != null) {
			AddDataPointsDialog dpd = new AddDataPointsDialog(tableViewer.getTable().getShell(), dataPoints, configFromDB, foxService, MAX_DATA_POINTS);
			if (dpd.open() == Dialog.OK) {
				// A copy is taken because deleteDataPoints below changes dataPoints before the
				// loop looks up the existing objects to reuse.
				List<SelectedDataPoint> oldDataPoints = null;
				if (dataPoints != null) {
					oldDataPoints = new LinkedList<SelectedDataPoint>();
					for (SelectedDataPoint oldDataPoint : dataPoints) {
						oldDataPoints.add(oldDataPoint);
					}
				}
				if (dpd.getSelectedDataPoints() != null) {
					if (dataPoints != null && dataPoints.size() > 0) {
						List<SelectedDataPoint> deleteDataPoints = new LinkedList<SelectedDataPoint>();
						for (SelectedDataPoint sdp : dataPoints) {
							boolean alreadySelected = false;
							for (SelectedDataPoint dp : dpd.getSelectedDataPoints()) {
								// Points are matched only by event id, so an existing point is
								// identified by the event it logs and not by its node.
								if (sdp.getEid() == dp.getEid()) {
									alreadySelected = true;
									break;
								}
							}
							if (!alreadySelected) {
								deleteDataPoints.add(sdp);
							}
						}
						if (deleteDataPoints.size() > 0) {
							deleteDataPoints(deleteDataPoints);
						}
					}
					
					for (SelectedDataPoint dp : dpd.getSelectedDataPoints()) {
						SelectedDataPoint alreadyExistDP = null;
						if (oldDataPoints != null) {
							for (SelectedDataPoint sdp : oldDataPoints) {
								if (sdp.getEid() == dp.getEid()) {
									alreadyExistDP = sdp;
									break;
								}
							}
						}
						if (alreadyExistDP != null) {
							// Kept points are still in the list, so the contains check stops them
							// from being appended a second time.
							if (!dataPoints.contains(alreadyExistDP)) {
								dataPoints.add(alreadyExistDP);
							}
						}
						else {
							// The color is computed from the list as it stands, so each new point
							// takes into account the colors assigned just before it.
							dp.setColor(ChartUtils.getAutoLineColor(dataPoints));
							dataPoints.add(dp);
						}
					}
					// Runs after the list is final, so units for removed points are dropped and
					// units for new points get unbounded entries.
					checkUnits();
					tableViewer.setInput(dataPoints);
					dirty.setDirty(true);
				}
				else {
					if (dataPoints != null && dataPoints.size() > 0) {
						List<SelectedDataPoint> deleteDataPoints = new LinkedList<SelectedDataPoint>();
						for (SelectedDataPoint dp : dataPoints) {
							deleteDataPoints.add(dp);
						}
						deleteDataPoints(deleteDataPoints);
						dirty.setDirty(true);
					}
				}
			}
		}
	}
	
	/**
	 * Removes each given point and then brings the units list back in line with the remaining
	 * points; it does not set the dirty flag, which is left to the callers.
	 */
	private void deleteDataPoints(List<SelectedDataPoint> selDataPoints) {
		if (selDataPoints != null) {
			for (SelectedDataPoint sdp : selDataPoints) {
				dataPoints.remove(sdp);
				tableViewer.setInput(dataPoints);
			}
			checkUnits();
		}		
	}
	
	/**
	 * Acts on the first selected point only. Its event id must lead through configFromDB to an
	 * EventDesc and from that to its parent StructObj; if any of these lookups fails, no dialog
	 * opens. On OK the name and color are changed in place, and the event as well when the dialog
	 * returns one.
	 */
	private void editDataPoints() {
		if (tableViewer != null) {
			IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
			if (sel.getFirstElement() != null && sel.getFirstElement() instanceof SelectedDataPoint) {
				SelectedDataPoint selDataPoint = (SelectedDataPoint) sel.getFirstElement();
				StructObj dataPoint = null;
				if (configFromDB != null) {
					int eid = selDataPoint.getEid();
					EventDesc ed = configFromDB.getEventDesc(eid);
					if (ed != null) {					
						dataPoint = configFromDB.getParentByEventDesc(ed);
					}
				}
				if (dataPoint != null && selDataPoint != null) {
					EditDataPointsDialog dialog = new EditDataPointsDialog(tableViewer.getTable().getShell(), selDataPoint, dataPoint, dataPoints);
					if (dialog.open() == Dialog.OK) {
						selDataPoint.setName(dialog.getDisplayName());
						selDataPoint.setColor(dialog.getLineColor());
						if (dialog.getEvent() != null) {
							selDataPoint.setNewEvent(dialog.getEvent());
						}
						tableViewer.refresh();
						dirty.setDirty(true);
					}
				}
			}
		}
	}
	
	/**
	 * Collects every selected SelectedDataPoint, hands them to deleteDataPoints, and marks the
	 * part dirty only when at least one was removed.
	 */
	private void deleteDataPoints() {
		if (tableViewer != null) {
			IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
			if (sel.toArray() != null && sel.toArray().length > 0) {
				List<SelectedDataPoint> deleteDataPoints = new LinkedList<SelectedDataPoint>();
				for (Object o : sel.toArray()) {
					if (o instanceof SelectedDataPoint) {
						deleteDataPoints.add((SelectedDataPoint) o);
					}
				}
				if (deleteDataPoints.size() > 0) {
					deleteDataPoints(deleteDataPoints);					
					dirty.setDirty(true);
				}
			}
		}
	}
	
	/**
	 * Visible only when the first selected point's id resolves to a node, the same condition that
	 * rename itself checks.
	 */
	private Action getRenameAction() {
		Action renameAction = new MyAction() {
			
			@Override
			public boolean isVisible() {
				IStructuredSelection thisSelection = (IStructuredSelection) tableViewer.getSelection();
				if (thisSelection != null) {
					Object sel = thisSelection.getFirstElement();
					if (sel instanceof SelectedDataPoint) {
						SelectedDataPoint sdp = (SelectedDataPoint) sel;
						FoxNode node = foxService.getFoxNodeById(sdp.getId());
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
				rename();
			}
		};
		renameAction.setText(Loc.get("rename"));
		renameAction.setImageDescriptor(ImageCreator.createIconDesc("cmd_Rename.gif"));

		return renameAction;
	}
	
	private Action getJumpAction() {
		Action jumpAction = new MyAction() {
			
			@Override
			public boolean isVisible() {
				IStructuredSelection thisSelection = (IStructuredSelection) tableViewer.getSelection();
				if (thisSelection != null) {
					Object sel = thisSelection.getFirstElement();
					if (sel instanceof SelectedDataPoint) {
						SelectedDataPoint sdp = (SelectedDataPoint) sel;
						FoxNode node = foxService.getFoxNodeById(sdp.getId());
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
				jump();
			}
		};
		jumpAction.setText(Loc.get("jump_to_object"));
		jumpAction.setImageDescriptor(ImageCreator.createIconDesc("Jump.png"));

		return jumpAction;
	}
	
	/**
	 * Renames the node behind the first selected point by sending the new name and description to
	 * the service; the point's own display name is not changed.
	 */
	private void rename() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof SelectedDataPoint) {
				SelectedDataPoint sdp = (SelectedDataPoint) sel;
				FoxNode node = foxService.getFoxNodeById(sdp.getId());
				if (node != null) {
					RenameDlg dlg = new RenameDlg(tableViewer.getTable().getShell(), node); 
					if (dlg.open() == Dialog.OK) {
						foxService.sendRenameNode(node.getId(), dlg.getName(), dlg.getDesc());
					}
				}
			}
		}
	}
	
	/**
	 * Reveals the first selected point's node in the tree by its id; unlike the menu actions, the
	 * double-click path does not check first that the node exists.
	 */
	private void jump() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if (sel instanceof SelectedDataPoint) {
				foxService.revealFoxNodeInTree(((SelectedDataPoint)sel).getId());
			}
		}
	}
	
	/**
	 * Changes the selected Unit's min and max in place; saveConfig writes them out on the next
	 * save.
	 */
	private void editUnit() {
		IStructuredSelection sel = unitsTableViewer.getStructuredSelection();
		if (sel != null && sel.getFirstElement() != null) {
			Object o = sel.getFirstElement();
			if (o instanceof Unit) {
				Unit unit = (Unit) o; 
				
				EditUnitDialog dialog = new EditUnitDialog(unitsTableViewer.getTable().getShell(), unit);
				if (dialog.open() == Dialog.OK) {
					unit.setMin(dialog.getMin());
					unit.setMax(dialog.getMax());
					setDirty(true);
					unitsTableViewer.refresh();
				}
			}
		}
	}
	
	/**
	 * Only clears the id on this side; the empty logger property reaches the node when save runs.
	 */
	private void deleteDBLogger() {
		dbLoggerId = null;
		setDirty(true);
		addDBLoggerButton.setEnabled(true);
		deleteDBLoggerButton.setEnabled(false);
		setDBLoggerText();
	}

	/**
	 * Unlike deleteDBLogger, on OK this sends the logger property to the node at once and then a
	 * readconf command, and it does not mark the part dirty.
	 */
	private void addDBLogger() {
		SelectObjectDlg dlg = new SelectObjectDlg(null, foxService, true, "fox.db", dbLoggerId, "Select DB-logger");
		
		if (dlg.open() == Dialog.OK) {			
			dbLoggerId = dlg.getSelectedId();
			addDBLoggerButton.setEnabled(false);
			deleteDBLoggerButton.setEnabled(true);
			setDBLoggerText();
			
			foxService.sendUpdateProperty("dblogger", dbLoggerId != null ? dbLoggerId : "", getPartNode().getId());
			foxService.sendCmd(getPartNode().getId(), "readconf");
		}	
	}
	
	/**
	 * Replaces the whole event structure; the table only shows the new paths and cores after a
	 * refresh.
	 */
	private void readEventConfigStructFromJson(String config) {
		configFromDB = new EventConfigStruct(config);
	}
	
	/**
	 * A null name gives index 0; a name not found in the map gives null.
	 */
	private Integer getIndexOfName(String name) {
		if (name == null) {
			return 0;
		}
		Map<Integer,String> indexTimeMap = getIndexTimeMap();
		for (Integer key : indexTimeMap.keySet()) {
			if (indexTimeMap.get(key).equals(name)) {
				return key;
			}
		}
		return null;
	}
	
	/**
	 * Built again on each call; keys 0 to 5 follow the item order of the default range combo.
	 */
	private Map<Integer,String> getIndexTimeMap() {
		Map<Integer,String> indexTimeMap = new HashMap<Integer,String>();
		indexTimeMap.put(0, "today");
		indexTimeMap.put(1, "thisweek");
		indexTimeMap.put(2, "thismonth");
		indexTimeMap.put(3, "thisyear");
		indexTimeMap.put(4, "threeyears");
		indexTimeMap.put(5, "tenyears");
		return indexTimeMap;
	}
	
	/**
	 * Sends readconf to the node first, then parses the settings from the "config" property; an
	 * empty or missing property leaves all fields at their defaults.
	 */
	private void readConfig() {
		foxService.sendCmd(getPartNode().getId(), "readconf");
		
		String jsonText = (String) getPartNode().getPropertyValues().get("config");
		if (jsonText == null || jsonText.equals("")) {
			return;
		}
		
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(jsonText);
			// Moves past the START_OBJECT; each turn of the loop below starts at a field name of
			// the top-level object.
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				if (jp.getCurrentName().equals("dataPoints")) {
					jp.nextToken(); //START_ARRAY
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						String id = null;
						String name = null;
						String type = null;
						// Defaults for keys missing from a saved point: event id and event type
						// -1, out false, the strings null.
						int eid = -1;
						String key = null;
						int etype = -1;
						String unit = null;
						boolean out = false;
						String color = null;
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String currentName = jp.getCurrentName();
							// Moves from the field name to its value, so the getValueAs calls
							// below read that value.
							jp.nextToken();
							if (currentName.equals("id")) {
								id = jp.getValueAsString();
							}
							else if (currentName.equals("name")) {
								name = jp.getValueAsString();
							}
							else if (currentName.equals("type")) {
								type = jp.getValueAsString();
							}
							else if (currentName.equals("eid")) {
								eid = jp.getValueAsInt();
							}
							else if (currentName.equals("key")) {
								key = jp.getValueAsString();
							}
							else if (currentName.equals("etype")) {
								etype = jp.getValueAsInt();
							}
							else if (currentName.equals("unit")) {
								unit = jp.getValueAsString();
							}
							else if (currentName.equals("out")) {
								out = jp.getValueAsBoolean();
							}
							else if (currentName.equals("color")) {
								color = jp.getValueAsString();
							}
						}
						dataPoints.add(new SelectedDataPoint(id, name, type, eid, key, etype, unit, out, color));
					}
				}
				else if (jp.getCurrentName().equals("units")) {
					jp.nextToken(); //START_ARRAY
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Unit unit = new Unit();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String currentName = jp.getCurrentName();
							jp.nextToken();
							// A Unit is added to the list only when its "unit" key is read; its
							// min and max are set on the same object whether they come before or
							// after that key.
							if (currentName.equals("unit")) {
								unit.setUnit(jp.getValueAsString());
								unit.setName(unit.getUnit().equals("") ? "" : Common.getInstance().getUnit(unit.getUnit()).text);
								units.add(unit);
							}
							else if (currentName.equals("min")) {
								unit.setMin(jp.getValueAsInt());
							}
							else if (currentName.equals("max")) {
								unit.setMax(jp.getValueAsInt());
							}
						}
					}
				}
				else if (jp.getCurrentName().equals("defaultTime")) {
					jp.nextToken();
					defaultTime = jp.getValueAsString();
				}
				else if (jp.getCurrentName().equals("hideTitle")) {
					jp.nextToken();
					hideTitle = jp.getValueAsBoolean();
				}
				else if (jp.getCurrentName().equals("showTotal")) {
					jp.nextToken();
					showTotal = jp.getValueAsBoolean();
				}
				else if (jp.getCurrentName().equals("showCosts")) {
					jp.nextToken();
					showCosts = jp.getValueAsBoolean();
				}
				else if (jp.getCurrentName().equals("theme")) {
					jp.nextToken();
					theme = jp.getValueAsInt();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the settings JSON, then the logger property, sent as an empty string when none is
	 * set, and finally clears the dirty flag given by the framework.
	 */
	@Persist
	public void save(MDirtyable dirty) {
		saveConfig();
		foxService.sendUpdateProperty("dblogger", dbLoggerId != null ? dbLoggerId : "", getPartNode().getId());
		dirty.setDirty(false);
	}
	
	/**
	 * Field names and nesting mirror what readConfig expects; unbounded limits are written as the
	 * int extremes and read back unchanged, so "no bound" survives a save and reload.
	 */
	private void saveConfig() {
		JsonFactory jFactory = new JsonFactory();
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);
			jg.writeStartObject();
			jg.writeFieldName("dataPoints");
			jg.writeStartArray(); //start array dataPoints
			for (SelectedDataPoint dataPoint : dataPoints) {
				jg.writeStartObject(); // start dataPoint
				jg.writeStringField("id", dataPoint.getId());
				jg.writeStringField("name", dataPoint.getName());
				jg.writeStringField("type", dataPoint.getType());
				jg.writeNumberField("eid", dataPoint.getEid());
				jg.writeStringField("key", dataPoint.getKey());
				jg.writeNumberField("etype", dataPoint.getEtype());
				jg.writeStringField("unit", dataPoint.getUnit());
				jg.writeBooleanField("out", dataPoint.isOut());
				jg.writeStringField("color", dataPoint.getColor());
				jg.writeEndObject(); //end dataPoint
			}
			jg.writeEndArray(); //end array dataPoints
			jg.writeFieldName("units");
			jg.writeStartArray(); //start array units
			for (Unit unit : units) {
				jg.writeStartObject(); // start unit
				jg.writeStringField("unit", unit.getUnit());
				jg.writeNumberField("min", unit.getMin());
				jg.writeNumberField("max", unit.getMax());
				jg.writeEndObject(); //end unit
			}
			jg.writeEndArray(); //end array units
			jg.writeStringField("defaultTime", defaultTime);
			jg.writeBooleanField("hideTitle", hideTitle);
			jg.writeBooleanField("showTotal", showTotal);
			jg.writeBooleanField("showCosts", showCosts);
			jg.writeNumberField("theme", theme);
			jg.writeEndObject();
			// Closing flushes the generator into the StringWriter; the text is read only after
			// that.
			jg.close();
			foxService.sendUpdateProperty("config", sw.toString(), getPartNode().getId());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The event data must be exactly two parts split by ";": this node's id, then "config".
	 * Example: "abc;config" for a node with id "abc" re-parses the event structure and refreshes
	 * the path and core columns.
	 */
	@Inject
	@Optional
	private void getNotifiedDescsVals(@UIEventTopic("updateVals") final String data) {
		if (data != null) {
			String[] splited = data.split(";");
			if (splited != null && splited.length == 2 && splited[0].equals(getPartNode().getId()) && splited[1].equals("config")) {
				if (getPartNode().getOutputValues().get("config") != null) {
					readEventConfigStructFromJson((String) getPartNode().getOutputValues().get("config"));
					tableViewer.refresh();
				}
			}
		}
	}

	/**
	 * Each cached Color is disposed explicitly and the cache is cleared afterwards.
	 */
	@Override
	public void dispose() {
		for (Color color : colorCache.values()) {
			color.dispose();
		}
		colorCache.clear();
	}

	/**
	 * On Windows only, every focus restarts the browser and registers a listener that stops the
	 * browser when the part is deactivated; that listener removes itself on the same event, so it
	 * fires once.
	 */
	@Override
	public void setFocus() {
		if (FoxUtils.isWindows()) {
			IPartListener partListener = new IPartListener() {
				@Override
				public void partVisible(MPart part) {
					
				}
				@Override
				public void partHidden(MPart part) {
					
				}
				@Override
				public void partDeactivated(MPart part) {
					partService.removePartListener(this);
					stopBrowser();
				}
				@Override
				public void partBroughtToTop(MPart part) {
					
				}
				@Override
				public void partActivated(MPart part) {
					
				}
			};
	        partService.addPartListener(partListener);
	        restartBrowser();
		}
	}
}
