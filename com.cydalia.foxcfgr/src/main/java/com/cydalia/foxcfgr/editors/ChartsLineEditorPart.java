/*
 * Edits a line-chart node: the first tab shows the rendered chart in an embedded browser, and the
 * second tab edits the chart's data points, database logger, default time range, point limit,
 * title visibility, per-unit axis limits and theme. The node's "config" output value is parsed
 * into configFromDB, which supplies paths, cores and event descriptions, while the "config"
 * property holds this editor's own JSON, which readConfig parses into the fields. readConfig runs
 * inside createControls before the range combo, hide-title checkbox, units table and theme combo
 * are built, so those widgets start from the parsed values. Data-point and unit edits stay local
 * until save writes the JSON and the "maxpoints" property. Database-logger changes are sent to the
 * service at once.
 */
package com.cydalia.foxcfgr.editors;

import ch.qos.logback.classic.Logger;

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
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.slf4j.LoggerFactory;

public class ChartsLineEditorPart extends AbstractEditor {

	/**
	 * The cast to the logback Logger type assumes that logback is the slf4j binding in use.
	 */
	Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

	private TableViewer tableViewer;
	private TableViewer unitsTableViewer;

	private ImageButton upDataPointButton;
	private ImageButton downDataPointButton;
	private ImageButton deleteDataPointButton;
	private ImageButton editDataPointButton;

	/**
	 * Shared list that gives both the table's row order and the order written to the saved JSON;
	 * the add and edit dialogs receive this same list reference.
	 */
	private List<SelectedDataPoint> dataPoints = new LinkedList<SelectedDataPoint>();
	/**
	 * One entry per distinct unit string used by the data points, kept in step by checkUnits; min
	 * and max of Integer.MIN_VALUE and Integer.MAX_VALUE mean no limit.
	 */
	private List<Unit> units = new LinkedList<Unit>();

	/**
	 * Stays null until a "config" output value has been read; while it is null the path and core
	 * columns are blank, dropped nodes are ignored and the edit dialog does not open.
	 */
	private EventConfigStruct configFromDB;

	private Text selectDBLoggerText;
	private ImageButton deleteDBLoggerButton;
	private ImageButton addDBLoggerButton;
	/**
	 * Null or empty means no logger is chosen; the add and delete logger buttons are enabled from
	 * this value.
	 */
	private String dbLoggerId = null;

	/**
	 * Holds one of the keys from getIndexTimeMap, not a combo index, so the saved JSON stays
	 * independent of the combo's display text.
	 */
	private String defaultTime = "today";
	/**
	 * Negative means raw values are used (the raw checkbox sets -1); otherwise it is the spinner
	 * value between 0 and 100000. It is saved as its own "maxpoints" property, not inside the
	 * JSON.
	 */
	private int maxPoints = 0;
	private boolean hideTitle = false;
	/**
	 * Index into the theme combo, whose items are standard, dark and gray in that order.
	 */
	private int theme = 0;

	/**
	 * Core id of the current login; dropped nodes are only looked up in this core of configFromDB.
	 */
	private String myCoreId = null;

	/**
	 * Cache of SWT colors keyed by the hex string of a line color, so each distinct color is
	 * allocated once; dispose releases them.
	 */
	private Map<String, Color> lineColors = new HashMap<String, Color>();

	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		// The part must be set first because every getPartNode call below reads from it.
		setMPart(part);

		myCoreId = foxService.getLoginData().getCoreId();

		// This is the node's output value, which is parsed into the event structure, unlike the
		// "config" property that readConfig reads.
		if (getPartNode().getOutputValues().get("config") != null) {
			readEventConfigStructFromJson((String) getPartNode()
					.getOutputValues().get("config"));
		}

		if (getPartNode().getPropertyValues().get("dblogger") != null) {
			dbLoggerId = (String) getPartNode().getPropertyValues()
					.get("dblogger");
		}

		// The property can arrive as a String or as a boxed integer, so both forms are handled; a
		// non-numeric string makes parseInt throw.
		if (getPartNode().getPropertyValues().get("maxpoints") != null) {
			if (getPartNode().getPropertyValues().get("maxpoints") instanceof String) {
				String maxPointsString = (String) getPartNode()
						.getPropertyValues().get("maxpoints");
				maxPoints = Integer.parseInt(maxPointsString);
			} else
				maxPoints = (int) getPartNode().getPropertyValues().get(
						"maxpoints");
		}

		parent.setLayout(new GridLayout(1, true));
		final Composite container;

		TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Charts
		{
			TabItem tbtmCharts = new TabItem(tabFolder, SWT.NONE);
			tbtmCharts.setText(Loc.get("charts"));

			container = new Composite(tabFolder, SWT.NONE);
			container.setLayout(new GridLayout(4, false));
			tbtmCharts.setControl(container);

			String host = foxService.getLoginData().getPublicHost();
			if (host == null || host.isEmpty())
				host = foxService.getLoginData().getUrlBase();
			else {
				host = "http://" + host + "/";
			}
			final String url = host + "charts?id=" + getPartNode().getId();

			{
				Label urlLabel = new Label(container, SWT.NONE);
				urlLabel.setText(Loc.get("url") + " :");
				urlLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false,
						false));
			}

			{
				Text urlText = new Text(container, SWT.BORDER | SWT.READ_ONLY);
				urlText.setText(url);
				urlText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
						false));
			}
			ImageButton refreshButton = new ImageButton(container, "Refresh",
					Loc.get("refresh"));
			final ImageButton copyButton = new ImageButton(container,
					"cmd_Copy.gif", Loc.get("copy_url"));
			copyButton.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDown(MouseEvent e) {
					// The URL is placed on the clipboard both as plain text and as RTF (bold
					// italic), and the clipboard is disposed right away because it holds native
					// resources.
					Clipboard clipboard = new Clipboard(copyButton.getDisplay());
					String textData = url;
					String rtfData = "{\\rtf1\\b\\i " + url + "}";

					TextTransfer textTransfer = TextTransfer.getInstance();
					RTFTransfer rtfTransfer = RTFTransfer.getInstance();
					Transfer[] transfers = new Transfer[] { textTransfer,
							rtfTransfer };
					Object[] data = new Object[] { textData, rtfData };

					clipboard.setContents(data, transfers);
					clipboard.dispose();

					super.mouseDown(e);
				}

			});

			final Browser browser = new Browser(container, SWT.NONE);

			browser.setUrl(url);

			browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

			// Registers the browser and its URL with the base class, next to the stopBrowser and
			// restartBrowser calls made in setFocus.
			this.setBrowser(browser, url);

			refreshButton.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseDown(MouseEvent e) {
					// Reloads the current page only; the URL does not depend on the settings, so
					// it never changes.
					browser.refresh();
					super.mouseDown(e);
				}
			});

		}

		// Settings
		{
			TabItem tbtmSettings = new TabItem(tabFolder, SWT.NONE);
			tbtmSettings.setText(Loc.get("settings"));

			Composite settingsComposite = new Composite(tabFolder, SWT.NONE);
			settingsComposite.setLayout(new GridLayout());
			tbtmSettings.setControl(settingsComposite);

			SashForm sashForm = new SashForm(settingsComposite, SWT.NONE);
			sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

			// Datenpunkte
			{
				// Left pane of the sash: the row of data-point buttons sits above a table that
				// spans all six grid columns.
				Composite datenpunkteComposite = new Composite(sashForm,
						SWT.NONE);
				datenpunkteComposite.setLayoutData(new GridData(SWT.FILL,
						SWT.FILL, true, true));
				datenpunkteComposite.setLayout(new GridLayout(6, false));

				{
					final Label datenpunkteLabel = new Label(
							datenpunkteComposite, SWT.NONE);
					datenpunkteLabel.setText(Loc.get("data_points") + " : ");
					datenpunkteLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,
							true, false));
				}

				// Up, down, delete and edit start disabled and are turned on by
				// checkButtonsEnabled once the selection changes.
				upDataPointButton = new ImageButton(datenpunkteComposite,
						"Up", Loc.get("up"));
				upDataPointButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						upDataPoints();
						super.mouseDown(e);
					}
				});
				upDataPointButton.setEnabled(false);
				downDataPointButton = new ImageButton(datenpunkteComposite,
						"Down", Loc.get("down"));
				downDataPointButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						downDataPoints();
						super.mouseDown(e);
					}
				});
				downDataPointButton.setEnabled(false);
				deleteDataPointButton = new ImageButton(datenpunkteComposite,
						"Delete", Loc.get("delete"));
				deleteDataPointButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						deleteDataPoints();
						super.mouseDown(e);
					}
				});
				deleteDataPointButton.setEnabled(false);
				editDataPointButton = new ImageButton(datenpunkteComposite,
						"Edit", Loc.get("edit"));
				editDataPointButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						editDataPoints();
						super.mouseDown(e);
					}
				});
				editDataPointButton.setEnabled(false);
				ImageButton addDataPointButton = new ImageButton(
						datenpunkteComposite, "cmd_Add", Loc.get("add"));
				addDataPointButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						addDataPoints();
						super.mouseDown(e);
					}
				});

				// MULTI selection lets up, down and delete act on several rows together.
				tableViewer = new TableViewer(datenpunkteComposite, SWT.FULL_SELECTION
						| SWT.MULTI | SWT.BORDER);
				tableViewer.getTable().setLinesVisible(true);
				tableViewer.getTable().setHeaderVisible(true);
				tableViewer.getTable().setLayoutData(
						new GridData(SWT.FILL, GridData.FILL, true, true, 6, 1));

				tableViewer
						.addSelectionChangedListener(new ISelectionChangedListener() {

							@Override
							public void selectionChanged(
									SelectionChangedEvent event) {
								checkButtonsEnabled();
							}
						});

				TableViewerColumn deviceColumn = new TableViewerColumn(
						tableViewer, SWT.NONE);
				deviceColumn.getColumn().setText(Loc.get("name"));
				deviceColumn.getColumn().setWidth(150);
				TableViewerColumn keyColumn = new TableViewerColumn(
						tableViewer, SWT.NONE);
				keyColumn.getColumn().setText(Loc.get("key"));
				keyColumn.getColumn().setWidth(80);
				TableViewerColumn eidColumn = new TableViewerColumn(
						tableViewer, SWT.NONE);
				eidColumn.getColumn().setText(Loc.get("event_id"));
				eidColumn.getColumn().setWidth(50);
				TableViewerColumn pathColumn = new TableViewerColumn(
						tableViewer, SWT.NONE);
				pathColumn.getColumn().setText(Loc.get("path"));
				pathColumn.getColumn().setWidth(100);
				TableViewerColumn coreColumn = new TableViewerColumn(
						tableViewer, SWT.NONE);
				coreColumn.getColumn().setText(Loc.get("core"));
				coreColumn.getColumn().setWidth(100);
				TableViewerColumn lineColorColumn = new TableViewerColumn(
						tableViewer, SWT.NONE);
				lineColorColumn.getColumn().setText(Loc.get("line_color"));
				lineColorColumn.getColumn().setWidth(100);

				tableViewer.setContentProvider(new IStructuredContentProvider() {

					@Override
					public Object[] getElements(Object inputElement) {
						// The viewer input is ignored; rows always come from the dataPoints field,
						// so setInput(dataPoints) mainly forces a full reload.
						return dataPoints.toArray();
					}
				});
				tableViewer.setLabelProvider(new CellLabelProvider() {

					@Override
					public void update(ViewerCell cell) {
						if (cell.getElement() instanceof SelectedDataPoint) {
							SelectedDataPoint sdp = (SelectedDataPoint) cell
									.getElement();
							if (cell.getColumnIndex() == 0) {
								cell.setText(sdp.getName());
								// The name cell shows the icon of the node type registered for the
								// point's type, or no icon if the type is unknown.
								FoxNodeDesc fnd = foxService
										.getFoxNodeDescById(sdp.getType());
								if (fnd != null) {
									cell.setImage(fnd.getIcon());
								} else {
									cell.setImage(null);
								}
							} else if (cell.getColumnIndex() == 1) {
								cell.setText("" + sdp.getKey());
								// The key cell's icon depends on the event type and whether the
								// event is an output.
								cell.setImage(FoxService.getImageByTypeAndInOut(
										sdp.getEtype(), sdp.isOut(), cell.getControl().getDisplay()));
							} else if (cell.getColumnIndex() == 2) {
								cell.setText("" + sdp.getEid());
								cell.setImage(null);
							} else if (cell.getColumnIndex() == 3) {
								if (configFromDB != null) {
									cell.setText(configFromDB
											.getPath(sdp.getEid()));
									cell.setImage(null);
								} else {
									cell.setText("");
									cell.setImage(null);
								}
							} else if (cell.getColumnIndex() == 4) {
								if (configFromDB != null) {
									StructCore core = configFromDB
											.getCore(sdp.getEid());
									if (core == null) {
										cell.setText("");
										cell.setImage(null);
									} else {
										// For this login's own core the localized "this core" text
										// is added to the name; for other cores the id is added in
										// parentheses (or replaces an empty name) and the host is
										// appended, e.g. name "Plant", id "c2", host "h" gives
										// "Plant (c2) (h)", and an empty name gives "c2 (h)".
										String coreDesc = core.getName();
										if (core.getId() != null
												&& core.getId()
														.equals(foxService
																.getLoginData()
																.getCoreId())) {
											if (coreDesc == null
													|| coreDesc.isEmpty()) {
												coreDesc = Loc.get("this_core");
											} else {
												coreDesc = coreDesc + " "
														+ Loc.get("this_core");
											}

										} else {
											if (coreDesc == null
													|| coreDesc.isEmpty()) {
												coreDesc = core.getId();
											} else {
												coreDesc = coreDesc + " ("
														+ core.getId() + ")";
											}

											coreDesc = coreDesc + " ("
													+ core.getHost() + ")";
										}

										cell.setText(coreDesc);
										cell.setImage(null);
									}
								} else {
									cell.setText("");
									cell.setImage(null);
								}

							} else if (cell.getColumnIndex() == 5) {
								// The cell background shows the line color itself, taken from the
								// cache or created once from the hex string and stored there.
								Color lineColor = lineColors.get(sdp.getColor());
								if (lineColor == null) {
									lineColor = new Color(Display
											.getCurrent(), UIUtils
											.fromHex(sdp.getColor()));
									lineColors.put(sdp.getColor(), lineColor);
								}
								cell.setBackground(lineColor);
								cell.setText(sdp.getColor() == null ? ""
										: sdp.getColor());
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

				// The delete shortcut on the table calls the same deletion as the delete button.
				deleteDataPointButton.setKeyListener(new KeyListener(
						tableViewer, true, KeyListener.STANDARD_DELETE) {

					@Override
					public void keyPressed() {
						deleteDataPoints();
					}
				});

				// Must run before the widgets below are created, since the range combo, the
				// hide-title checkbox, the units table and the theme combo take their first state
				// from the fields it fills.
				readConfig();
				tableViewer.setInput(dataPoints);

				// Drag & Drop
				Transfer[] types = new Transfer[] { TextTransfer
						.getInstance() };
				// Dropped data is read as text holding node ids separated by semicolons;
				// validateDrop and performDrop accept everything, and the real work is done in
				// drop.
				tableViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, types,
						new ViewerDropAdapter(tableViewer) {

							@Override
							public void drop(DropTargetEvent event) {
								super.drop(event);
								FoxNode[] nodes = null;
								if (event.data instanceof String) {
									String ids = (String) event.data;
									String[] idsSplitted = ids.split(";");
									nodes = new FoxNode[idsSplitted.length];

									int index = 0;
									for (String id : idsSplitted) {
										// Ids the service does not know give null entries, which
										// the loop below skips.
										nodes[index] = foxService
												.getFoxNodeById(id);
										index++;
									}
								}

								if (nodes != null) {

									boolean treeRefresh = false;

									for (FoxNode node : nodes) {
										// A node is added only if this login's core in
										// configFromDB has an object with the node's id and that
										// object has a first event description; that event
										// supplies eid, key, type, unit and direction.
										StructCore core = configFromDB != null ? configFromDB
												.getCore(myCoreId) : null;
										if (core != null && node != null) {
											StructObj obj = core.getObj(node
													.getId());
											if (obj != null) {
												EventDesc ed = obj.getFirstEventDesc();
												if (ed != null) {
													dataPoints.add(new SelectedDataPoint(
																	obj.getId(),
																	obj.getName(),
																	obj.getType(),
																	ed.getEid(),
																	ed.getKey(),
																	ed.getType(),
																	ed.getUnit(),
																	ed.isDirOut(),
																	ChartUtils.getAutoLineColor(dataPoints)));
													treeRefresh = true;

													// Run after every added point so that a unit
													// appearing for the first time gets a row in the
													// units table.
													checkUnits();

												}
											}
										}
									}

									// The table is reloaded and the editor marked dirty only once,
									// and only if at least one node was added.
									if (treeRefresh) {
										tableViewer.setInput(dataPoints);
										setDirty(true);
									}

								}
							}

							@Override
							public boolean validateDrop(Object target,
									int operation, TransferData transferType) {
								return true;
							}

							@Override
							public boolean performDrop(Object data) {
								return true;
							}

						});

				UIUtils.createMenu(tableViewer, getRenameAction(),
						getJumpAction());

				tableViewer
						.addDoubleClickListener(new IDoubleClickListener() {

							@Override
							public void doubleClick(DoubleClickEvent event) {
								// A double-click reveals the point's node in the tree, the same as
								// the jump menu action.
								jump();
							}
						});

				// F2 on the table opens the rename dialog, like the rename menu action.
				new KeyListener(tableViewer, true, SWT.F2) {

					@Override
					public void keyPressed() {
						rename();
					}
				};

			}

			Composite options = new Composite(sashForm, SWT.BORDER);
			options.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			options.setLayout(new GridLayout(4, false));

			Label dbLoggerLabel = new Label(options, SWT.NONE);
			dbLoggerLabel.setText(Loc.get("select_dblogger") + " : ");
			dbLoggerLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER,
					false, false));

			selectDBLoggerText = new Text(options, SWT.BORDER);
			selectDBLoggerText.setEnabled(false);
			selectDBLoggerText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false));
			// Needs selectDBLoggerText to exist, so it runs right after the text field is created.
			setDBLoggerText();

			deleteDBLoggerButton = new ImageButton(options, "Delete",
					Loc.get("delete"));
			deleteDBLoggerButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					deleteDBLogger();
					super.mouseDown(e);
				}
			});

			addDBLoggerButton = new ImageButton(options, "SelectDBLogger",
					Loc.get("select_dblogger"));
			addDBLoggerButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					addDBLogger();
					super.mouseDown(e);
				}
			});

			// Logger gesetzt oder nicht?
			if (dbLoggerId != null && !dbLoggerId.equals("")) {
				deleteDBLoggerButton.setEnabled(true);
				addDBLoggerButton.setEnabled(false);
			} else {
				deleteDBLoggerButton.setEnabled(false);
				addDBLoggerButton.setEnabled(true);
			}

			deleteDBLoggerButton.setKeyListener(new KeyListener(
					selectDBLoggerText, true, KeyListener.STANDARD_DELETE) {

				@Override
				public void keyPressed() {
					deleteDBLogger();
				}
			});
			addDBLoggerButton.setKeyListener(new KeyListener(selectDBLoggerText,
					true, KeyListener.STANDARD_ADD) {

				@Override
				public void keyPressed() {
					addDBLogger();
				}
			});

			Label drLabel = new Label(options, SWT.NONE);
			drLabel.setText(Loc.get("default_range") + " : ");
			drLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false,
					false));
			final Combo drCombo = new Combo(options, SWT.READ_ONLY);

			drCombo.setItems(new String[] { Loc.get("one_hour"),
					Loc.get("one_day"), Loc.get("one_week"),
					Loc.get("one_month"), Loc.get("three_months"),
					Loc.get("one_year"), Loc.get("three_years") });

			// The stored key is turned back into a combo index; a null defaultTime selects index
			// 0.
			drCombo.select(getIndexOfName(defaultTime));

			drCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Converts the chosen index to its key, so the combo items must stay in the
					// same order as getIndexTimeMap.
					defaultTime = getIndexTimeMap().get(
							drCombo.getSelectionIndex());
					ChartsLineEditorPart.this.dirty.setDirty(true);
					super.widgetSelected(e);
				}
			});

			drCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,
					3, 1));

			final Button useRawButton = new Button(options, SWT.CHECK);
			useRawButton.setText(Loc.get("use_raw_values_slower"));
			// A negative maxPoints means raw values, so the checkbox starts checked and the
			// spinner starts at 0 and disabled.
			if (maxPoints < 0) {
				useRawButton.setSelection(true);
			}
			useRawButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false, 4, 1));

			Label maxPointsLabel = new Label(options, SWT.NONE);
			maxPointsLabel.setText("MaximumPoints : ");
			maxPointsLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER,
					false, false));

			final Spinner maxPointsSpinner = new Spinner(options, SWT.BORDER);
			maxPointsSpinner.setMinimum(0);
			maxPointsSpinner.setMaximum(100000);
			if (maxPoints < 0) {
				maxPointsSpinner.setSelection(0);
				maxPointsSpinner.setEnabled(false);
			} else {
				maxPointsSpinner.setSelection(maxPoints);
				maxPointsSpinner.setEnabled(true);
			}
			// The listener is added after the spinner's first setSelection, so filling in the
			// loaded value does not mark the editor dirty.
			maxPointsSpinner.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					maxPoints = maxPointsSpinner.getSelection();
					ChartsLineEditorPart.this.setDirty(true);
				}
			});

			maxPointsSpinner.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING,
					true, false, 3, 1));

			useRawButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (useRawButton.getSelection()) {
						// -1 marks raw mode; unchecking restores the spinner's current value, so
						// the number shown before checking comes back.
						maxPoints = -1;
						maxPointsSpinner.setEnabled(false);
					} else {
						maxPoints = maxPointsSpinner.getSelection();
						maxPointsSpinner.setEnabled(true);
					}
					ChartsLineEditorPart.this.setDirty(true);
					super.widgetSelected(e);
				}
			});

			final Button hideTitleButton = new Button(options, SWT.CHECK);
			hideTitleButton.setText(Loc.get("hide_title"));
			hideTitleButton.setSelection(hideTitle);
			hideTitleButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					hideTitle = hideTitleButton.getSelection();
					ChartsLineEditorPart.this.setDirty(true);
					super.widgetSelected(e);
				}
			});
			hideTitleButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER,
					true, false, 4, 1));

			Composite unitsHeaderComposite = new Composite(options, SWT.NONE);
			GridLayout uhgl = new GridLayout(2, false);
			uhgl.marginWidth = 0;
			uhgl.marginHeight = 0;
			unitsHeaderComposite.setLayout(uhgl);
			unitsHeaderComposite.setLayoutData(new GridData(SWT.FILL,
					SWT.BEGINNING, true, false, 4, 1));

			Label unitsLabel = new Label(unitsHeaderComposite, SWT.NONE);
			unitsLabel.setText(Loc.get("units") + " : ");
			unitsLabel
					.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

			final ImageButton editButton = new ImageButton(
					unitsHeaderComposite, "Edit", Loc.get("edit"));
			editButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					edit();
					super.mouseDown(e);
				}
			});
			// Enabled only while a Unit row is selected in the units table.
			editButton.setEnabled(false);

			// Units
			{
				// Single selection here, since edit only opens a dialog for the first selected
				// unit.
				unitsTableViewer = new TableViewer(options, SWT.FULL_SELECTION
						| SWT.BORDER);
				unitsTableViewer.getTable().setLinesVisible(true);
				unitsTableViewer.getTable().setHeaderVisible(true);
				unitsTableViewer
						.getTable()
						.setLayoutData(
								new GridData(SWT.FILL, GridData.FILL, true,
										true, 4, 1));

				unitsTableViewer
						.addSelectionChangedListener(new ISelectionChangedListener() {

							@Override
							public void selectionChanged(
									SelectionChangedEvent event) {

								IStructuredSelection sel = unitsTableViewer
										.getStructuredSelection();
								if (sel != null
										&& sel.getFirstElement() != null) {
									if (sel.getFirstElement() instanceof Unit) {
										editButton.setEnabled(true);
									} else {
										editButton.setEnabled(false);
									}
								} else {
									editButton.setEnabled(false);
								}

							}
						});

				TableViewerColumn unitNameColumn = new TableViewerColumn(
						unitsTableViewer, SWT.NONE);
				unitNameColumn.getColumn().setText(Loc.get("name"));
				unitNameColumn.getColumn().setWidth(100);
				TableViewerColumn unitUnitColumn = new TableViewerColumn(
						unitsTableViewer, SWT.NONE);
				unitUnitColumn.getColumn().setText(Loc.get("unit"));
				unitUnitColumn.getColumn().setWidth(50);
				TableViewerColumn minColumn = new TableViewerColumn(
						unitsTableViewer, SWT.NONE);
				minColumn.getColumn().setText(Loc.get("minimum"));
				minColumn.getColumn().setWidth(80);
				TableViewerColumn maxColumn = new TableViewerColumn(
						unitsTableViewer, SWT.NONE);
				maxColumn.getColumn().setText(Loc.get("maximum"));
				maxColumn.getColumn().setWidth(80);

				unitsTableViewer
						.setContentProvider(new IStructuredContentProvider() {

							@Override
							public Object[] getElements(Object inputElement) {
								// Assumes the input is the units LinkedList passed to setInput.
								return ((LinkedList<Unit>) inputElement)
										.toArray();
							}
						});
				unitsTableViewer.setLabelProvider(new CellLabelProvider() {

					@Override
					public void update(ViewerCell cell) {
						if (cell.getElement() instanceof Unit) {
							Unit unit = (Unit) cell.getElement();

							// The background is set before the per-column text so every column of
							// an out-of-range row turns red.
							boolean outOfRange = isUnitOutOfRange(unit);
							if (outOfRange) {
								cell.setBackground(ColorConstants.red);
							} else {
								cell.setBackground(ColorConstants.white);
							}

							if (cell.getColumnIndex() == 0) {
								if (unit.getName().equals("")) {
									cell.setText(Loc.get("no_unit"));
									cell.setForeground(ColorConstants.gray);
								} else {
									cell.setText(unit.getName());
									cell.setForeground(ColorConstants.black);
								}
							} else if (cell.getColumnIndex() == 1) {
								cell.setText(unit.getUnit());
							} else if (cell.getColumnIndex() == 2) {
								// The MIN_VALUE and MAX_VALUE sentinels written by checkUnits are
								// shown as localized "no minimum" and "no maximum" text in light
								// gray instead of numbers.
								if (unit.getMin() == Integer.MIN_VALUE) {
									cell.setText(Loc.get("no_minimum"));
									cell.setForeground(ColorConstants.lightGray);
								} else {
									cell.setText("" + unit.getMin());
									cell.setForeground(ColorConstants.black);
								}
							} else {
								if (unit.getMax() == Integer.MAX_VALUE) {
									cell.setText(Loc.get("no_maximum"));
									cell.setForeground(ColorConstants.lightGray);
								} else {
									cell.setText("" + unit.getMax());
									cell.setForeground(ColorConstants.black);
								}
							}
						}
					}
				});

				// units already holds what readConfig parsed, because readConfig ran while the
				// data-point pane was built.
				unitsTableViewer.setInput(units);

			}

			Composite scComposite = new Composite(options, SWT.NONE);
			GridLayout scgl = new GridLayout(2, false);
			scgl.marginWidth = 0;
			scgl.marginHeight = 0;
			scComposite.setLayout(scgl);
			scComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true,
					false, 4, 1));

			Label themeLabel = new Label(scComposite, SWT.NONE);
			themeLabel.setText(Loc.get("theme") + " : ");
			themeLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false,
					false));

			final Combo themeCombo = new Combo(scComposite, SWT.BORDER | SWT.READ_ONLY);
			themeCombo.add(Loc.get("theme_standard"));
			themeCombo.add(Loc.get("theme_dark"));
			themeCombo.add(Loc.get("theme_gray"));
			themeCombo.select(theme);
			themeCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					theme = themeCombo.getSelectionIndex();
					ChartsLineEditorPart.this.setDirty(true);
					super.widgetSelected(e);
				}
			});
			themeCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

			// Gives the data-point pane three fifths of the width and the options pane two fifths.
			sashForm.setWeights(new int[] { 3, 2 });

		}
	}

	/**
	 * With fewer than five units none is out of range; otherwise only the first four entries in
	 * the list (compared with equals) are in range. For example, with six units the fifth and
	 * sixth rows are painted red.
	 */
	private boolean isUnitOutOfRange(Unit unit) {
		if (units != null) {
			if (units.size() < 5)
				return false;
			else {
				for (int i = 0; i < 4; i++) {
					if (unit.equals(units.get(i))) {
						return false;
					}

				}
				return true;
			}
		}
		return true;
	}

	/**
	 * Up stays enabled only if every selected row has an index of at least 1, and down only if
	 * every selected row is at most size - 2. For example, with three rows and rows 1 and 2
	 * selected, up is enabled and down is not, because 2 > 1.
	 */
	private void checkButtonsEnabled() {
		IStructuredSelection sel = tableViewer
				.getStructuredSelection();
		if (sel.getFirstElement() != null) {

			// up
			{
				boolean enabled = true;
				for (Object o : sel.toArray()) {
					int index = dataPoints.indexOf(o);
					if (index < 1) {
						enabled = false;
						break;
					}
				}
				upDataPointButton.setEnabled(enabled);
			}

			// down
			{
				boolean enabled = true;
				for (Object o : sel.toArray()) {
					int index = dataPoints.indexOf(o);
					if (index > dataPoints.size() - 2) {
						enabled = false;
						break;
					}
				}
				downDataPointButton.setEnabled(enabled);
			}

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
	 * Moves every selected point up one place as a block, and only if the topmost selected point
	 * is not already first.
	 */
	private void upDataPoints() {
		IStructuredSelection sel = tableViewer
				.getStructuredSelection();
		if (sel.getFirstElement() != null) {
			// Insertion sort by current list position, ascending, so the selection is in table
			// order whatever order the viewer returned it in.
			List<SelectedDataPoint> selDataPoints = new LinkedList<SelectedDataPoint>();
			for (Object o : sel.toArray()) {
				if (o instanceof SelectedDataPoint) {
					SelectedDataPoint sdp = (SelectedDataPoint) o;
					if (selDataPoints.size() != 0) {
						int index = 0;
						for (SelectedDataPoint sdpOrdered : selDataPoints) {
							if (dataPoints.indexOf(sdp) < dataPoints
									.indexOf(sdpOrdered)) {
								break;
							}
							index++;
						}
						selDataPoints.add(index, sdp);
					} else {
						selDataPoints.add(sdp);
					}
				}
			}

			if (selDataPoints.size() > 0) {
				int index = dataPoints.indexOf(selDataPoints.get(0));
				if (index > 0) {
					// Moving in ascending order keeps the block's internal order. For example,
					// [A,B,C,D] with B and C selected gives [B,A,C,D] and then [B,C,A,D]; moving C
					// first would give [A,C,B,D] and then [A,B,C,D], undoing the move.
					for (SelectedDataPoint sdp : selDataPoints) {
						int ind = dataPoints.indexOf(sdp);
						dataPoints.remove(sdp);
						dataPoints.add(ind - 1, sdp);
					}
					tableViewer.setInput(dataPoints);
					checkButtonsEnabled();
					setDirty(true);
				}
			}
		}
	}

	/**
	 * Mirror of upDataPoints: the whole selection moves down one place, and only if the
	 * bottom-most selected point is not already last.
	 */
	private void downDataPoints() {
		IStructuredSelection sel = tableViewer
				.getStructuredSelection();
		if (sel.getFirstElement() != null) {
			List<SelectedDataPoint> selDataPoints = new LinkedList<SelectedDataPoint>();
			for (Object o : sel.toArray()) {
				if (o instanceof SelectedDataPoint) {
					SelectedDataPoint sdp = (SelectedDataPoint) o;
					if (selDataPoints.size() != 0) {
						int index = 0;
						// Breaking on a greater index sorts the selection by descending position,
						// so the first element is the bottom-most point.
						for (SelectedDataPoint sdpOrdered : selDataPoints) {
							if (dataPoints.indexOf(sdp) > dataPoints
									.indexOf(sdpOrdered)) {
								break;
							}
							index++;
						}
						selDataPoints.add(index, sdp);
					} else {
						selDataPoints.add(sdp);
					}
				}
			}

			if (selDataPoints.size() > 0) {
				int index = dataPoints.indexOf(selDataPoints.get(0));
				if (index < dataPoints.size() - 1) {
					// Moving bottom-first keeps the block's order. For example, [A,B,C,D] with A
					// and B selected moves B to get [A,C,B,D] and then A to get [C,A,B,D].
					for (SelectedDataPoint sdp : selDataPoints) {
						int ind = dataPoints.indexOf(sdp);
						dataPoints.remove(sdp);
						dataPoints.add(ind + 1, sdp);
					}
					tableViewer.setInput(dataPoints);
					checkButtonsEnabled();
					setDirty(true);
				}
			}
		}
	}

	/**
	 * Lets the dialog replace the selection of points, matching points by event id: existing
	 * points that are no longer selected are removed, points still selected keep their object with
	 * its name and color, and new points get an automatic color and are appended. A null selection
	 * from the dialog removes every point.
	 */
	private void addDataPoints() {
		if (tableViewer != null) {
			logger.info("addDataPoints...");
			AddDataPointsDialog dpd = new AddDataPointsDialog(
					tableViewer.getTable().getShell(), dataPoints,
					configFromDB, foxService);
			if (dpd.open() == Window.OK) {
				// Snapshot taken before any removal, so existing points can still be found by eid
				// for reuse after the deletions below.
				List<SelectedDataPoint> oldDataPoints = null;
				if (dataPoints != null) {
					oldDataPoints = new LinkedList<SelectedDataPoint>();
					for (SelectedDataPoint sdp : dataPoints) {
						oldDataPoints.add(sdp);
					}
				}
				if (dpd.getSelectedDataPoints() != null) {

					if (dataPoints != null && dataPoints.size() > 0) {
						List<SelectedDataPoint> deleteDataPoints = new LinkedList<SelectedDataPoint>();
						for (SelectedDataPoint sdp : dataPoints) {
							boolean isSelected = false;
							for (SelectedDataPoint dp : dpd
									.getSelectedDataPoints()) {
								if (sdp.getEid() == dp.getEid()) {
									isSelected = true;
									break;
								}
							}

							if (!isSelected) {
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
							// A point still selected was not removed above, so this check keeps it
							// from being added twice.
							if (!dataPoints.contains(alreadyExistDP)) {
								dataPoints.add(alreadyExistDP);
							}
						} else {
							// The color is chosen against the current list before this point is
							// added, so each new point can get a different automatic color.
							dp.setColor(ChartUtils.getAutoLineColor(dataPoints));
							dataPoints.add(dp);
						}

					}

					// Called once after the whole merge, so unit rows are dropped or added for the
					// final set of points.
					checkUnits();

					tableViewer.setInput(dataPoints);
					dirty.setDirty(true);

				} else {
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

	private void editDataPoints() {
		if (tableViewer != null) {
			IStructuredSelection sel = (IStructuredSelection) tableViewer
					.getSelection();
			if (sel.getFirstElement() != null
					&& (sel.getFirstElement() instanceof SelectedDataPoint)) {

				SelectedDataPoint selDataPoint = (SelectedDataPoint) sel
						.getFirstElement();

				// The dialog needs the object that owns the point's event in configFromDB; without
				// configFromDB, or if the eid is unknown there, nothing opens.
				StructObj dataPoint = null;
				if (configFromDB != null) {
					int eid = selDataPoint.getEid();
					EventDesc ed = configFromDB.getEventDesc(eid);
					if (ed != null) {
						dataPoint = configFromDB
								.getParentByEventDesc(ed);
					}

				}

				if (dataPoint != null) {

					if (selDataPoint != null) {
						EditDataPointsDialog dialog = new EditDataPointsDialog(
								tableViewer.getTable().getShell(),
								selDataPoint, dataPoint, dataPoints);
						if (dialog.open() == Window.OK) {
							selDataPoint.setName(dialog.getDisplayName());
							selDataPoint.setColor(dialog.getLineColor());
							// The event is replaced only when the dialog returns one; name and
							// color are always taken from the dialog.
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
	}

	private void deleteDataPoints() {
		if (tableViewer != null) {
			IStructuredSelection sel = (IStructuredSelection) tableViewer
					.getSelection();
			// Only SelectedDataPoint items are collected; if none are, the list is left alone and
			// the editor stays clean.
			if (sel.toArray() != null && sel.toArray().length > 0) {
				List<SelectedDataPoint> deleteDataPoints = new LinkedList<SelectedDataPoint>();
				for (Object o : sel.toArray()) {
					if (o instanceof SelectedDataPoint) {
						SelectedDataPoint sdp = (SelectedDataPoint) o;
						deleteDataPoints.add(sdp);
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
	 * Opens the unit dialog for the first selected unit and, on OK, writes its min and max back
	 * into that same Unit object, which then reaches the JSON on save.
	 */
	private void edit() {
		IStructuredSelection sel = unitsTableViewer
				.getStructuredSelection();
		if (sel != null && sel.getFirstElement() != null) {
			Object o = sel.getFirstElement();
			if (o instanceof Unit) {
				Unit unit = (Unit) o;
				EditUnitDialog dialog = new EditUnitDialog(unitsTableViewer
						.getTable().getShell(), unit);
				if (dialog.open() == Window.OK) {
					unit.setMin(dialog.getMin());
					unit.setMax(dialog.getMax());
					setDirty(true);
					unitsTableViewer.refresh();
				}

			}
		}
	}

	/**
	 * Clearing the logger is sent to the service at once as an empty "dblogger" property, followed
	 * by a "readconf" command; the editor is not marked dirty for it.
	 */
	private void deleteDBLogger() {
		dbLoggerId = null;
		addDBLoggerButton.setEnabled(true);
		deleteDBLoggerButton.setEnabled(false);
		setDBLoggerText();
		foxService.sendUpdateProperty("dblogger",
				dbLoggerId != null ? dbLoggerId : "", getPartNode().getId());
		foxService.sendCmd(getPartNode().getId(), "readconf");
	}

	/**
	 * On OK the chosen id is sent as the "dblogger" property together with a "readconf" command,
	 * without waiting for save; cancelling changes nothing. The dialog is given "fox.db" and the
	 * current id.
	 */
	private void addDBLogger() {
		SelectObjectDlg dlg = new SelectObjectDlg(null, foxService, true,
				"fox.db", dbLoggerId, Loc.get("select_dblogger"));
		if (dlg.open() == Window.OK) {
			dbLoggerId = dlg.getSelectedId();
			addDBLoggerButton.setEnabled(false);
			deleteDBLoggerButton.setEnabled(true);
			setDBLoggerText();

			foxService.sendUpdateProperty("dblogger",
					dbLoggerId != null ? dbLoggerId : "", getPartNode().getId());
			foxService.sendCmd(getPartNode().getId(), "readconf");
		}
	}

	/**
	 * Shows the node's name when the service knows the id, the raw id otherwise, and an empty
	 * field when no logger is set.
	 */
	private void setDBLoggerText() {
		if (dbLoggerId != null) {
			FoxNode node = foxService.getFoxNodeById(dbLoggerId);
			if (node != null) {
				selectDBLoggerText.setText(node.getName());
			} else {
				selectDBLoggerText.setText(dbLoggerId);
			}
		} else {
			selectDBLoggerText.setText("");
		}
	}

	/**
	 * Keeps units in step with dataPoints. It collects the distinct unit strings in first-seen
	 * order, removes units no point uses, and adds a row with no limits for each new string;
	 * existing rows keep their min and max. For example, points with units "kW", "", "kW" and old
	 * rows for "kW" and "V" leave "kW" untouched, remove "V" and add a row for "".
	 */
	private void checkUnits() {
		if (dataPoints != null) {
			List<String> dpUnits = new LinkedList<String>();
			for (SelectedDataPoint sdp : dataPoints) {
				boolean has = false;
				for (String s : dpUnits) {
					if (s.equals(sdp.getUnit())) {
						has = true;
						break;
					}
				}
				if (!has) {
					dpUnits.add(sdp.getUnit());
				}
			}

			List<Unit> delUnits = new LinkedList<Unit>();
			for (Unit u : units) {
				boolean has = false;
				for (String unit : dpUnits) {
					if (u.getUnit().equals(unit)) {
						has = true;
						break;
					}
				}
				if (!has) {
					delUnits.add(u);
				}
			}
			if (delUnits.size() > 0) {
				for (Unit u : delUnits) {
					units.remove(u);
				}
			}

			for (String unitStr : dpUnits) {
				boolean has = false;
				for (Unit u : units) {
					if (u.getUnit().equals(unitStr)) {
						has = true;
						break;
					}
				}
				if (!has) {
					Unit u = new Unit();
					u.setUnit(unitStr);
					// The empty unit string gets an empty name, which the units table shows as "no
					// unit"; other names come from the shared unit lookup.
					u.setName(unitStr.equals("") ? "" : Common.getInstance()
							.getUnit(unitStr).text);
					u.setMin(Integer.MIN_VALUE);
					u.setMax(Integer.MAX_VALUE);
					units.add(u);
				}
			}
			// Reloads the units table, which must already exist; every caller runs after
			// createControls has built it.
			unitsTableViewer.setInput(units);
		}
	}

	/**
	 * Removes the given points by reference, reloading the table after each removal, and then
	 * prunes or adds unit rows once.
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

	private Action getRenameAction() {
		Action renameAction = new MyAction() {
			// Shown only when the first selected row is a data point whose node the service still
			// knows, which is the same check rename makes before opening its dialog.
			@Override
			public boolean isVisible() {
				IStructuredSelection thisSelection = (IStructuredSelection) ChartsLineEditorPart.this.tableViewer
						.getSelection();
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
				// MyAction's own run is called before the rename dialog opens.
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
				// Same visibility rule as the rename action: the first selected point must resolve
				// to a known node.
				IStructuredSelection thisSelection = (IStructuredSelection) ChartsLineEditorPart.this.tableViewer
						.getSelection();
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
		jumpAction
				.setImageDescriptor(ImageCreator.createIconDesc("Jump.png"));

		return jumpAction;
	}

	/**
	 * Renames the node itself through the service; the data point's own display name, which the
	 * table shows, is not changed here.
	 */
	private void rename() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer
				.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if ((sel instanceof SelectedDataPoint)) {
				SelectedDataPoint sdp = (SelectedDataPoint) sel;
				FoxNode node = foxService.getFoxNodeById(sdp.getId());
				if (node != null) {
					RenameDlg dlg = new RenameDlg(tableViewer.getTable()
							.getShell(), node);
					if (dlg.open() == Window.OK) {
						foxService.sendRenameNode(node.getId(), dlg.getName(),
								dlg.getDesc());
					}
				}
			}
		}
	}

	/**
	 * Uses only the first selected point, even when several rows are selected.
	 */
	private void jump() {
		IStructuredSelection thisSelection = (IStructuredSelection) tableViewer
				.getSelection();
		if (thisSelection != null) {
			Object sel = thisSelection.getFirstElement();
			if ((sel instanceof SelectedDataPoint)) {
				foxService.revealFoxNodeInTree(((SelectedDataPoint) sel)
						.getId());
			}
		}
	}

	/**
	 * Index-to-key table for the default range; the indexes must follow the order of the range
	 * combo items, from one hour at 0 to three years at 6. A new map is built on every call.
	 */
	private Map<Integer, String> getIndexTimeMap() {
		Map<Integer, String> indexTime = new HashMap<Integer, String>();
		indexTime.put(0, "thishour");
		indexTime.put(1, "today");
		indexTime.put(2, "thisweek");
		indexTime.put(3, "thismonth");
		indexTime.put(4, "threemonths");
		indexTime.put(5, "thisyear");
		indexTime.put(6, "threeyears");
		return indexTime;
	}

	/**
	 * Reverse lookup of getIndexTimeMap by scanning its entries; for example "thisweek" gives 2,
	 * and a null name gives 0.
	 */
	private Integer getIndexOfName(String name) {
		if (name == null)
			return 0;
		Map<Integer, String> indexTime = getIndexTimeMap();
		for (Integer index : indexTime.keySet()) {
			if (indexTime.get(index).equals(name)) {
				return index;
			}
		}
		return null;
	}

	@Inject
	@Optional
	private void getNotifiedDescsVals(
			@UIEventTopic("updateVals") String data) {
		// Event data has the form "nodeId;field"; only an event with exactly two parts, naming
		// this node and the field "config", re-reads the event structure.
		if (data != null) {
			String[] splited = data.split(";");
			if (splited != null && splited.length == 2
					&& splited[0].equals(getPartNode().getId())
					&& splited[1].equals("config")) {
				if (getPartNode().getOutputValues().get("config") != null) {
					readEventConfigStructFromJson((String) getPartNode()
							.getOutputValues().get("config"));

					// The path and core columns are taken from configFromDB during the label
					// update, so the table is refreshed to show the new structure.
					tableViewer.refresh();
				}
			}
		}
	}

	private void readEventConfigStructFromJson(String config) {
		// Replaces the whole structure on each call, so nothing from an earlier config is kept.
		configFromDB = new EventConfigStruct(config);
	}

	@Override
	public void dispose() {
		// Releases every color created by the line-color column and empties the cache so no
		// disposed color is used again.
		for (Color c : lineColors.values()) {
			c.dispose();
		}
		lineColors.clear();
	}

	@Override
	public void setFocus() {
		// On Windows each focus adds a listener that removes itself and stops the browser when the
		// part is deactivated, and the browser is restarted now; on other platforms nothing
		// happens.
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
					ChartsLineEditorPart.this.stopBrowser();
				}

				@Override
				public void partBroughtToTop(MPart part) {
				}

				@Override
				public void partActivated(MPart part) {
				}
			};
			partService.addPartListener(partListener);

			this.restartBrowser();
		}
	}

	@Persist
	public void save(MDirtyable dirty) {
		// The JSON config and the "maxpoints" property are sent separately, and the dirty flag is
		// cleared after both calls.
		saveConfig();
		foxService.sendUpdateProperty("maxpoints", maxPoints + "",
				getPartNode().getId());
		dirty.setDirty(false);
	}

	/**
	 * Writes points, units, defaultTime, hideTitle and theme as one JSON object and sends it as
	 * the "config" property, for example
	 * {"dataPoints":[{"id":...,"eid":3,...}],"units":[{"unit":"kW","min":0,"max":100}],"defaultTime":"today","hideTitle":false,"theme":0}.
	 * Unit names are not written because readConfig derives them again. On an IOException the
	 * trace is printed and nothing is sent.
	 */
	private void saveConfig() {
		JsonFactory jFactory = new JsonFactory();
		JsonGenerator jg;
		try {
			StringWriter sw = new StringWriter();
			jg = jFactory.createGenerator(sw);

			jg.writeStartObject();

			jg.writeFieldName("dataPoints");
			jg.writeStartArray();
			for (SelectedDataPoint sdp : dataPoints) {
				jg.writeStartObject();
				jg.writeStringField("id", sdp.getId());
				jg.writeStringField("name", sdp.getName());
				jg.writeStringField("type", sdp.getType());
				jg.writeNumberField("eid", sdp.getEid());
				jg.writeStringField("key", sdp.getKey());
				jg.writeNumberField("etype", sdp.getEtype());
				jg.writeStringField("unit", sdp.getUnit());
				jg.writeBooleanField("out", sdp.isOut());
				jg.writeStringField("color", sdp.getColor());
				jg.writeEndObject();
			}
			jg.writeEndArray();

			jg.writeFieldName("units");
			jg.writeStartArray();
			for (Unit u : units) {
				jg.writeStartObject();
				// "unit" must come first in each entry, because readConfig adds the Unit to the
				// list only when it reads that key.
				jg.writeStringField("unit", u.getUnit());
				jg.writeNumberField("min", u.getMin());
				jg.writeNumberField("max", u.getMax());
				jg.writeEndObject();
			}
			jg.writeEndArray();

			jg.writeStringField("defaultTime", defaultTime);

			jg.writeBooleanField("hideTitle", hideTitle);

			jg.writeNumberField("theme", theme);

			jg.writeEndObject();

			jg.close();

			foxService.sendUpdateProperty("config", sw.toString(),
					getPartNode().getId());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends "readconf" to the node, then parses the "config" property and appends to dataPoints
	 * and units; it is called once, from createControls, while both lists are still empty.
	 */
	private void readConfig() {
		foxService.sendCmd(getPartNode().getId(), "readconf");

		String jsonText = (String) getPartNode().getPropertyValues()
				.get("config");
		if (jsonText != null && !jsonText.equals("")) {
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(jsonText);

				// read first {
				jp.nextToken();

				while (jp.nextToken() != JsonToken.END_OBJECT) {

					if (jp.getCurrentName().equals("dataPoints")) {

						// read [
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_ARRAY) {

							String id = null;
							String name = null;
							String type = null;
							// Fields missing from a saved point keep these defaults: null strings,
							// eid and etype -1, and out false; unknown field names are skipped.
							int eid = -1;
							String key = null;
							int etype = -1;
							String unit = null;
							boolean out = false;
							String color = null;

							while (jp.nextToken() != JsonToken.END_OBJECT) {

								String currentName = jp.getCurrentName();
								// Moves from the field name to its value before reading it.
								jp.nextToken();

								if (currentName.equals("id")) {
									id = jp.getValueAsString();
								} else if (currentName.equals("name")) {
									name = jp.getValueAsString();
								} else if (currentName.equals("type")) {
									type = jp.getValueAsString();
								} else if (currentName.equals("eid")) {
									eid = jp.getValueAsInt();
								} else if (currentName.equals("key")) {
									key = jp.getValueAsString();
								} else if (currentName.equals("etype")) {
									etype = jp.getValueAsInt();
								} else if (currentName.equals("unit")) {
									unit = jp.getValueAsString();
								} else if (currentName.equals("out")) {
									out = jp.getValueAsBoolean();
								} else if (currentName.equals("color")) {
									color = jp.getValueAsString();
								}

							}

							SelectedDataPoint sdp = new SelectedDataPoint(id,
									name, type, eid, key, etype, unit, out,
									color);
							dataPoints.add(sdp);

						}

					} else if (jp.getCurrentName().equals("units")) {

						// read [
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_ARRAY) {

							Unit u = new Unit();

							while (jp.nextToken() != JsonToken.END_OBJECT) {

								String currentName = jp.getCurrentName();
								jp.nextToken();

								if (currentName.equals("unit")) {
									u.setUnit(jp.getValueAsString());
									// The display name is looked up from the unit string, with an
									// empty name for the empty unit, as in checkUnits.
									u.setName(u.getUnit().equals("") ? ""
											: Common.getInstance().getUnit(
													u.getUnit()).text);
									// The Unit is added when its "unit" key is read, and min and
									// max read after it still reach the same object; an entry with
									// no "unit" key is never added.
									units.add(u);
								} else if (currentName.equals("min")) {
									u.setMin(jp.getValueAsInt());
								} else if (currentName.equals("max")) {
									u.setMax(jp.getValueAsInt());
								}

							}
						}
					} else if (jp.getCurrentName().equals("defaultTime")) {
						// Scalar fields take one nextToken from the field name to the value before
						// reading.
						jp.nextToken();
						defaultTime = jp.getValueAsString();
					} else if (jp.getCurrentName().equals("hideTitle")) {
						jp.nextToken();
						hideTitle = jp.getValueAsBoolean();
					} else if (jp.getCurrentName().equals("theme")) {
						jp.nextToken();
						theme = jp.getValueAsInt();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
