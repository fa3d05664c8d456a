/*
 * Edits a pie chart stored on a server node and shows it live. The first tab embeds a browser at a
 * chart URL built from the login data and the node id. The second tab edits an ordered list of
 * data points and the display options. The list `dataPoints` is shared by the table's content
 * provider, the add, edit, move and delete handlers, and `saveConfig`. `readConfig` fills the list
 * and options from the node's "config" property. The output value "config" is parsed into
 * `configFromDB`, which feeds the path and core columns and the edit dialog. Edits mark the part
 * dirty, and `save` writes everything back as properties.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.dialogs.SelectObjectDlg;
import com.cydalia.foxcfgr.editors.charts.AddDataPointsPieDialog;
import com.cydalia.foxcfgr.editors.charts.ChartUtils;
import com.cydalia.foxcfgr.editors.charts.EditDataPointsPieDialog;
import com.cydalia.foxcfgr.editors.charts.SelectedDataPoint;
import com.cydalia.foxcfgr.editors.charts.SelectedDataPointPie;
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
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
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

public class ChartsPieEditorPart extends AbstractEditor {
	
	private TableViewer tableViewer;
	private Text selectDBLoggerText;
	private ImageButton deleteDBLoggerButton;
	private ImageButton addDBLoggerButton;
	private ImageButton upDataPointButton;
	private ImageButton downDataPointButton;
	private ImageButton deleteDataPointButton;
	private ImageButton editDataPointButton;
	/**
	 * Row order in the table and in the saved JSON comes from this list. The content provider
	 * returns its array, so the viewer shows whatever the list holds after `setInput` or
	 * `refresh`.
	 */
	private List<SelectedDataPointPie> dataPoints = new LinkedList<SelectedDataPointPie>();
	/**
	 * Parsed from the node's output value "config" and replaced on each "updateVals" event for it.
	 * While null, the path and core columns stay empty and `editDataPoints` opens no dialog.
	 */
	private EventConfigStruct configFromDB;
	/**
	 * Caches one SWT Color per color string, so repaints reuse the same Color instead of
	 * allocating a new one per cell. All entries are disposed by the table's dispose listener.
	 */
	private Map<String, Color> cellColors = new HashMap<String, Color>();
	
	/**
	 * Null means no DB logger is chosen. It is sent to the server as an empty string in that case.
	 */
	private String dbLoggerId = null;
	/**
	 * Holds one of the values of `getIndexTimeMap`. The default "today" maps to combo index 0.
	 */
	private String defaultTime = "today";
	private boolean hideTitle = false;
	private boolean showValues = true;
	private boolean showPercent = true;
	private boolean showTotal = true;
	private boolean showCosts = true;
	/**
	 * Index into the theme combo, whose items are added in the order standard (0), dark (1), gray
	 * (2).
	 */
	private int theme = 0;
	
	/**
	 * Injected entry point that builds both tabs. Stored settings are loaded before the widgets
	 * that show them: `readConfig` runs before the table gets its input and before the option
	 * checkboxes and combos are built, so their initial selections come from the parsed values.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		
		setMPart(part);
		
		// The output value "config" may be absent when the part opens. In that case `configFromDB`
		// stays null until `getNotifiedDescsVals` receives it.
		if(getPartNode().getOutputValues().get("config") != null) {
			readEventConfigStructFromJson((String) getPartNode().getOutputValues().get("config"));
		}
		
		if(getPartNode().getPropertyValues().get("dblogger") != null) {
			dbLoggerId = (String) getPartNode().getPropertyValues().get("dblogger");
		}
		
		parent.setLayout(new GridLayout(1, true));
		
		// Tab Folder
		TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// add first tab
		// 1. tab
		TabItem chartItem = new TabItem(tabFolder, SWT.NONE);
		chartItem.setText(Loc.get("charts"));
		
		Composite chartContainer = new Composite(tabFolder, SWT.NONE);
		chartContainer.setLayout(new GridLayout(4, false));
		chartItem.setControl(chartContainer);
		
		String host = foxService.getLoginData().getPublicHost();
		
		if(host != null && !host.isEmpty()) {
			host = "http://" + host + "/";
		} else {
			host = foxService.getLoginData().getUrlBase();
		}
		
		// This URL is used three times: shown read-only in the text field, copied by the copy
		// button, and loaded into the browser.
		final String url = host + "charts?id=" + getPartNode().getId();
		
		Label urlLabel = new Label(chartContainer, SWT.NONE);
		urlLabel.setText(Loc.get("url") + " :");
		urlLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		Text urlText = new Text(chartContainer, SWT.BORDER | SWT.READ_ONLY);
		urlText.setText(url);
		urlText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		ImageButton refreshButton = new ImageButton(chartContainer, "Refresh", Loc.get("refresh"));
		
		final ImageButton copyButton = new ImageButton(chartContainer, "cmd_Copy.gif", Loc.get("copy_url"));
		// Puts the URL on the clipboard in two formats at once, plain text and RTF, so the paste
		// target can pick either. A new Clipboard is created per click and disposed right after
		// `setContents`.
		copyButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				Clipboard clipboard = new Clipboard(copyButton.getDisplay());
				String textData = url;
				// The RTF variant wraps the URL in bold and italic control words inside an rtf1
				// group.
				String rtfData = "{\\rtf1\\b\\i " + url + "}";
				TextTransfer textTransfer = TextTransfer.getInstance();
				RTFTransfer rtfTransfer = RTFTransfer.getInstance();
				Transfer[] transfers = new Transfer[] { textTransfer, rtfTransfer };
				Object[] data = new Object[] { textData, rtfData };
				clipboard.setContents(data, transfers);
				clipboard.dispose();
				super.mouseDown(e);
			}
		});
		
		final Browser browser = new Browser(chartContainer, SWT.NONE);
		browser.setUrl(url);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		
		// Hands the browser and its URL to the inherited `setBrowser`, which `setFocus` relies on
		// through `restartBrowser` and `stopBrowser`.
		setBrowser(browser, url);
		
		// Reloads the current page, so the chart reflects settings saved since it was loaded.
		refreshButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				browser.refresh();
				super.mouseDown(e);
			}
			
		});
		
		// 2. tab
		TabItem settingsItem = new TabItem(tabFolder, SWT.NONE);
		settingsItem.setText(Loc.get("settings"));
		
		Composite settingsContainer = new Composite(tabFolder, SWT.NONE);
		settingsContainer.setLayout(new GridLayout());
		settingsItem.setControl(settingsContainer);
		
		SashForm sashForm = new SashForm(settingsContainer, SWT.NONE);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite dataPointsComposite = new Composite(sashForm, SWT.NONE);
		dataPointsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Six columns: the label plus five buttons on the first row. The table below spans all
		// six.
		dataPointsComposite.setLayout(new GridLayout(6, false));
		
		Label dataPointsLabel = new Label(dataPointsComposite, SWT.NONE);
		dataPointsLabel.setText(Loc.get("data_points") + " : ");
		dataPointsLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		upDataPointButton = new ImageButton(dataPointsComposite, "Up", Loc.get("up"));
		upDataPointButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				upDataPoints();
				super.mouseDown(e);
			}
			
		});
		
		// Up, down, delete and edit start disabled. `checkButtonsEnabled` turns them on once rows
		// are selected.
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
		
		// Add stays enabled at all times, because the add dialog also works on an empty list.
		ImageButton addDataPointButton = new ImageButton(dataPointsComposite, "cmd_Add", Loc.get("add"));
		addDataPointButton.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				addDataPoints();
				super.mouseDown(e);
			}
		});
		
		// SWT.MULTI allows several rows at once, which the move and delete handlers process
		// together. Edit, rename and jump act only on the first selected row.
		tableViewer = new TableViewer(dataPointsComposite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
		// Frees every cached Color when the table goes away and empties the map, so no SWT color
		// handle outlives the widget.
		tableViewer.getTable().addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				for(Color c : cellColors.values()) {
					c.dispose();
				}
				cellColors.clear();
			}
		});
		
		// Keeps the up, down, delete and edit buttons in step with the current selection.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkButtonsEnabled();
			}
		});
		
		// table columns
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
		
		TableViewerColumn slicedColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		slicedColumn.getColumn().setText(Loc.get("sliced"));
		slicedColumn.getColumn().setWidth(100);
		
		// Ignores the input element and always reads the field `dataPoints`.
		// `setInput(dataPoints)` therefore acts only as a trigger to rebuild the rows.
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			
			@Override
			public Object[] getElements(Object inputElement) {
				return dataPoints.toArray();
			}
		});
		
		tableViewer.setLabelProvider(new CellLabelProvider() {
			
			@Override
			public void update(ViewerCell cell) {
				if(cell.getElement() instanceof SelectedDataPointPie) {
					SelectedDataPointPie dataPoint = (SelectedDataPointPie) cell.getElement();
					
					if(cell.getColumnIndex() == 0) { // name
						cell.setText(dataPoint.getName());
						
						// The row icon comes from the node description found by the data point's
						// type. An unknown type clears the image.
						FoxNodeDesc fnd = foxService.getFoxNodeDescById(dataPoint.getType());
						
						if(fnd != null) {
							cell.setImage(fnd.getIcon());
						} else {
							cell.setImage(null);
						}
					} else if(cell.getColumnIndex() == 1) { // key
						cell.setText(dataPoint.getKey() + "");
						
						// The key column icon depends on the event type and the in/out flag.
						cell.setImage(FoxService.getImageByTypeAndInOut(
								dataPoint.getEtype(), dataPoint.isOut(),
								cell.getControl().getDisplay()));
					} else if(cell.getColumnIndex() == 2) { // event id
						cell.setText(dataPoint.getEid() + "");
						cell.setImage(null);
					} else if(cell.getColumnIndex() == 3) { // path
						
						if(configFromDB != null) {
							// The path is looked up by event id in the parsed event config.
							cell.setText(configFromDB.getPath(dataPoint.getEid()));
							cell.setImage(null);
						} else {
							cell.setText("");
							cell.setImage(null);
						}
					} else if(cell.getColumnIndex() == 4) { // cores
						
						if(configFromDB != null) {
							// Builds the core label from the core found by event id. A core whose
							// id equals the logged-in core id gets the localized "this core" text,
							// e.g. "Main" plus that text. Any other core shows name, id and host,
							// e.g. name "Lab", id "c2", host "h1" give "Lab (c2) (h1)". Without a
							// name it gives "c2 (h1)".
							StructCore core = configFromDB.getCore(dataPoint.getEid());
							
							if(core == null) {
								cell.setText("");
								cell.setImage(null);
							} else {
								String name = core.getName();
								
								if(core.getId() != null && core.getId().equals(foxService.getLoginData().getCoreId())) {
									if(name != null && !name.isEmpty()) {
										name = name + " " + Loc.get("this_core");
									} else {
										name = Loc.get("this_core");
									}
								} else {
									if(name != null && !name.isEmpty()) {
										name = name + " (" + core.getId() + ")";
									} else {
										name = core.getId();
									}
									
									name = name + " (" + core.getHost() + ")";
								}
								
								cell.setText(name);
								cell.setImage(null);
							}
						} else {
							cell.setText("");
							cell.setImage(null);
						}
					} else if(cell.getColumnIndex() == 5) { // line color
						// Looks up the cell background in the cache by the color string. A miss
						// converts the hex string with `UIUtils.fromHex` and stores the new Color
						// for later rows.
						Color bg = cellColors.get(dataPoint.getColor());
						if(bg == null) {
							bg = new Color(Display.getCurrent(), UIUtils.fromHex(dataPoint.getColor()));
							cellColors.put(dataPoint.getColor(), bg);
						}
						cell.setBackground(bg);
						cell.setText(dataPoint.getColor() == null ? "" : dataPoint.getColor());
						cell.setImage(null);
					} else if(cell.getColumnIndex() == 6) { // sliced
						// Sliced rows show the localized "yes" in dark green; the others show "no"
						// in black.
						if(dataPoint.isSliced()) {
							cell.setText(Loc.get("yes"));
							cell.setForeground(ColorConstants.darkGreen);
						} else {
							cell.setText(Loc.get("no"));
							cell.setForeground(ColorConstants.black);
						}
						
						cell.setImage(null);
					} else {
						cell.setText("");
						cell.setImage(null);
					}
				} else {
					cell.setText("");
					cell.setImage(null);
				}
			}
		});
		
		// The standard delete key in the table removes the selected rows, the same as the delete
		// button.
		deleteDataPointButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_DELETE) {
			
			@Override
			public void keyPressed() {
				deleteDataPoints();
			}
		});
		
		// Must run before `setInput` so the table's first content already contains the stored data
		// points. It must also run before the option widgets below are created, since they read
		// the parsed fields.
		readConfig();
		
		tableViewer.setInput(dataPoints);
		
		// Context menu entries whose visibility depends on the first selected row resolving to a
		// node.
		UIUtils.createMenu(tableViewer, getRenameAction(), getJumpAction());
		
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Double-clicking a row reveals its node in the tree.
				jump();
			}
		});
		
		// F2 on the table opens the rename dialog for the first selected row.
		new KeyListener(tableViewer, true, SWT.F2) {
			
			@Override
			public void keyPressed() {
				rename();
			}
		};
		
		// other settings
		Composite otherSettingsComposite = new Composite(sashForm, SWT.BORDER);
		otherSettingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		otherSettingsComposite.setLayout(new GridLayout(4, false));
		
		Label selectDbLoggerLabel = new Label(otherSettingsComposite, SWT.NONE);
		selectDbLoggerLabel.setText(Loc.get("select_dblogger") + " : ");
		selectDbLoggerLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		selectDBLoggerText = new Text(otherSettingsComposite, SWT.BORDER);
		// Display only. The value changes solely through the select and delete buttons next to it.
		selectDBLoggerText.setEnabled(false);
		selectDBLoggerText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		setDBLoggerText();
		
		deleteDBLoggerButton = new ImageButton(otherSettingsComposite, "Delete",
				Loc.get("delete"));
		deleteDBLoggerButton.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				deleteDBLogger();
				super.mouseDown(e);
			}
		});
		
		addDBLoggerButton = new ImageButton(otherSettingsComposite,
				"SelectDBLogger", Loc.get("select_dblogger"));
		addDBLoggerButton.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				addDBLogger();
				super.mouseDown(e);
			}
		});
		
		// Only one of the two logger buttons is enabled at a time: delete when a logger id is set,
		// select when none is.
		if(dbLoggerId != null && !dbLoggerId.equals("")) {
			deleteDBLoggerButton.setEnabled(true);
			addDBLoggerButton.setEnabled(false);
		} else {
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
		
		// default range
		Label defaultRangeLabel = new Label(otherSettingsComposite, SWT.NONE);
		defaultRangeLabel.setText(Loc.get("default_range") + " : ");
		defaultRangeLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Combo defaultRangeCombo = new Combo(otherSettingsComposite, SWT.READ_ONLY);
		defaultRangeCombo.setItems(new String[] {
			Loc.get("one_day"),Loc.get("one_week"), Loc.get("one_month"), Loc.get("one_year")
		});
		// Converts the stored time string back to its combo index through `getIndexOfName`.
		defaultRangeCombo.select(getIndexOfName(defaultTime));
		defaultRangeCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Maps the chosen combo index back to the string that `saveConfig` writes.
				defaultTime = getIndexTimeMap().get(defaultRangeCombo.getSelectionIndex());
				
				dirty.setDirty(true);
				
				super.widgetSelected(e);
			}
		});
		defaultRangeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
				false, 3, 1));
		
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
		hideTitleButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 4, 1));
		
		Label spacerLabel = new Label(otherSettingsComposite, SWT.NONE);
		spacerLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false, 4, 1));
		
		// show values
		final Button showValuesButton = new Button(otherSettingsComposite, SWT.CHECK);
		showValuesButton.setText(Loc.get("show_values"));
		showValuesButton.setSelection(showValues);
		showValuesButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				showValues = showValuesButton.getSelection();
				setDirty(true);
				super.widgetSelected(e);
			}
		});
		showValuesButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 4, 1));
		
		// show percents
		final Button showPercentButton = new Button(otherSettingsComposite, SWT.CHECK);
		showPercentButton.setText(Loc.get("show_percent"));
		showPercentButton.setSelection(showPercent);
		showPercentButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				showPercent = showPercentButton.getSelection();
				setDirty(true);
				super.widgetSelected(e);
			}
		});
		showPercentButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 4, 1));
		
		// show costs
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
		showCostsButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 4, 1));
		
		// show total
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
		showTotalButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 4, 1));
		
		// theme
		Label label = new Label(otherSettingsComposite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		
		Composite themeContainer = new Composite(otherSettingsComposite, SWT.NONE);
		GridLayout scgl = new GridLayout(2, false);
		scgl.marginWidth = 0;
		scgl.marginHeight = 0;
		themeContainer.setLayout(scgl);
		themeContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4, 1));
		
		Label themeLabel = new Label(themeContainer, SWT.NONE);
		themeLabel.setText(Loc.get("theme") + " : ");
		themeLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Combo themeCombo = new Combo(themeContainer, SWT.BORDER | SWT.READ_ONLY);
		themeCombo.add(Loc.get("theme_standard"));
		themeCombo.add(Loc.get("theme_dark"));
		themeCombo.add(Loc.get("theme_gray"));
		// `theme` is used directly as the combo index, so the order of the three items above
		// defines what each stored number means.
		themeCombo.select(theme);
		themeCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				theme = themeCombo.getSelectionIndex();
				setDirty(true);
				super.widgetSelected(e);
			}
		});
		themeCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
	}
	
	/**
	 * Shows the logger's node name when the id resolves to a node. Otherwise it shows the raw id,
	 * and an empty field when no logger is set.
	 */
	private void setDBLoggerText() {
		if(dbLoggerId != null) {
			FoxNode node = foxService.getFoxNodeById(dbLoggerId);
			
			if(node != null) {
				selectDBLoggerText.setText(node.getName());
			} else {
				selectDBLoggerText.setText(dbLoggerId);
			}
		} else {
			selectDBLoggerText.setText("");
		}
	}
	
	/**
	 * Opens the add dialog with the current list and treats the dialog's selection as the new set
	 * of points, matched by event id. Current points whose eid is missing from the selection are
	 * removed. A selected point with an eid that existed before is added again as the old object,
	 * so its name, color and sliced flag carry over. Any other point gets an automatic color. A
	 * null selection removes every point.
	 */
	private void addDataPoints() {
		if(tableViewer != null) {
			AddDataPointsPieDialog dpd = new AddDataPointsPieDialog(tableViewer.getTable().getShell(),
					dataPoints, configFromDB, foxService);
			
			if(dpd.open() == Dialog.OK) {
				
				// remember the data points selected before
				List<SelectedDataPointPie> oldDataPoints = null;
				
				if(dataPoints != null) {
					oldDataPoints = new LinkedList<SelectedDataPointPie>();
					
					for(SelectedDataPointPie oldDataPoint : dataPoints) {
						oldDataPoints.add(oldDataPoint);
					}
				}
				
				if(dpd.getSelectedDataPoints() != null) {
					// check if some data points must be deleted
					if(dataPoints != null && dataPoints.size() > 0) {
						List<SelectedDataPointPie> deleteDataPoints = new LinkedList<SelectedDataPointPie>();
						
						for(SelectedDataPointPie sdp : dataPoints) {
							boolean alreadySelected = false;
							
							for(SelectedDataPoint dp : dpd.getSelectedDataPoints()) {
								if(sdp.getEid() == dp.getEid()) {
									alreadySelected = true;
									break;
								}
							}
							
							if(!alreadySelected) {
								deleteDataPoints.add(sdp);
							}
						}
						
						if(deleteDataPoints.size() > 0) {
							deleteDataPoints(deleteDataPoints);
						}
					}
					
					for(SelectedDataPointPie dp : dpd.getSelectedDataPoints()) {
						SelectedDataPointPie alreadyExistDP = null;
						
						if(oldDataPoints != null) {
							for(SelectedDataPointPie sdp : oldDataPoints) {
								if(sdp.getEid() == dp.getEid()) {
									alreadyExistDP = sdp;
									break;
								}
							}
						}
						
						if(alreadyExistDP != null) {
							dataPoints.add(alreadyExistDP);
						} else {
							// find out the right color
							List<SelectedDataPoint> toDataPointsList = new LinkedList<SelectedDataPoint>();
							
							if(dataPoints != null) {
								for(SelectedDataPointPie pie : dataPoints) {
									toDataPointsList.add(pie);
								}
							}
							
							dp.setColor(ChartUtils.getAutoLineColor(toDataPointsList));
							
							dataPoints.add(dp);
						}
					}
					
					tableViewer.setInput(dataPoints);
					dirty.setDirty(true);
				} else {
					if(dataPoints != null && dataPoints.size() > 0) {
						// delete all existing data points from pie
						List<SelectedDataPointPie> deleteDataPoints = new LinkedList<SelectedDataPointPie>();
						
						for(SelectedDataPointPie dp : dataPoints) {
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
	 * Edits only the first selected row. It needs `configFromDB` to resolve the row's eid to an
	 * event description and then to its parent object; without that, nothing opens. On OK, name,
	 * color and sliced are copied from the dialog, and the event is replaced only when the dialog
	 * returns one.
	 */
	private void editDataPoints() {
		if(tableViewer != null) {
			IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
			
			if(sel.getFirstElement() != null && sel.getFirstElement() instanceof SelectedDataPointPie) {
				SelectedDataPointPie selDataPoint = (SelectedDataPointPie) sel.getFirstElement();
				StructObj dataPoint = null;
				
				if(configFromDB != null) {
					int eid = selDataPoint.getEid();
					EventDesc ed = configFromDB.getEventDesc(eid);
					
					if(ed != null) {
						dataPoint = configFromDB.getParentByEventDesc(ed);
					}
				}
				
				if(dataPoint != null && selDataPoint != null) {
					EditDataPointsPieDialog dialog = new EditDataPointsPieDialog(
							tableViewer.getTable().getShell(), selDataPoint, dataPoint, dataPoints);
					
					if(dialog.open() == Dialog.OK) {
						selDataPoint.setName(dialog.getDisplayName());
						selDataPoint.setColor(dialog.getColor());
						selDataPoint.setSliced(dialog.isSliced());
						
						if(dialog.getEvent() != null) {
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
	 * Up is enabled only if every selected row has index 1 or more. Down is enabled only if every
	 * one has index at most size minus 2. For example, with three rows, selecting rows 0 and 2
	 * disables both buttons, while selecting row 1 alone enables both.
	 */
	private void checkButtonsEnabled() {
		IStructuredSelection sel = tableViewer.getStructuredSelection();
		
		if(sel.getFirstElement() != null) {
			// up enabled
			boolean upEnabled = true;
			
			for(Object o : sel.toArray()) {
				if(dataPoints.indexOf(o) < 1) {
					upEnabled = false;
					break;
				}
			}
			
			upDataPointButton.setEnabled(upEnabled);
			
			// down enabled
			boolean downEnabled = true;
			
			for(Object o : sel.toArray()) {
				if(dataPoints.indexOf(o) > dataPoints.size() - 2) {
					downEnabled = false;
					break;
				}
			}
			
			downDataPointButton.setEnabled(downEnabled);
			
			deleteDataPointButton.setEnabled(true);
			editDataPointButton.setEnabled(true);
		} else {
			upDataPointButton.setEnabled(false);
			downDataPointButton.setEnabled(false);
			deleteDataPointButton.setEnabled(false);
			editDataPointButton.setEnabled(false);
		}
	}
	
	/**
	 * Moves all selected rows up by one. The loop first sorts the selection by ascending list
	 * index, inserting each row before the first one with a larger index.
	 */
	private void upDataPoints() {
		IStructuredSelection sel = tableViewer.getStructuredSelection();
		
		if(sel.getFirstElement() != null) {
			List<SelectedDataPointPie> selectedDataPoints = new LinkedList<SelectedDataPointPie>();
			
			for(Object object : sel
					.toArray()) {
				if(object instanceof SelectedDataPointPie) {
					SelectedDataPointPie selected = (SelectedDataPointPie) object;
					
					if(selectedDataPoints.size() == 0) {
						selectedDataPoints.add(selected);
					} else {
						int addIndex = 0;
						
						for(SelectedDataPointPie other : selectedDataPoints) {
							if(dataPoints.indexOf(selected) < dataPoints.indexOf(other)) {
								break;
							}
							
							addIndex++;
						}
						
						selectedDataPoints.add(addIndex, selected);
					}
				}
			}
			
			// valid selection?
			if(selectedDataPoints.size() > 0) {
				// check if first is out of bounds
				if(!(dataPoints.indexOf(selectedDataPoints.get(0)) < 1)) {
					// move up
					for(SelectedDataPointPie selected : selectedDataPoints) {
						int index = dataPoints.indexOf(selected);
						dataPoints.remove(selected);
						dataPoints.add(index - 1, selected);
					}
					
					// refresh viewer
					tableViewer.setInput(dataPoints);
					
					// Indexes have changed, so the button states are recomputed for the same
					// selection.
					checkButtonsEnabled();
					setDirty(true);
				}
			}
		}
	}
	
	/**
	 * Mirror of `upDataPoints`. The selection is sorted by descending index, inserting each row
	 * before the first one with a smaller index.
	 */
	private void downDataPoints() {
		IStructuredSelection sel = tableViewer.getStructuredSelection();
		
		if(sel.getFirstElement() != null) {
			List<SelectedDataPointPie> selectedDataPoints = new LinkedList<SelectedDataPointPie>();
			
			for(Object object : sel
					.toArray()) {
				if(object instanceof SelectedDataPointPie) {
					SelectedDataPointPie selected = (SelectedDataPointPie) object;
					
					if(selectedDataPoints.size() == 0) {
						selectedDataPoints.add(selected);
					} else {
						int addIndex = 0;
						
						for(SelectedDataPointPie other : selectedDataPoints) {
							if(dataPoints.indexOf(selected) > dataPoints.indexOf(other)) {
								break;
							}
							
							addIndex++;
						}
						
						selectedDataPoints.add(addIndex, selected);
					}
				}
			}
			
			// valid selection?
			if(selectedDataPoints.size() > 0) {
				// check if first is out of bounds
				if(!(dataPoints.indexOf(selectedDataPoints.get(0)) > dataPoints.size() - 2)) {
					// move down
					for(SelectedDataPointPie selected : selectedDataPoints) {
						int index = dataPoints.indexOf(selected);
						dataPoints.remove(selected);
						dataPoints.add(index + 1, selected);
					}
					
					// refresh viewer
					tableViewer.setInput(dataPoints);
					
					checkButtonsEnabled();
					setDirty(true);
				}
			}
		}
	}
	
	/**
	 * Collects the selected rows that are data points, removes them, and marks the part dirty only
	 * if at least one was found.
	 */
	private void deleteDataPoints() {
		if(tableViewer != null) {
			IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
			
			if(sel.toArray() != null && sel.toArray().length > 0) {
				List<SelectedDataPointPie> deleteDataPoints = new LinkedList<SelectedDataPointPie>();
				
				for(Object o : sel.toArray()) {
					if(o instanceof SelectedDataPointPie) {
						deleteDataPoints.add((SelectedDataPointPie) o);
					}
				}
				
				if(deleteDataPoints.size() > 0) {
					deleteDataPoints(deleteDataPoints);
					dirty.setDirty(true);
				}
			}
		}
	}
	
	/**
	 * Removes each point from the list (equality-based) and resets the viewer input. It does not
	 * mark the part dirty; its callers do.
	 */
	private void deleteDataPoints(List<SelectedDataPointPie> selDataPoints) {
		if(selDataPoints != null) {
			for(SelectedDataPointPie sdp : selDataPoints) {
				dataPoints.remove(sdp);
				tableViewer.setInput(dataPoints);
			}
		}
	}
	
	/**
	 * The menu entry is shown only when the first selected row's id resolves to a node.
	 */
	private Action getRenameAction() {
		Action renameAction = new MyAction() {
			
			@Override
			public boolean isVisible() {
				IStructuredSelection thisSelection = (IStructuredSelection) tableViewer
						.getSelection();

				if (thisSelection != null) {
					Object sel = thisSelection.getFirstElement();

					if (sel instanceof SelectedDataPointPie) {
						SelectedDataPointPie sdp = (SelectedDataPointPie) sel;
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
		renameAction.setImageDescriptor(ImageCreator
				.createIconDesc("cmd_Rename.gif"));
		
		return renameAction;
	}
	
	private Action getJumpAction() {
		Action jumpAction = new MyAction() {
			
			@Override
			public boolean isVisible() {
				IStructuredSelection thisSelection = (IStructuredSelection) tableViewer
						.getSelection();

				if (thisSelection != null) {
					Object sel = thisSelection.getFirstElement();

					if (sel instanceof SelectedDataPointPie) {
						SelectedDataPointPie sdp = (SelectedDataPointPie) sel;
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
		jumpAction.setImageDescriptor(ImageCreator
				.createIconDesc("Jump.png"));
		
		return jumpAction;
	}
	
	/**
	 * Renames the node behind the first selected row on the server. The table's name column shows
	 * the data point's own name, which this method does not change.
	 */
	private void rename() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer
				.getSelection();

		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();

			if (sel instanceof SelectedDataPointPie) {
				SelectedDataPointPie sdp = (SelectedDataPointPie) sel;
				FoxNode node = foxService.getFoxNodeById(sdp.getId());

				if (node != null) {
					RenameDlg dlg = new RenameDlg(tableViewer.getTable()
							.getShell(), node);

					if (dlg.open() == Dialog.OK) {
						foxService.sendRenameNode(node.getId(), dlg.getName(),
								dlg.getDesc());
					}
				}
			}
		}
	}
	
	/**
	 * Asks the service to reveal the first selected row's node in the tree by its id.
	 */
	private void jump() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer
				.getSelection();

		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();

			if (sel instanceof SelectedDataPointPie) {
				foxService.revealFoxNodeInTree(((SelectedDataPointPie) sel)
						.getId());
			}
		}
	}
	
	/**
	 * Only marks the part dirty. The cleared id reaches the server when `save` sends the
	 * "dblogger" property.
	 */
	private void deleteDBLogger() {
		dbLoggerId = null;
		setDirty(true);
		addDBLoggerButton.setEnabled(true);
		deleteDBLoggerButton.setEnabled(false);
		setDBLoggerText();
	}
	
	/**
	 * Opens the object picker with the type string "fox.db" and the current id. Unlike
	 * `deleteDBLogger`, choosing a logger here sends the "dblogger" property and a "readconf"
	 * command right away, without marking the part dirty.
	 */
	private void addDBLogger() {
		SelectObjectDlg dlg = new SelectObjectDlg(null, foxService, true, "fox.db",
				dbLoggerId, "Select DB-logger");
		
		if(dlg.open() == Dialog.OK) {
			dbLoggerId = dlg.getSelectedId();
			addDBLoggerButton.setEnabled(false);
			deleteDBLoggerButton.setEnabled(true);
			setDBLoggerText();
			
			foxService.sendUpdateProperty("dblogger", dbLoggerId == null ?
					"" : dbLoggerId, getPartNode().getId());
			foxService.sendCmd(getPartNode().getId(), "readconf");
		}
	}
	
	/**
	 * Null maps to index 0. Otherwise the time map is searched for the name; a name not found
	 * yields null.
	 */
	private Integer getIndexOfName(String name) {
		if(name == null) {
			return 0;
		}
		
		Map<Integer, String> indexTimeMap = getIndexTimeMap();
		
		for(Integer key : indexTimeMap.keySet()) {
			if(indexTimeMap.get(key).equals(name)) {
				return key;
			}
		}
		
		return null;
	}
	
	/**
	 * Built fresh on each call. The keys 0 to 3 match the order of the range combo items, and the
	 * values are the strings stored in the config.
	 */
	private Map<Integer, String> getIndexTimeMap() {
		// prepare return map
		Map<Integer, String> indexTimeMap = new HashMap<Integer, String>();
		indexTimeMap.put(0, "today");
		indexTimeMap.put(1, "thisweek");
		indexTimeMap.put(2, "thismonth");
		indexTimeMap.put(3, "thiyear");
		
		return indexTimeMap;
	}
	
	private void readEventConfigStructFromJson(String config) {
		// Replaces the whole parsed event config with a new one from the given JSON text.
		configFromDB = new EventConfigStruct(config);
	}
	
	/**
	 * Sends "readconf" to the node, then parses the "config" property with a streaming Jackson
	 * parser. A null or empty property leaves all defaults in place.
	 */
	private void readConfig() {
		foxService.sendCmd(getPartNode().getId(), "readconf");
		
		String jsonText = (String) getPartNode().getPropertyValues().get("config");
		
		if(jsonText == null || jsonText.equals("")) {
			return;
		}
		
		JsonFactory factory = new JsonFactory();
		
		try {
			JsonParser jp = factory.createParser(jsonText);
			
			jp.nextToken(); // object start
			
			// Top-level loop. At each field name it reads that field's value with one more
			// `nextToken`. For "dataPoints" it walks the array of objects.
			while(jp.nextToken() != JsonToken.END_OBJECT) {
				if(jp.getCurrentName().equals("dataPoints")) {
					jp.nextToken(); // Array start
					
					// Each array element is one object. Its fields fill locals that default to
					// null, -1 or false when missing, and the result is appended to `dataPoints`,
					// which is not cleared first.
					while(jp.nextToken() != JsonToken.END_ARRAY) {
						String id = null;
						String name = null;
						String type = null;
						int eid = -1;
						String key = null;
						int etype = -1;
						String unit = null;
						boolean out = false;
						String color = null;
						boolean sliced = false;
						
						while(jp.nextToken() != JsonToken.END_OBJECT) {
							String currentName = jp.getCurrentName();
							// Moves from the field name to its value, so the getters below read
							// the value while `currentName` still holds the key.
							jp.nextToken();
							
							if(currentName.equals("id")) {
								id = jp.getValueAsString();
							} else if(currentName.equals("name")) {
								name = jp.getValueAsString();
							} else if(currentName.equals("type")) {
								type = jp.getValueAsString();
							} else if(currentName.equals("eid")) {
								eid = jp.getValueAsInt();
							} else if(currentName.equals("key")) {
								key = jp.getValueAsString();
							} else if(currentName.equals("etype")) {
								etype = jp.getValueAsInt();
							} else if(currentName.equals("unit")) {
								unit = jp.getValueAsString();
							} else if(currentName.equals("out")) {
								out = jp.getValueAsBoolean();
							} else if(currentName.equals("color")) {
								color = jp.getValueAsString();
							} else if(currentName.equals("sliced")) {
								sliced = jp.getValueAsBoolean();
							}
						}
						
						dataPoints.add(new SelectedDataPointPie(id, name, type, eid,
								key, etype, unit, out, color, sliced));
					}
				} else if(jp.getCurrentName().equals("defaultTime")) {
					jp.nextToken(); // field value
					defaultTime = jp.getValueAsString();
				} else if(jp.getCurrentName().equals("hideTitle")) {
					jp.nextToken(); // field value
					hideTitle = jp.getValueAsBoolean();
				} else if(jp.getCurrentName().equals("showValues")) {
					jp.nextToken(); // field value
					showValues = jp.getValueAsBoolean();
				} else if(jp.getCurrentName().equals("showPercent")) {
					jp.nextToken(); // field value
					showPercent = jp.getValueAsBoolean();
				} else if(jp.getCurrentName().equals("showTotal")) {
					jp.nextToken(); // field value
					showTotal = jp.getValueAsBoolean();
				} else if(jp.getCurrentName().equals("showCosts")) {
					jp.nextToken(); // field value
					showCosts = jp.getValueAsBoolean();
				} else if(jp.getCurrentName().equals("theme")) {
					jp.nextToken(); // field value
					theme = jp.getValueAsInt();
				}
			}
		} catch (IOException e) {
			// On a parse error the stack trace is printed. Fields and points parsed before the
			// error keep their values.
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by the workbench on save. It writes the chart config and the "dblogger" property,
	 * sending an empty string for no logger, then clears the dirty flag through the injected
	 * MDirtyable.
	 */
	@Persist
	public void save(MDirtyable dirty) {
		saveConfig();
		
		foxService.sendUpdateProperty("dblogger", dbLoggerId == null ?
				"" : dbLoggerId, getPartNode().getId());
		
		dirty.setDirty(false);
	}
	
	/**
	 * Writes the same shape `readConfig` parses: a "dataPoints" array of objects with the ten
	 * point fields, then defaultTime, hideTitle, showValues, showPercent, showTotal, showCosts and
	 * theme. The JSON goes to the node's "config" property; the generator is closed first so all
	 * output reaches the writer.
	 */
	private void saveConfig() {
		JsonFactory jFactory = new JsonFactory();
		
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);
			
			jg.writeStartObject();
			
			// write data points
			jg.writeFieldName("dataPoints");
			jg.writeStartArray();
			
			for(SelectedDataPointPie dataPoint : dataPoints) {
				jg.writeStartObject();
				jg.writeStringField("id", dataPoint.getId());
				jg.writeStringField("name", dataPoint.getName());
				jg.writeStringField("type", dataPoint.getType());
				jg.writeNumberField("eid", dataPoint.getEid());
				jg.writeStringField("key", dataPoint.getKey());
				jg.writeNumberField("etype", dataPoint.getEtype());
				jg.writeStringField("unit", dataPoint.getUnit());
				jg.writeBooleanField("out", dataPoint.isOut());
				jg.writeStringField("color", dataPoint.getColor());
				jg.writeBooleanField("sliced", dataPoint.isSliced());
				jg.writeEndObject();
			}
			
			jg.writeEndArray();
			
			jg.writeStringField("defaultTime", defaultTime);
			jg.writeBooleanField("hideTitle", hideTitle);
			jg.writeBooleanField("showValues", showValues);
			jg.writeBooleanField("showPercent", showPercent);
			jg.writeBooleanField("showTotal", showTotal);
			jg.writeBooleanField("showCosts", showCosts);
			jg.writeNumberField("theme", theme);
			
			jg.writeEndObject();
			jg.close();
			
			foxService.sendUpdateProperty("config", sw.toString(), getPartNode().getId());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles "updateVals" events of the form "nodeId;valueName", such as "42;config". Only
	 * exactly two parts, with the first equal to this node's id and the second "config", re-parse
	 * the event config and refresh the table so the path and core columns update.
	 */
	@Inject
	@Optional
	private void getNotifiedDescsVals(@UIEventTopic("updateVals") final String data) {
		if(data != null) {
			String[] splited = data.split(";");
			
			if(splited != null && splited.length == 2 &&
					splited[0].equals(getPartNode().getId())) {
				
				if(splited[1].equals("config") && getPartNode().getOutputValues().
						get("config") != null) {
					readEventConfigStructFromJson((String)
							getPartNode().getOutputValues().get("config"));
					tableViewer.refresh();
				}
			}
		}
	}

	/**
	 * Nothing to release here. The cached colors are freed by the table's dispose listener.
	 */
	@Override
	public void dispose() {
		// do nothing
	}
	
	/**
	 * On Windows only, each focus registers a part listener and restarts the browser. On the first
	 * deactivation that listener removes itself and stops the browser.
	 */
	@Override
	public void setFocus() {
		if(FoxUtils.isWindows()) {
			IPartListener partListener = new IPartListener() {
				
				@Override
				public void partVisible(MPart part) {
					// do nothing
				}
				
				@Override
				public void partHidden(MPart part) {
					// do nothing
				}
				
				@Override
				public void partDeactivated(MPart part) {
					partService.removePartListener(this);
					
					stopBrowser();
				}
				
				@Override
				public void partBroughtToTop(MPart part) {
					// do nothing
				}
				
				@Override
				public void partActivated(MPart part) {
					// do nothing
				}
			};
			
			partService.addPartListener(partListener);
			
			restartBrowser();
		}
	}
}
