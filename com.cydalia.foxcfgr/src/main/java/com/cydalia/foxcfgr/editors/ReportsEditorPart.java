/*
 * Edits a report definition stored on a server-side node. The structure tab shows report rows
 * (text, empty rows, charts, images, page breaks) in a table. Rows can be reordered, edited in
 * place, added through a dialog, or added by dropping chart nodes onto the table. The settings tab
 * holds the period, auto-report, save-on-server and email options. On construction the node's
 * "config", "email" and "sos" properties are read into reportConfig and fields, and the widgets
 * are then built from that state. Edits stay in memory and mark the part dirty until save writes
 * all three properties back; broker events feed the open row dialog and the PDF preview.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.RequestGetFile;
import com.cydalia.access.RequestListFiles;
import com.cydalia.foxcfgr.dialogs.SelectObjectDlg;
import com.cydalia.foxcfgr.editors.reports.AddReportRowDialog;
import com.cydalia.foxcfgr.editors.reports.CreateReportDlg;
import com.cydalia.foxcfgr.editors.reports.ReportChart;
import com.cydalia.foxcfgr.editors.reports.ReportConfig;
import com.cydalia.foxcfgr.editors.reports.ReportEmptyRows;
import com.cydalia.foxcfgr.editors.reports.ReportEntry;
import com.cydalia.foxcfgr.editors.reports.ReportImage;
import com.cydalia.foxcfgr.editors.reports.ReportText;
import com.cydalia.foxcfgr.editors.reports.ReportUtils;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.ImageCreator;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.UIUtils;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Editor part for one report node; the node comes from getPartNode() and server calls go through
 * foxService, both inherited from AbstractEditor.
 */
public class ReportsEditorPart extends AbstractEditor  {

	/**
	 * Injected event broker, handed to each AddReportRowDialog so the dialog can work with broker
	 * events.
	 */
	@Inject protected IEventBroker broker;
	/**
	 * In-memory report model. Its entry list is what the table displays, and it is mutated
	 * directly by the buttons, editing support and drop handler.
	 */
	private ReportConfig reportConfig;
	private TableViewer tableViewer;
	
	private ImageButton upButton;
	private ImageButton downButton;
	private ImageButton deleteButton;
	private ImageButton editButton;

	private Text selectEmailText;
	private ImageButton deleteEmailButton;
	private ImageButton addEmailButton;
	
	private Combo fontFamilyCombo;
	private Combo chartsFontSizeCombo;

	/**
	 * Non-null only while an add or edit dialog is open. The recv* event handlers forward file
	 * events only during that window.
	 */
	private AddReportRowDialog addReportRowDialog;
	/**
	 * Set when a preview is requested. getNotifiedDescsVals opens the PDF only while this is true,
	 * then clears it.
	 */
	private boolean createPreview=false;
	/**
	 * Id of the selected email node, or null when none is chosen. It is stored as the node's
	 * "email" property.
	 */
	private String email;
	/**
	 * Mirrors the "sos" node property. It is saved as "1" or "0".
	 */
	private boolean saveOnServer;
	/**
	 * Bold and normal cell fonts keyed by "name;height;style". Each label update reuses an
	 * existing Font rather than allocating a new one.
	 */
	private final Map<String, Font> cellFonts = new HashMap<String, Font>();
	/**
	 * Foreground colours for text rows keyed by RGB value. They are disposed together with the
	 * fonts when the table goes away.
	 */
	private final Map<RGB, Color> cellColors = new HashMap<RGB, Color>();
	
	/**
	 * Runs once after injection. The part is registered first because readConfig and readSettings
	 * read node properties, and the widgets below take their initial values from that state.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart mpart) {
		super.setMPart(mpart);
		readConfig();
		readSettings();

	    parent.setLayout(new GridLayout(1, false));
	    TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
	    tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
	    
	    TabItem structureItem = new TabItem(tabFolder, SWT.NONE);
		structureItem.setText(Loc.get("structure"));
		
		Composite structureContainer = new Composite(tabFolder, SWT.NONE);
		// Eight columns: the header label fills the free width and the buttons follow it. The
		// table and the settings composite below each span all eight.
		structureContainer.setLayout(new GridLayout(8, false));
	    structureItem.setControl(structureContainer);	
	    
		final Label headerLabel = new Label(structureContainer, SWT.NONE);
		headerLabel.setText(Loc.get("reports") + " :");
		headerLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
	    ImageButton previewButton = new ImageButton(structureContainer, "Preview", Loc.get("preview"));
		previewButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The flag is raised before sending so that a "pdfcreated" notification for this
				// node is not ignored by getNotifiedDescsVals.
				createPreview = true;
				foxService.sendCmd(getPartNode().getId(), "createpreview");
			}
	    });
		ButtonBorder.setButtonBorder(structureContainer);
		
		upButton = new ImageButton(structureContainer, "Up", Loc.get("up"));
		upButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Moves every selected row up by one, but only when the topmost selected row is
				// not already first. The block therefore keeps its shape.
				IStructuredSelection sel = tableViewer.getStructuredSelection();
				if (sel.getFirstElement() != null) {
					//Collect the selected entries in ascending order of their position in the report
					List<ReportEntry> selectedReportEntries = new LinkedList<ReportEntry>();
					for (Object object : sel.toArray()) {
						if (object instanceof ReportEntry) {
							ReportEntry re = (ReportEntry) object;
							// Insertion sort by list position: a new entry is inserted before the
							// first collected entry that sits lower in the report. Example:
							// selection order D(3), B(1) gives [B, D].
							if (selectedReportEntries.size() != 0) {
								int addIndex = 0;
								for (ReportEntry selRe : selectedReportEntries) {
									if (reportConfig.getReportEntries().indexOf(re) < reportConfig.getReportEntries().indexOf(selRe)) {
										break;
									}
									addIndex++;
								}
								selectedReportEntries.add(addIndex,re);
							}
							else {
								selectedReportEntries.add(re);
							}						
						}
					}
					if (selectedReportEntries.size() > 0) {
						// If the first row is selected, nothing moves, so the rows keep their
						// relative spacing.
						if (reportConfig.getReportEntries().indexOf(selectedReportEntries.get(0)) > 0) {
							// Processing top-down matters for adjacent rows. With A,B,C,D and B,C
							// selected, B moves to 0 (B,A,C,D), then C moves from 2 to 1
							// (B,C,A,D). Processing bottom-up would swap C and B back.
							for (ReportEntry re : selectedReportEntries) {
								int index = reportConfig.getReportEntries().indexOf(re);
								reportConfig.getReportEntries().remove(re);
								reportConfig.getReportEntries().add(index-1,re);
							}
							// Resetting the input rereads the whole entry list.
							// checkButtonsEnabled then re-evaluates the buttons for the rows' new
							// positions.
							tableViewer.setInput(reportConfig);
							checkButtonsEnabled();
							setDirty(true);							
						}						
					}

				}
			}
		});
		// The row buttons start disabled because nothing is selected yet. checkButtonsEnabled
		// turns them on.
		upButton.setEnabled(false);
		
		downButton = new ImageButton(structureContainer, "Down", Loc.get("down"));
		downButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Mirror of the up handler: rows move down by one, and only when the lowest
				// selected row is not already last.
				IStructuredSelection sel = tableViewer.getStructuredSelection();
				if (sel.getFirstElement() != null) {
					//Collect the selected entries in descending order of their position in the report
					List<ReportEntry> selectedReportEntries = new LinkedList<ReportEntry>();
					for (Object object : sel.toArray()) {
						if (object instanceof ReportEntry) {
							ReportEntry re = (ReportEntry) object;
							if (selectedReportEntries.size() != 0) {
								int addIndex = 0;
								for (ReportEntry selRe : selectedReportEntries) {
									// Sorts descending: a new entry is inserted before the first
									// collected entry that sits higher. Example: selection B(1),
									// D(3) gives [D, B].
									if (reportConfig.getReportEntries().indexOf(re) > reportConfig.getReportEntries().indexOf(selRe)) {
										break;
									}
									addIndex++;
								}
								selectedReportEntries.add(addIndex,re);
							}
							else {
								selectedReportEntries.add(re);
							}						
						}
					}
					if (selectedReportEntries.size() > 0) {
						// Bottom-up order lets adjacent selected rows move as a block. With
						// A,B,C,D and B,C selected, C goes to 3 and then B goes to 2, giving
						// A,D,B,C.
						if (reportConfig.getReportEntries().indexOf(selectedReportEntries.get(0)) < reportConfig.getReportEntries().size()-1) {
							for (ReportEntry re : selectedReportEntries) {
								int index = reportConfig.getReportEntries().indexOf(re);
								reportConfig.getReportEntries().remove(re);
								reportConfig.getReportEntries().add(index+1,re);
							}
							tableViewer.setInput(reportConfig);
							checkButtonsEnabled();
							setDirty(true);							
						}						
					}

				}
			}
		});
		downButton.setEnabled(false);
		
		deleteButton = new ImageButton(structureContainer, "Delete", Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteSelected();
			}
	    });
		deleteButton.setEnabled(false);

		editButton = new ImageButton(structureContainer, "Edit", Loc.get("edit"));
		editButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				IStructuredSelection sel = tableViewer.getStructuredSelection();
				if (sel.getFirstElement() != null && sel.getFirstElement() instanceof ReportEntry) {				
					// Opens the row dialog on the first selected entry only, even when several
					// rows are selected. The field assignment lets file events reach the dialog
					// while it is open.
					addReportRowDialog = new AddReportRowDialog(editButton.getShell(), foxService,broker,(ReportEntry) sel.getFirstElement());
					if (addReportRowDialog.open() == Dialog.OK) {
						// The dialog's result object replaces the original at the same index, and
						// the row is reselected at that position.
						int indexOfEditReportEntry = reportConfig.getReportEntries().indexOf(sel.getFirstElement());
						reportConfig.getReportEntries().remove(indexOfEditReportEntry);
						reportConfig.getReportEntries().add(indexOfEditReportEntry,addReportRowDialog.getSelectionObject());
						tableViewer.setInput(reportConfig);
						tableViewer.getTable().select(indexOfEditReportEntry);
						checkButtonsEnabled();
						setDirty(true);
					}
					// Cleared after the dialog closes, whether it ended with OK or cancel, so
					// later file events are no longer forwarded.
					addReportRowDialog = null;
				}
			}
		});
		
		ImageButton addButton = new ImageButton(structureContainer, "cmd_Add", Loc.get("add"));
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				add();
			}
	    });
	    
		// MULTI selection is what lets the up, down and delete actions work on several rows at
		// once.
		tableViewer = new TableViewer(structureContainer, SWT.FULL_SELECTION|SWT.BORDER|SWT.MULTI);
	    tableViewer.getTable().setLinesVisible(true);
	    tableViewer.getTable().setHeaderVisible(true);
	    tableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,8,1));
	    // Fonts and colours created for cells belong to this part. They are disposed when the
	    // table widget is disposed.
	    tableViewer.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				disposeCellResources();
			}
		});
	    // Any selection change recomputes which row buttons are usable.
	    tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				checkButtonsEnabled();
			}
		});
	   	    
		// Column order defines the column indices used by the label provider and editing support:
		// 0 name, 1 size, 2 alignment, 3 text.
		TableViewerColumn nameColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(150);	
		
		TableViewerColumn textSizeColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		textSizeColumn.getColumn().setText(Loc.get("size"));
		// The integer tells ReportEntryEditingSupport which column it serves and must match this
		// column's position.
		textSizeColumn.setEditingSupport(new ReportEntryEditingSupport(tableViewer,1));
		textSizeColumn.getColumn().setWidth(80);	
		
		TableViewerColumn textAlignmentColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		textAlignmentColumn.getColumn().setText(Loc.get("alignment"));
		textAlignmentColumn.setEditingSupport(new ReportEntryEditingSupport(tableViewer,2));
		textAlignmentColumn.getColumn().setWidth(80);	
		
		TableViewerColumn textColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		textColumn.getColumn().setText(Loc.get("text"));
		textColumn.setEditingSupport(new ReportEntryEditingSupport(tableViewer,3));
		textColumn.getColumn().setWidth(200);	
		
		UIUtils.autoResizeColumns(tableViewer.getTable(), textColumn.getColumn(), nameColumn.getColumn(), textSizeColumn.getColumn(), textAlignmentColumn.getColumn());
		// Rows are the ReportConfig's entry list in order, so list order is display order.
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				if (inputElement != null && inputElement instanceof ReportConfig) {			
					ReportConfig rdc = (ReportConfig) inputElement;
					return rdc.getReportEntries().toArray();	
				}
				else {
					return null;
				}
			}
		});
		// Fills each cell by entry kind and column index. Columns not set in a branch keep
		// whatever the cell already held.
		tableViewer.setLabelProvider(new CellLabelProvider() {
			public void update(ViewerCell cell) {
				if (cell.getElement() != null) {

					// The specific kinds are tested before the general ReportEntry branch, so that
					// branch only sees entries of none of these kinds.
					if (cell.getElement() instanceof ReportText) {
						ReportText reportText = (ReportText) cell.getElement();
						if (cell.getColumnIndex() == 0) {
							cell.setText(Loc.get("text"));
							cell.setImage(ImageCreator.createIcon("SheetText.png"));
						}
						else if (cell.getColumnIndex() == 1) {//Font Size
							cell.setText(""+reportText.getFontSize());
						}
						else if (cell.getColumnIndex() == 2) {
							cell.setText(getAlignmentString(reportText.getAlignment()));
						}
						else if (cell.getColumnIndex() == 3) {
							cell.setText(reportText.getText());
							// The cell's current font supplies name and height, and only the style
							// changes. The cached font is shared by all rows with the same result.
							FontData[] fd = cell.getFont().getFontData();
							cell.setFont(getCellFont(fd[0], reportText.isBold()));
							// Text colour comes from the entry's red, green and blue components.
							// Equal RGB values share one cached Color.
							Color color = getCellColor(new RGB(reportText.getRed(), reportText.getGreen(), reportText.getBlue()));
							cell.setForeground(color);
						}
					}
					else if (cell.getElement() instanceof ReportEmptyRows) {
						ReportEmptyRows reportEmptyRow = (ReportEmptyRows) cell.getElement();
						if (cell.getColumnIndex() == 0) {
							cell.setText(Loc.get("empty_rows"));
							cell.setImage(ImageCreator.createIcon("SheetEmpty.png"));
						}
						else if (cell.getColumnIndex() == 1) {//Anzahl Zeilen
							cell.setText(""+reportEmptyRow.getRows());
						}
						else {
							cell.setText("");
							cell.setImage(null);
						}						
					}
					else if (cell.getElement() instanceof ReportChart) {
						ReportChart reportChart = (ReportChart) cell.getElement();
						if (cell.getColumnIndex() == 0) {
							// Chart rows show the referenced node's name and its descriptor icon.
							// When the node is unknown, the raw chart id is shown without an icon.
							FoxNode node = foxService.getFoxNodeById(reportChart.getChartId());
							if (node != null) {
								cell.setText(node.getName());
								FoxNodeDesc desc = foxService.getFoxNodeDescById(node.getDescId());
								if (desc != null) {
									cell.setImage(desc.getIcon());
								}
								else {
									cell.setImage(null);
								}								
							}
							else {
								cell.setText(reportChart.getChartId());
								cell.setImage(null);
							}
						}
						else if (cell.getColumnIndex() == 1) {
							cell.setText("");
						}
						else if (cell.getColumnIndex() == 2) {
							cell.setText(getAlignmentString(reportChart.getAlignment()));
						}
						else if (cell.getColumnIndex() == 3) {
							cell.setText(reportChart.getText());
							FontData[] fd = cell.getFont().getFontData();
							cell.setFont(getCellFont(fd[0], reportChart.isBold()));
							cell.getBounds().height = 30;
						}
					}
					else if (cell.getElement() instanceof ReportImage) {
						ReportImage reportImage = (ReportImage) cell.getElement();
						if (cell.getColumnIndex() == 0) {
							cell.setImage(ImageCreator.createIcon("SheetImage.png"));
							cell.setText(Loc.get("image"));
						}
						else if (cell.getColumnIndex() == 2) {
							cell.setText(getAlignmentString(reportImage.getAlignment()));
						}
						else if (cell.getColumnIndex() == 3) {
							cell.setText(reportImage.getPath() + "/" + reportImage.getName());
						}						
					}
					else if (cell.getElement() instanceof ReportEntry) {
						ReportEntry re = (ReportEntry) cell.getElement();
						if (re.getType() == ReportEntry.ENTRY_TYPE_NEW_PAGE) { //New page
							if (cell.getColumnIndex() == 0) {
								cell.setText(Loc.get("new_page"));
								cell.setImage(ImageCreator.createIcon("SheetNew.png"));
							}
							else {
								cell.setText("");
								cell.setImage(null);
							}	
						}
					}				
					else {
						cell.setText("");
						cell.setImage(null);
					}
				}
			}
			
			// Maps an alignment constant to its localised label. Unknown values give an empty
			// string.
			private String getAlignmentString(int alignment) {
				if (alignment == ReportEntry.ENTRY_ALIGNMENT_LEFT) {
					return Loc.get("left");
				}
				else if (alignment == ReportEntry.ENTRY_ALIGNMENT_CENTER) {
					return Loc.get("center");
				}		
				else if (alignment == ReportEntry.ENTRY_ALIGNMENT_RIGHT) {
					return Loc.get("right");
				}		
				else if (alignment == ReportEntry.ENTRY_ALIGNMENT_FULL) {
					return Loc.get("full");
				}	
				else {
					return "";
				}		
			}
			

		});
		
	    // The Delete key acts like the delete button and only when that button is enabled, i.e.
	    // when rows are selected.
	    deleteButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				if (deleteButton.isEnabled()) {
					deleteSelected();
				}
			}
		});
	    
	    // The add shortcut opens the same dialog as the add button.
	    addButton.setKeyListener(new KeyListener(tableViewer, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				if (addButton.isEnabled()) {
					add();
				}
			}
		});
	    
	    // Drops carry text only. The expected payload is node ids joined by ";".
	    Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
	    tableViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transferTypes, new ViewerDropAdapter(tableViewer) {
	    	@Override
	    	public void drop(DropTargetEvent event) {
	    		
		    	super.drop(event);
		    	FoxNode nodes[] = null;
		    	// Each id is resolved to a node. Ids that do not resolve leave null slots, which
		    	// the loop below skips.
		    	if (event.data instanceof String) {		    		
		    		String ids = (String) event.data;
		    		String[] idsArray = ids.split(";");
		    		nodes = new FoxNode[idsArray.length];
		    		int index = 0;
		    		for (String id: idsArray) {
		    			nodes[index] = foxService.getFoxNodeById(id);
		    			index++;
		    		}

		    	}
		    	
		    	if (nodes != null) {
			    	boolean dataPointAdded = false;
		    		for (FoxNode node: nodes) {
		    			if (node == null) {
		    				continue;
		    			}
			    		// Only the three chart descriptor ids create a row, with black 12-point
			    		// bold text. Line and column charts are full-width and pie charts are
			    		// centred; dropped nodes of other kinds are ignored.
			    		ReportChart rc = null;
			    		//Arguments: text, font size, color, bold, alignment, chart id, chart type
		    			if (node.getDescId().equals("fox.charts.lines")) {
			    			rc = new ReportChart("", 12, "0;0;0", true, ReportEntry.ENTRY_ALIGNMENT_FULL, node.getId(), ReportChart.CHART_TYPE_LINE);
			    		}
			    		else if (node.getDescId().equals("fox.charts.pie")) {
			    			rc = new ReportChart("", 12, "0;0;0", true, ReportEntry.ENTRY_ALIGNMENT_CENTER, node.getId(), ReportChart.CHART_TYPE_PIE);
			    		}
		    			else if (node.getDescId().equals("fox.charts.column")) {
			    			rc = new ReportChart("", 12, "0;0;0", true, ReportEntry.ENTRY_ALIGNMENT_FULL, node.getId(), ReportChart.CHART_TYPE_COLUMN);
			    		}
		    			
						if (rc != null) {
				    		reportConfig.addReportEntry(rc);
				    		dataPointAdded = true;
			    		}
			    	}
		    		// The table is refreshed and marked dirty only if at least one chart row was
		    		// appended.
		    		if (dataPointAdded) {
		    			tableViewer.setInput(reportConfig);
	    				setDirty(true);
	    			}
		    	}
	    	}

			// Every drop target and transfer is accepted; the actual handling happens in the drop
			// override above.
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				return true;
			}

			public boolean performDrop(Object data) {
				return true;
			}
	    });
	    
	    // The initial input is set only after the content and label providers are installed.
	    tableViewer.setInput(reportConfig);	
	    
	    Composite mainSettingsComposite = new Composite(structureContainer, SWT.NONE);
	    mainSettingsComposite.setLayout(new GridLayout(4, false));
	    mainSettingsComposite.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false, 8, 1));
	    
	    Label fontFamilyLabel = new Label(mainSettingsComposite, SWT.NONE);
	    fontFamilyLabel.setText(Loc.get("font_family") + " : ");
	    fontFamilyLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
	    
	    // Read-only combo offering three font families. Its text is read directly by toJson at
	    // save time rather than copied into reportConfig.
	    fontFamilyCombo = new Combo(mainSettingsComposite, SWT.BORDER | SWT.READ_ONLY);
	    List<String> fontFamilies = new LinkedList<String>();
	    fontFamilies.add("Helvetica");
	    fontFamilies.add("Courier");
	    fontFamilies.add("Times New Roman");
	    fontFamilyCombo.setItems(fontFamilies.toArray(new String[0]));
	    fontFamilyCombo.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
	    int indexOfFontFamily = -1;
	    if (reportConfig.getFontFamily() != null) {
	    	indexOfFontFamily = fontFamilyCombo.indexOf(reportConfig.getFontFamily());
	    }
	    // A missing or unlisted stored family falls back to the first entry, Helvetica.
	    if (indexOfFontFamily < 0) {
	    	indexOfFontFamily = 0;
	    }
	    fontFamilyCombo.select(indexOfFontFamily);
	    fontFamilyCombo.addSelectionListener(new SelectionAdapter() {
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {
	    		setDirty(true);
	    		super.widgetSelected(e);
	    	}
	    });
	    
	    Label chartsFontSizeLabel = new Label(mainSettingsComposite, SWT.NONE);
	    chartsFontSizeLabel.setText(Loc.get("charts_font_size") + " : ");
	    chartsFontSizeLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
	    
	    chartsFontSizeCombo = new Combo(mainSettingsComposite, SWT.BORDER | SWT.READ_ONLY);
	    chartsFontSizeCombo.add(Loc.get("very_small"));
	    chartsFontSizeCombo.add(Loc.get("small"));
	    chartsFontSizeCombo.add(Loc.get("medium"));
	    chartsFontSizeCombo.add(Loc.get("big"));
	    chartsFontSizeCombo.add(Loc.get("very_big"));
	    chartsFontSizeCombo.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
	    // The stored value is the combo index 0..4 and is saved back as the selection index.
	    // Anything outside that range selects index 2 (medium).
	    int indexOfChartsFontSize = reportConfig.getChartsFontSize();
	    if (indexOfChartsFontSize < 0 || indexOfChartsFontSize > 4) {
	    	indexOfChartsFontSize = 2;
	    }
	    chartsFontSizeCombo.select(indexOfChartsFontSize);
	    chartsFontSizeCombo.addSelectionListener(new SelectionAdapter() {
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {
	    		setDirty(true);
	    		super.widgetSelected(e);
	    	}
	    });
	    
		TabItem settingsItem = new TabItem(tabFolder, SWT.NONE);
		settingsItem.setText(Loc.get("settings"));
		Composite settingsContainer = new Composite(tabFolder, SWT.NONE);
		settingsContainer.setLayout(new GridLayout(4, false));
	    settingsItem.setControl(settingsContainer);	
	    
	    Label periodLabel = new Label(settingsContainer, SWT.NONE);
	    periodLabel.setText(Loc.get("period")+" : ");	
	    periodLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
	    final Combo periodCombo = new Combo(settingsContainer, SWT.READ_ONLY);
	    periodCombo.setItems(new String[]{Loc.get("daily_report"), Loc.get("weekly_report"), Loc.get("monthly_report"), Loc.get("yearly_report")});	    
	    // The stored period is 1-based and the combo is 0-based. Example: period 2 selects index
	    // 1, the weekly report.
	    periodCombo.select(reportConfig.getPeriod() -1);
	    periodCombo.addSelectionListener(new SelectionAdapter() {
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {
	    		// Converts back to 1-based. Example: choosing the monthly report (index 2) stores
	    		// period 3.
	    		reportConfig.setPeriod(periodCombo.getSelectionIndex()+1);
	    		setDirty(true);
	    		super.widgetSelected(e);
	    	}
	    });
	    periodCombo.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

	    Label spacer = new Label(settingsContainer, SWT.NONE);
	    spacer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
	    
	    final Button createReportButton = new Button(settingsContainer, SWT.NONE);
		createReportButton.setText(Loc.get("create_report"));
		createReportButton.setImage(ImageCreator.createIcon("CreateReport.png"));
		createReportButton.addSelectionListener(new SelectionAdapter() {
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {
	    		// The dialog gets the current in-memory config. The command is sent only on OK,
	    		// with the dialog's selection as its argument.
	    		final CreateReportDlg dlg = new CreateReportDlg(createReportButton.getShell(), reportConfig);
	    		if (dlg.open() == Dialog.OK) {
	    			foxService.sendCmd(new String[] {getPartNode().getId()}, "createpdf", dlg.getSelection());
	    		}
	    		super.widgetSelected(e);
	    	}
	    });
		createReportButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));


	    final Button activateAutoReportCheckBox = new Button(settingsContainer, SWT.CHECK);
		activateAutoReportCheckBox.setText(Loc.get("activate_auto_report"));
		activateAutoReportCheckBox.setSelection(reportConfig.isActivateAutoReport());
		activateAutoReportCheckBox.addSelectionListener(new SelectionAdapter() {
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {		 
	    		reportConfig.setActivateAutoReport(activateAutoReportCheckBox.getSelection());
	    		setDirty(true);
	    		super.widgetSelected(e);
	    	}
	    });
	    activateAutoReportCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false,4,1));	
	
	    final Button saveOnServerCheckBox = new Button(settingsContainer, SWT.CHECK);
		saveOnServerCheckBox.setText(Loc.get("save_on_server"));
		// The checkbox starts from the value parsed in readSettings.
		saveOnServerCheckBox.setSelection(saveOnServer);
		saveOnServerCheckBox.addSelectionListener(new SelectionAdapter() {
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {		 
	    		saveOnServer = saveOnServerCheckBox.getSelection();
	    		setDirty(true);
	    		super.widgetSelected(e);
	    	}
	    });
	    saveOnServerCheckBox.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false,4,1));	
	    
	    Composite selectEmailContainer = new Composite(settingsContainer, SWT.NONE);
	    selectEmailContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false,4,1));
	    GridLayout selectEmailContainerGL = new GridLayout(4, false);
	    selectEmailContainerGL.marginWidth = 0;
	    selectEmailContainerGL.marginHeight = 0;
		selectEmailContainer.setLayout(selectEmailContainerGL);
		
	    Label selectEmailLabel = new Label(selectEmailContainer, SWT.NONE);
	    selectEmailLabel.setText(Loc.get("select_email") + " : ");
	    selectEmailLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));	    

	    selectEmailText = new Text(selectEmailContainer, SWT.BORDER);
	    // The field is display-only. The email is changed only through the add and delete buttons
	    // beside it.
	    selectEmailText.setEnabled(false);	    
	    selectEmailText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
	    setEmailText();
		
		deleteEmailButton = new ImageButton(selectEmailContainer, "Delete", Loc.get("delete"));
		deleteEmailButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteEmail();
				super.mouseDown(e);
			}
	    });
		
		addEmailButton = new ImageButton(selectEmailContainer, "SelectEmail", Loc.get("select_email"));
		addEmailButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				addEmail();
				super.mouseDown(e);
			}
	    });
		// Exactly one of the two email buttons is enabled: delete when an email is set, select
		// when it is null or empty.
		if (email != null && !email.equals("")) {
			deleteEmailButton.setEnabled(true);
			addEmailButton.setEnabled(false);
		}
		else {
			deleteEmailButton.setEnabled(false);
			addEmailButton.setEnabled(true);
		}
		
		deleteEmailButton.setKeyListener(new KeyListener(selectEmailText, true, KeyListener.STANDARD_DELETE) {
			@Override
			public void keyPressed() {
				deleteEmail();
			}
		});
		
		addEmailButton.setKeyListener(new KeyListener(selectEmailText, true, KeyListener.STANDARD_ADD) {
			@Override
			public void keyPressed() {
				addEmail();
			}
		});
	}
	
	/**
	 * Appends the dialog's result to the end of the report. The dialog field stays set while the
	 * dialog is open so file events reach it.
	 */
	private void add() {
		addReportRowDialog = new AddReportRowDialog(tableViewer.getTable().getShell(), foxService,broker);
		if (addReportRowDialog.open() == Dialog.OK) {
			reportConfig.addReportEntry(addReportRowDialog.getSelectionObject());
			tableViewer.setInput(reportConfig);
			setDirty(true);
		}
		addReportRowDialog = null;
	}
	
	/**
	 * Builds the cache key from font name, height and style. Example: a 9-point bold Helvetica
	 * font is keyed "Helvetica;9;1", because SWT.BOLD is 1 and SWT.NORMAL is 0.
	 */
	private Font getCellFont(FontData base, boolean bold) {
		int style = bold ? SWT.BOLD : SWT.NORMAL;
		String key = base.getName() + ";" + base.getHeight() + ";" + style;
		Font font = cellFonts.get(key);
		if (font == null) {
			font = new Font(Display.getCurrent(), new FontData(base.getName(), base.getHeight(), style));
			cellFonts.put(key, font);
		}
		return font;
	}
	
	/**
	 * Looks up or creates a Color for the value on the table's display. RGB equality makes equal
	 * values share one entry.
	 */
	private Color getCellColor(RGB rgb) {
		Color color = cellColors.get(rgb);
		if (color == null) {
			color = new Color(tableViewer.getTable().getDisplay(), rgb);
			cellColors.put(rgb, color);
		}
		return color;
	}
	
	/**
	 * Disposes every cached font and colour and empties both maps. Later label updates would
	 * create fresh ones.
	 */
	private void disposeCellResources() {
		for (Font font : cellFonts.values()) {
			font.dispose();
		}
		cellFonts.clear();
		for (Color color : cellColors.values()) {
			color.dispose();
		}
		cellColors.clear();
	}
	
	/**
	 * Removes each selected object from the entry list; objects not in the list are left alone.
	 * Nothing happens when the selection is empty.
	 */
	private void deleteSelected() {
		IStructuredSelection sel = tableViewer.getStructuredSelection();
		if (sel.getFirstElement() != null) {
			for (Object re : sel.toArray()) {
				reportConfig.getReportEntries().remove(re);
			}
			tableViewer.setInput(reportConfig);
			setDirty(true);
		}
	}
	/**
	 * Per-column cell editing for the table. getCellEditor, canEdit, getValue and setValue must
	 * agree on which entry kinds each column index accepts.
	 */
	private class ReportEntryEditingSupport extends EditingSupport {

		private int index;

		/**
		 * Index 1 edits size or row count, 2 edits alignment and 3 edits the text of text rows.
		 */
		public ReportEntryEditingSupport(TableViewer viewer,int index) {
			super(viewer);
			this.index = index;
		}

		/**
		 * Sizes and alignments use read-only combos whose values are selection indices; text uses
		 * a plain text editor. Other kinds and columns get no editor.
		 */
		protected CellEditor getCellEditor(Object element) {
			if (element != null) {
				if (index == 1) { //Size
					if (element instanceof ReportText) {
						return new ComboBoxCellEditor(tableViewer.getTable(), ReportUtils.getAvailableTextSizeStrings(), SWT.READ_ONLY);
					}
					else if (element instanceof ReportEmptyRows) {
						return new ComboBoxCellEditor(tableViewer.getTable(), ReportUtils.getAvailableRowStrings(), SWT.READ_ONLY);
					}	
				}
				else if (index == 2) { //Alignment
					if (element instanceof ReportText || element instanceof ReportChart || element instanceof ReportImage) {
						return new ComboBoxCellEditor(tableViewer.getTable(), ReportUtils.getAvailableAlignments(), SWT.READ_ONLY);
					}
				}
				else if (index == 3) { //Value
					if (element instanceof ReportText) {
						return new TextCellEditor(tableViewer.getTable());
					}
				}
			}
			return null;
		}

		/**
		 * Allows the same kind and column pairs for which getCellEditor returns an editor.
		 */
		protected boolean canEdit(Object element) {
			if (element != null) {
				if (index == 1) { //Size
					if (element instanceof ReportText || element instanceof ReportEmptyRows) {
						return true;
					}
				}
				else if (index == 2) { //Alignment
					if (element instanceof ReportText || element instanceof ReportChart || element instanceof ReportImage) {
						return true;
					}
				}
				else if (index == 3) { //Value
					if (element instanceof ReportText) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Returns what the editor expects: a combo index for the combo columns and the string for
		 * text.
		 */
		protected Object getValue(Object element) {
			if (element != null) {
				if (index == 1) { //Size
					if (element instanceof ReportText) {
						// The combo index is the value minus one, so index 0 stands for 1.
						// Example: font size 12 selects index 11.
						return ((ReportText) element).getFontSize()-1;
					}
					else if (element instanceof ReportEmptyRows) {
						return ((ReportEmptyRows) element).getRows()-1;
					}
				}
				else if (index == 2) { //Alignment
					if (element instanceof ReportText) {
						return ReportUtils.getSelectionByAlignment(((ReportText) element).getAlignment());
					}
					else if (element instanceof ReportChart) {
						return ReportUtils.getSelectionByAlignment(((ReportChart) element).getAlignment());
					}
					else if (element instanceof ReportImage) {
						return ReportUtils.getSelectionByAlignment(((ReportImage) element).getAlignment());
					}
				}
				else if (index == 3) { //Value										
					if (element instanceof ReportText) {
						return ((ReportText) element).getText();
					}
				}
			}
			return null;
		}

		/**
		 * Reverses getValue. Example: picking index 13 in the size column stores font size 14, and
		 * alignment indices are mapped back through ReportUtils.
		 */
		protected void setValue(Object element, Object value) {
			if (element != null) {		
				if (index == 1) { //Size
					if (element instanceof ReportText) {
						((ReportText) element).setFontSize(((Integer) value)+1);
					}
					else if (element instanceof ReportEmptyRows) {
						((ReportEmptyRows) element).setRows(((Integer) value)+1);
					}
				}
				else if (index == 2) { //Alignment
					if (element instanceof ReportText) {
						((ReportText) element).setAlignment(ReportUtils.getAlignmentBySelectionIndex((Integer) value));
					}
					else if (element instanceof ReportChart) {
						((ReportChart) element).setAlignment(ReportUtils.getAlignmentBySelectionIndex((Integer) value));
					}
					else if (element instanceof ReportImage) {
						((ReportImage) element).setAlignment(ReportUtils.getAlignmentBySelectionIndex((Integer) value));
					}
				}
				else if (index == 3) { //Value
					if (element instanceof ReportText) {
						((ReportText) element).setText(((String) value));
					}
				}
			}
			// The whole viewer is refreshed and the part marked dirty after every edit, even when
			// the value did not change.
			tableViewer.refresh();
			setDirty(true);		
		}
	}
	
	/**
	 * Clears the selection, swaps which email button is enabled and blanks the text field.
	 */
	private void deleteEmail() {
		email = null;
		setDirty(true);
		addEmailButton.setEnabled(true);
		deleteEmailButton.setEnabled(false);
		setEmailText();
	}
	
	/**
	 * On OK the dialog's selected id replaces email. Cancel leaves the email and the buttons as
	 * they were.
	 */
	private void addEmail() {
		SelectObjectDlg dlg = new SelectObjectDlg(null, foxService, true, "fox.email", email, Loc.get("select_email"));
		if (dlg.open() == Dialog.OK) {
			email = dlg.getSelectedId();
			setDirty(true);
			addEmailButton.setEnabled(false);
			deleteEmailButton.setEnabled(true);
			setEmailText();
		}
	}
	
	/**
	 * Shows the email node's name when the id resolves, the raw id when it does not, and an empty
	 * field when no email is set.
	 */
	private void setEmailText() {
		if (email != null) {
			FoxNode node = foxService.getFoxNodeById(email);
			if (node != null) {
				selectEmailText.setText(node.getName());
			}
			else {
				selectEmailText.setText(email);
			}		
		}
		else {
			selectEmailText.setText("");
		}
	}
	
	
	
	/**
	 * Recomputes row button state from the current selection. With nothing selected, all four are
	 * disabled.
	 */
	private void checkButtonsEnabled() {
		IStructuredSelection sel = tableViewer.getStructuredSelection();
		if (sel.getFirstElement() != null) {		
			boolean upEnabled = true;
			for (Object o : sel.toArray()) {
				// Up needs every selected row at index 1 or later. A selected object not in the
				// list gives -1 and disables the button too.
				if (reportConfig.getReportEntries().indexOf(o) < 1) {
					upEnabled = false;
					break;
				}
			}		
			upButton.setEnabled(upEnabled);			

			boolean downEnabled = true;
			for (Object o : sel.toArray()) {
				// Down needs every selected row at index size-2 or earlier. Example: with 4 rows,
				// a selected row at index 3 disables it.
				if (reportConfig.getReportEntries().indexOf(o) > reportConfig.getReportEntries().size()-2) {
					downEnabled = false;
					break;
				}
			}		
			downButton.setEnabled(downEnabled);			

			deleteButton.setEnabled(true);
			
			boolean editAble = false;
			// Editability depends only on the first selected entry.
			if (sel.getFirstElement() instanceof ReportEntry) {
				ReportEntry re = (ReportEntry) sel.getFirstElement();
				editAble = re.isEditAble();
			}
			editButton.setEnabled(editAble);
		}
		else {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
			deleteButton.setEnabled(false);
			editButton.setEnabled(false);
		}
	}
	

	/**
	 * Starts from a fresh ReportConfig and fills it from the node's "config" JSON when present;
	 * otherwise the new object's defaults stay in place.
	 */
	private void readConfig() {
		reportConfig = new ReportConfig();
		String config = (String) getPartNode().getProperty("config");
		if (config != null) {
			reportConfig.setDataFromJson(config);
		}		
	}	
	
	private void readSettings() {
	    email = (String) getPartNode().getProperty("email");
	    // "sos" may arrive as a String or a Boolean. As a String, "true" or "1" (as saved) turns the option on.
	    // If the property is absent, saveOnServer keeps its default of false.
	    Object sosProperty = getPartNode().getProperty("sos");
	    // String values are compared exactly; any other non-null value is cast to Boolean.
	    if (sosProperty != null) {
	    	Object sosObject = getPartNode().getProperty("sos");
	    	if (sosObject instanceof String) {
	    		String sosString = (String) sosObject;
	    		if (sosString.equals("true") || sosString.equals("1")) {
	    			saveOnServer = true;
	    		}
	    		else {
	    			saveOnServer = false;
	    		}
	    	}
	    	else {
	    		saveOnServer = (Boolean) sosObject;
	    	}
	    }	
	}
	
	
	/**
	 * Called by the e4 framework on save. It pushes all three properties to the node, whichever
	 * changed, and then clears the dirty state.
	 */
	@Persist 
	public void save(MDirtyable dirty) {
		// The config JSON is built from reportConfig plus the two font combos, so the widgets must
		// still exist at save time.
		foxService.sendUpdateProperty("config", toJson(), getPartNode().getId());
		foxService.sendUpdateProperty("email", email, getPartNode().getId());
		// Encoded as "1" or "0", which readSettings reads back as true or false.
		foxService.sendUpdateProperty("sos", (saveOnServer) ? "1" : "0", getPartNode().getId());
	    setDirty(false);
	}		
	
	/**
	 * Serialises the report as {"p", "ar", "structure":[...], "fontFamily", "chartsFontSize"}.
	 * Each structure element carries "type" plus fields for that type.
	 */
	private String toJson() {
		JsonFactory jFactory = new JsonFactory();
		JsonGenerator jg;
		try {
			StringWriter sw = new StringWriter();
			jg = jFactory.createGenerator(sw);
			// If the config or its entry list is null, nothing is written and the result is an
			// empty string.
			if (reportConfig != null && reportConfig.getReportEntries() != null) {					
				jg.writeStartObject();	
				jg.writeNumberField("p", reportConfig.getPeriod());
				jg.writeBooleanField("ar", reportConfig.isActivateAutoReport());
				jg.writeFieldName("structure");
				jg.writeStartArray();
				for (ReportEntry reportEntry : reportConfig.getReportEntries()) {
					jg.writeStartObject();
					// Entries are dispatched on their type constant and cast to the matching
					// class. An entry whose type matches no branch is written as an empty object.
					if (reportEntry.getType() == ReportEntry.ENTRY_TYPE_TEXT) { //Text
						ReportText rt = (ReportText) reportEntry;
						jg.writeNumberField("type", reportEntry.getType());
						jg.writeStringField("text",rt.getText());
						jg.writeNumberField("size",rt.getFontSize());
						jg.writeStringField("fc",rt.getForegroundColor());
						jg.writeBooleanField("bold",rt.isBold());
						jg.writeNumberField("align",rt.getAlignment());
					}
					else if (reportEntry.getType() == ReportEntry.ENTRY_TYPE_EMPTY_ROWS) { //Empty rows
						ReportEmptyRows rer = (ReportEmptyRows) reportEntry;
						jg.writeNumberField("type", reportEntry.getType());
						jg.writeNumberField("rows",rer.getRows());
					}
					else if (reportEntry.getType() == ReportEntry.ENTRY_TYPE_IMAGE) { //Image
						ReportImage ri = (ReportImage) reportEntry;
						jg.writeNumberField("type", ri.getType());
						jg.writeStringField("name",ri.getName());
						jg.writeStringField("path",ri.getPath());
						jg.writeNumberField("align",ri.getAlignment());
					}	
					else if (reportEntry.getType() == ReportEntry.ENTRY_TYPE_CHART) { //Chart
						ReportChart rc = (ReportChart) reportEntry;
						jg.writeNumberField("type", reportEntry.getType());
						jg.writeStringField("text",rc.getText());
						jg.writeNumberField("size",rc.getFontSize());
						jg.writeStringField("fc",rc.getForegroundColor());
						jg.writeBooleanField("bold",rc.isBold());
						jg.writeNumberField("align",rc.getAlignment());
						jg.writeStringField("cid",rc.getChartId());	
						jg.writeNumberField("ctype",rc.getChartType());
					}
					else if (reportEntry.getType() == ReportEntry.ENTRY_TYPE_NEW_PAGE) { //New page
						jg.writeNumberField("type", reportEntry.getType());
					}
					jg.writeEndObject();
				}
				jg.writeEndArray();
				// The font settings come from the combos, not reportConfig: the family's display
				// text and the size's 0..4 index.
				jg.writeStringField("fontFamily", this.fontFamilyCombo.getText());
				jg.writeNumberField("chartsFontSize", this.chartsFontSizeCombo.getSelectionIndex());
				jg.writeEndObject();
			}
			// Closing flushes the generator into the StringWriter; the string is read only after
			// this.
			jg.close();
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		// Reached only when generation throws IOException; the null result is then passed on as
		// the config property.
		return null;
	}
	
	/**
	 * The file event handlers are injected optionally and delivered on the UI thread. Each
	 * forwards its payload to the open row dialog and drops it when no dialog is open.
	 */
	@Inject @Optional
	private void recvListFiles(@UIEventTopic("listFiles") RequestListFiles listFiles) {
		if (addReportRowDialog != null) {
			addReportRowDialog.recvListFiles(listFiles);
		}	
	}
	
	@Inject @Optional
	private void recvFileRequested(@UIEventTopic("getFile")RequestGetFile getFile) {
		if (addReportRowDialog != null) {
			addReportRowDialog.recvFileRequested(getFile);
		}
	}
	
	@Inject @Optional
	private void recvFileRenamed(@UIEventTopic("fileRenamed")String data) {
		if (addReportRowDialog != null) {
			addReportRowDialog.recvFileRenamed(data);
		}
	}
	
	@Inject @Optional
	private void recvDirCreated(@UIEventTopic("dirCreated")String data) {
		if (addReportRowDialog != null) {
			addReportRowDialog.recvDirCreated(data);
		}
	}
	
	@Inject @Optional
	private void recvFileUploaded(@UIEventTopic("fileUploaded")String data) {
		if (addReportRowDialog != null) {
			addReportRowDialog.recvFileUploaded(data);
		}
	}
	
	@Inject @Optional
	private void recvFileDeleted(@UIEventTopic("fileDeleted")String data) {
		if (addReportRowDialog != null) {
			addReportRowDialog.recvFileDeleted(data);
		}
	}

	/**
	 * Cell fonts and colours are released by the table's dispose listener, not here.
	 */
	@Override
	public void dispose() {
	}

	@Override
	public void setFocus() {
	}
	
	/**
	 * Handles value-update broadcasts, but only while a preview is pending. Payloads other than
	 * exactly "<this node id>;pdfcreated" are ignored.
	 */
	@Inject @Optional
	private void getNotifiedDescsVals(@UIEventTopic("updateVals") String data) {	
		if (createPreview) {
			if (data != null && data.length() > 0) {
				String[] splittedData = data.split(";");
				if (splittedData != null && splittedData.length==2) {
					if (splittedData[0] != null && splittedData[0].equals(getPartNode().getId())) {
						if (splittedData[1] != null && splittedData[1].equals("pdfcreated")) {
							// A non-empty public host is wrapped with the http scheme and a
							// trailing slash; otherwise the login's URL base is used unchanged
							// before the relative preview path.
							String host = foxService.getLoginData().getPublicHost();
			    			if (host!= null && !host.isEmpty()) {
			    				host = "http://" + host + "/";
			    			}
			    			else {
			    				host = foxService.getLoginData().getUrlBase();
			    			}
			    			// Opens the preview with the system's default handler and clears the
			    			// flag, so later notifications do not reopen it.
			    			Program.launch(host+"reports/preview/Preview.pdf");
			    			createPreview = false;
						}
					}
				}
			}
		}

	}
}
