/*
 * Builds a dialog that adds or edits one report entry: a text block, empty rows, an image, a page
 * break, or a pie, column or line chart. Each radio button's handler disposes the current settings
 * panel and calls a create method. That method puts a fresh entry in currentReportEntry, copies
 * values from editReportEntry when editing, and builds widgets that write user changes straight
 * into that entry. checkOKButtonEnabled re-validates the entry after changes, but it does nothing
 * while the start flag is set during createDialogArea. The caller reads the result through
 * getSelectionObject, and the recv methods pass file-service notifications to the image file
 * manager while it is open.
 */
package com.cydalia.foxcfgr.editors.reports;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.access.RequestGetFile;
import com.cydalia.access.RequestListFiles;
import com.cydalia.foxcfgr.dialogs.FileManagerDlg;
import com.cydalia.foxcfgr.dialogs.SelectObjectDlg;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.foxcfgr.ui.MyDialog;
import com.cydalia.i18n.Loc;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddReportRowDialog extends MyDialog {
	/**
	 * Stays true until createDialogArea has built its first panel; while true,
	 * checkOKButtonEnabled returns without touching the OK button, since in JFace's build order
	 * the button bar is created after the dialog area.
	 */
	private boolean start = true;
	private FoxService foxService;
	private IEventBroker broker;
	/**
	 * Settings panel for the selected entry kind; each radio handler disposes it before a create
	 * method replaces it, so only one panel sits below the spacer at a time.
	 */
	private Composite currentComposite;
	/**
	 * Entry being built and the value getSelectionObject returns; it is replaced on every kind
	 * switch, so settings typed into the previous panel are discarded.
	 */
	private ReportEntry currentReportEntry;
	/**
	 * Null in add mode; when set, every radio button is disabled and the create methods copy its
	 * values into a new entry instead of changing it.
	 */
	private ReportEntry editReportEntry;
	/**
	 * Non-null only while the image path file manager is open, which lets the recv methods know
	 * whether there is a dialog to notify.
	 */
	private FileManagerDlg fileManagerDlg;
	
	/**
	 * Add mode: editReportEntry stays null, so the text radio is preselected and the text panel is
	 * built first.
	 */
	public AddReportRowDialog(Shell parentShell, FoxService foxService, IEventBroker broker) {
		super(parentShell, Loc.get("add_report_entry"), "cmd_Add", new Point(400, 450));
		this.foxService = foxService;
		this.broker = broker;
	}
	
	/**
	 * Edit mode: the title differs and the given entry decides which radio is preselected and
	 * which panel is filled in.
	 */
	public AddReportRowDialog(Shell parentShell, FoxService foxService, IEventBroker broker, ReportEntry editReportEntry) {
		super(parentShell, Loc.get("edit_report_entry"), "cmd_Add", new Point(400, 450));
		this.foxService = foxService;
		this.broker = broker;
		this.editReportEntry = editReportEntry;
	}
		
	/**
	 * Adds seven radio buttons, a spacer, and then the panel for the initial kind; the last flag
	 * passed to createRadioButton preselects the text radio in add mode, or the radio matching
	 * editReportEntry in edit mode.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(1, false));
		
		this.createRadioButton(container, Loc.get("text_entry"), new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				// SWT sends a selection event to both the deselected and the newly selected radio,
				// so this check makes only the newly selected one rebuild the panel.
				if (button.getSelection()) {
					currentComposite.dispose();
					createTextEntryContainer(container);
				}
				super.widgetSelected(e);
			}
		}, editReportEntry == null || editReportEntry.getType() == ReportEntry.ENTRY_TYPE_TEXT);
		
		this.createRadioButton(container, Loc.get("empty_rows"), new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					currentComposite.dispose();
					createEmptyRowContainer(container);
				}
				super.widgetSelected(e);
			}
		}, editReportEntry != null && editReportEntry.getType() == ReportEntry.ENTRY_TYPE_EMPTY_ROWS);
		
		this.createRadioButton(container, Loc.get("image"), new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					currentComposite.dispose();
					createImageContainer(container);
				}
				super.widgetSelected(e);
			}
		}, editReportEntry != null && editReportEntry.getType() == ReportEntry.ENTRY_TYPE_IMAGE);
		
		this.createRadioButton(container, Loc.get("new_page"), new SelectionAdapter() {
		
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					currentComposite.dispose();
					createNewPageContainer(container);
				}
				super.widgetSelected(e);
			}
		}, editReportEntry != null && editReportEntry.getType() == ReportEntry.ENTRY_TYPE_NEW_PAGE);
		
		this.createRadioButton(container, Loc.get("pie_chart"), new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					currentComposite.dispose();					
					// Pie charts start left-aligned, while the column and line handlers below
					// start full-width.
					createChartContainer(container, ReportChart.CHART_TYPE_PIE, ReportEntry.ENTRY_ALIGNMENT_LEFT);
				}
				super.widgetSelected(e);
			}
		}, editReportEntry != null && editReportEntry instanceof ReportChart && 
				((ReportChart)editReportEntry).getChartType() == ReportChart.CHART_TYPE_PIE);
		
		this.createRadioButton(container, Loc.get("column_chart"), new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					currentComposite.dispose();					
					createChartContainer(container, ReportChart.CHART_TYPE_COLUMN, ReportEntry.ENTRY_ALIGNMENT_FULL);
				}
				super.widgetSelected(e);
			}
		}, editReportEntry != null && editReportEntry instanceof ReportChart && 
			((ReportChart)editReportEntry).getChartType() == ReportChart.CHART_TYPE_COLUMN);
		
		this.createRadioButton(container, Loc.get("line_chart"), new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button)e.getSource();
				if (button.getSelection()) {
					currentComposite.dispose();					
					createChartContainer(container, ReportChart.CHART_TYPE_LINE, ReportEntry.ENTRY_ALIGNMENT_FULL);
				}
				super.widgetSelected(e);
			}
		}, editReportEntry != null && editReportEntry instanceof ReportChart && 
				((ReportChart)editReportEntry).getChartType() == ReportChart.CHART_TYPE_LINE); 
		
		Label spacerLabel = new Label(container, SWT.NONE);
		spacerLabel.setText("");
		spacerLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		// Calling setSelection on a radio does not fire its listener, so the matching panel has to
		// be built here explicitly.
		if (editReportEntry != null) {
			if (editReportEntry.getType() == ReportEntry.ENTRY_TYPE_TEXT) {
				createTextEntryContainer(container);
			} else if (editReportEntry.getType() == ReportEntry.ENTRY_TYPE_EMPTY_ROWS) {
				createEmptyRowContainer(container);
			} else if (editReportEntry.getType() == ReportEntry.ENTRY_TYPE_IMAGE) {
				createImageContainer(container);
			} else if (editReportEntry.getType() == ReportEntry.ENTRY_TYPE_NEW_PAGE) {
				createNewPageContainer(container);
			} else if (editReportEntry.getType() == ReportEntry.ENTRY_TYPE_CHART) {
				ReportChart chart = (ReportChart)editReportEntry;
				if (chart.getChartType() == ReportChart.CHART_TYPE_LINE) {
					createChartContainer(container, ReportChart.CHART_TYPE_LINE, ReportEntry.ENTRY_ALIGNMENT_FULL);
				} else if (chart.getChartType() == ReportChart.CHART_TYPE_COLUMN) {
					createChartContainer(container, ReportChart.CHART_TYPE_COLUMN, ReportEntry.ENTRY_ALIGNMENT_FULL);
				} else if (chart.getChartType() == ReportChart.CHART_TYPE_PIE) {
					createChartContainer(container, ReportChart.CHART_TYPE_PIE, ReportEntry.ENTRY_ALIGNMENT_LEFT);
				}
			}
		} else { //set initial
			createTextEntryContainer(container);
		}
		// From here on, every change re-validates the entry and updates the OK button.
		start = false;		
		return container;
	}
	
	/**
	 * In edit mode every radio is disabled, so the entry kind cannot change and the panel type
	 * always matches editReportEntry.
	 */
	private void createRadioButton(Composite container, String text, SelectionAdapter adapter, boolean select) {		
		Button radioButton = new Button(container, SWT.RADIO);
		radioButton.setText(text);
		radioButton.addSelectionListener(adapter);
		if (select) {
			radioButton.setSelection(true);
		}
		if (editReportEntry != null) {
			radioButton.setEnabled(false);
		}
		radioButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
	}
	
	/**
	 * Starts from "%RANGE%", size 12, black, not bold and left-aligned, then overwrites these with
	 * the edited text's values; the default text is non-blank, so a newly added text entry can be
	 * accepted at once.
	 */
	private void createTextEntryContainer(final Composite container) {
		final ReportText currentReportText = new ReportText("%RANGE%", 12, "0;0;0", false, ReportEntry.ENTRY_ALIGNMENT_LEFT);
		this.currentReportEntry = currentReportText;
		if (editReportEntry != null && editReportEntry instanceof ReportText) {
			ReportText editReportText = (ReportText)editReportEntry;
			currentReportText.setText(editReportText.getText());
			currentReportText.setFontSize(editReportText.getFontSize());
			currentReportText.setForegroundColor(editReportText.getForegroundColor());
			currentReportText.setBold(editReportText.isBold());
			currentReportText.setAlignment(editReportText.getAlignment());
		}		
		// Runs before the widgets exist because it reads only currentReportEntry; after a radio
		// switch it updates OK for the new default entry.
		checkOKButtonEnabled();		
		
		currentComposite = new Composite(container, SWT.BORDER);
		currentComposite.setLayout(new GridLayout(3, false));
		
		Label textLabel = new Label(currentComposite, SWT.NONE);
		textLabel.setText(Loc.get("text") + " : ");
		textLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		
		final Text textText = new Text(currentComposite, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		textText.setText(currentReportText.getText());
		textText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Listeners cast currentReportEntry rather than capturing the local entry; this
				// holds up because the panel is disposed whenever the entry is replaced.
				ReportText reportText = (ReportText)currentReportEntry;
				reportText.setText(textText.getText());		
				checkOKButtonEnabled();
			}
		});
		textText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Puts the caret after the existing text, or at position 0 when the text is null.
		textText.setSelection(currentReportText.getText() == null ? 0 : currentReportText.getText().length());
		textText.setFocus();
		
		Label sizeLabel = new Label(currentComposite, SWT.NONE);
		sizeLabel.setText(Loc.get("size") + " : ");
		sizeLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Combo sizeCombo = new Combo(currentComposite, SWT.READ_ONLY | SWT.BORDER);
		sizeCombo.setItems(ReportUtils.getAvailableTextSizeStrings());
		// Combo index is font size minus one, so size 12 selects index 11; the listener below adds
		// one to map back, and both directions must stay in step with the list from ReportUtils.
		sizeCombo.select(currentReportText.getFontSize() - 1);
		sizeCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				ReportText rt = (ReportText)currentReportEntry;
				rt.setFontSize(sizeCombo.getSelectionIndex() + 1);
				super.widgetSelected(e);
			}
		});
		sizeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));		
		
		Label alignmentLabel = new Label(currentComposite, SWT.NONE);
		alignmentLabel.setText(Loc.get("alignment") + " : ");
		alignmentLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Combo alignmentCombo = new Combo(currentComposite,
				SWT.READ_ONLY | SWT.BORDER);
		alignmentCombo.setItems(ReportUtils.getAvailableAlignments());
		alignmentCombo.select(ReportUtils.getSelectionByAlignment(currentReportText.getAlignment()));
		alignmentCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				ReportText rt = (ReportText)currentReportEntry;
				// Alignment and combo index are converted both ways by ReportUtils, so the item
				// order and the mapping have to agree.
				rt.setAlignment(ReportUtils.getAlignmentBySelectionIndex(alignmentCombo.getSelectionIndex()));
				super.widgetSelected(e);
			}
		});
		alignmentCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		
		Label colorLabel = new Label(currentComposite, SWT.NONE);
		colorLabel.setText(Loc.get("color") + " : ");
		colorLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Composite colorComposite = new Composite(currentComposite, SWT.BORDER);
		GridData colorCompositeGD = new GridData(SWT.FILL, GridData.CENTER, true, false);
		colorCompositeGD.heightHint = 20;
		colorComposite.setLayoutData(colorCompositeGD);
		// The colour swatch starts from the entry's red, green and blue components.
		colorComposite.setBackground(new Color(colorComposite.getDisplay(),
				new RGB(currentReportText.getRed(), 
						currentReportText.getGreen(), 
						currentReportText.getBlue())));
		
		Button chooseColorButton = new Button(currentComposite, SWT.PUSH);
		chooseColorButton.setText(Loc.get("choose_color"));
		chooseColorButton.addSelectionListener(new SelectionAdapter() {
		
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog dlg = new ColorDialog(getShell());
				dlg.setText(Loc.get("choose_color"));		
				RGB rgb = dlg.open();
				// A cancelled ColorDialog returns null and leaves the colour unchanged.
				if (rgb != null) {
					ReportText rt = (ReportText)currentReportEntry;
					// Colour is stored as "red;green;blue", the same format as the default
					// "0;0;0"; picking pure red stores "255;0;0".
					rt.setForegroundColor(rgb.red + ";" +
							rgb.green + ";" + rgb.blue);
					colorComposite.setBackground(new Color(Display.getCurrent(), rgb));
					checkOKButtonEnabled();
				}
				super.widgetSelected(e);
			}
		});
		chooseColorButton.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
		
		final Button boldCheckBox = new Button(currentComposite, SWT.CHECK);
		boldCheckBox.setText(Loc.get("bold"));
		boldCheckBox.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				ReportText rt = (ReportText)currentReportEntry;
				rt.setBold(boldCheckBox.getSelection());
				super.widgetSelected(e);
			}
		});
		boldCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		
		// Lays the new panel out inside the already visible dialog.
		initCurrentComposite(container);
	}
	
	/**
	 * Defaults to one empty row, or copies the row count of the edited entry.
	 */
	private void createEmptyRowContainer(final Composite container) {
		final ReportEmptyRows currentReportEmptyRows = new ReportEmptyRows(1);
		this.currentReportEntry = currentReportEmptyRows;
		if (editReportEntry != null && editReportEntry instanceof ReportEmptyRows) {
			ReportEmptyRows editReportEmptyRows = (ReportEmptyRows)editReportEntry;
			currentReportEmptyRows.setRows(editReportEmptyRows.getRows());
		}		
		checkOKButtonEnabled();
		
		currentComposite = new Composite(container, SWT.BORDER);
		currentComposite.setLayout(new GridLayout(2, false));
		
		Label rowsLabel = new Label(currentComposite, SWT.NONE);
		rowsLabel.setText(Loc.get("rows") + " : ");
		rowsLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Combo rowsCombo = new Combo(currentComposite, SWT.READ_ONLY | SWT.BORDER);
		rowsCombo.setItems(ReportUtils.getAvailableRowStrings());
		// Selects by index, rows minus one, but the listener reads the chosen item's text with
		// parseInt, so item i must read as the number i+1; for example, picking "3" stores 3 rows.
		rowsCombo.select(currentReportEmptyRows.getRows() - 1);
		rowsCombo.addSelectionListener(new SelectionAdapter() {
		
			@Override
			public void widgetSelected(SelectionEvent e) {
				ReportEmptyRows rer = (ReportEmptyRows)currentReportEntry;
				rer.setRows(Integer.parseInt(rowsCombo.getText()));
				super.widgetSelected(e);
			}
		});
		rowsCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		rowsCombo.setFocus();
		
		initCurrentComposite(container);
	}
	
	/**
	 * Starts with an empty name and path, centred, then copies these from the edited image; OK
	 * stays disabled until both name and path are non-blank.
	 */
	private void createImageContainer(final Composite container) {
		final ReportImage currentReportImage = new ReportImage("", "", ReportEntry.ENTRY_ALIGNMENT_CENTER);
		this.currentReportEntry = currentReportImage;
		if (editReportEntry != null && editReportEntry instanceof ReportImage) {
			ReportImage editReportImage = (ReportImage)editReportEntry;
			currentReportImage.setName(editReportImage.getName());
			currentReportImage.setPath(editReportImage.getPath());
			currentReportImage.setAlignment(editReportImage.getAlignment());
		}		
		checkOKButtonEnabled();		
		
		currentComposite = new Composite(container, SWT.BORDER);
		currentComposite.setLayout(new GridLayout(3, false));
		
		Label nameLabel = new Label(currentComposite, SWT.NONE);
		nameLabel.setText(Loc.get("name") + " : ");
		nameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Text nameText = new Text(currentComposite, SWT.BORDER);
		nameText.setText(currentReportImage.getName());
		// Name and path fields are disabled, so only the file manager fills them in; their modify
		// listeners still fire on setText and keep the entry in sync.
		nameText.setEnabled(false);
		nameText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				ReportImage reportImage = (ReportImage)currentReportEntry;
				reportImage.setName(nameText.getText());
				checkOKButtonEnabled();
			}
		});
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		nameText.setFocus();
		
		Label pathLabel = new Label(currentComposite, SWT.NONE);
		pathLabel.setText(Loc.get("path") + " : ");
		pathLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Text pathText = new Text(currentComposite, SWT.BORDER);
		pathText.setText(currentReportImage.getPath());
		pathText.setEnabled(false);
		pathText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				ReportImage reportImage = (ReportImage)currentReportEntry;
				reportImage.setPath(pathText.getText());
				checkOKButtonEnabled();
			}
		});
		pathText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		pathText.setFocus();
			
		final Button selectPathButton = new Button(currentComposite, SWT.NONE);
		selectPathButton.setText("...");
		selectPathButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only png files are offered, and the dialog is kept in a field while open so the
				// recv methods can forward server replies to it.
				fileManagerDlg = new FileManagerDlg(selectPathButton.getShell(), foxService, broker, new String[] {"png"});
				if (fileManagerDlg.open() == Window.OK) {			
					// Entry and fields change only when OK was pressed and both a name and a path
					// came back.
					if (fileManagerDlg.getSelectionName() != null && 
							fileManagerDlg.getSelectionPath() != null) {
						ReportImage ri = (ReportImage)currentReportEntry;
						ri.setName(fileManagerDlg.getSelectionName());
						ri.setPath(fileManagerDlg.getSelectionPath());
						nameText.setText(ri.getName());
						pathText.setText(ri.getPath());	
						checkOKButtonEnabled();
					}
				}
				// Cleared whatever the result, so later notifications are dropped once the file
				// manager has closed.
				fileManagerDlg = null;
				super.widgetSelected(e);
			}
		});	
		selectPathButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));					
		
		Label alignmentLabel = new Label(currentComposite, SWT.NONE);
		alignmentLabel.setText(Loc.get("alignment") + " : ");
		alignmentLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Combo alignmentCombo = new Combo(currentComposite,
				SWT.READ_ONLY | SWT.BORDER);
		alignmentCombo.setItems(ReportUtils.getAvailableAlignments());
		alignmentCombo.select(ReportUtils.getSelectionByAlignment(currentReportImage.getAlignment()));
		alignmentCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				ReportImage ri = (ReportImage)currentReportEntry;
				ri.setAlignment(ReportUtils.getAlignmentBySelectionIndex(alignmentCombo.getSelectionIndex()));
				super.widgetSelected(e);
			}
		});
		alignmentCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		
		initCurrentComposite(container);
	}
	
	/**
	 * Starts with empty heading text, size 12, black, bold, the given alignment and no chart id;
	 * when editing, it copies the text settings, alignment and chart id, but the chart type always
	 * comes from the parameter.
	 */
	private void createChartContainer(Composite container, int chartType, int alignment) {		
		ReportChart currentReportChart = new ReportChart("", 12, "0;0;0", true, alignment, null, chartType);				
		if (editReportEntry != null && editReportEntry instanceof ReportChart) {
			ReportChart editReportChart = (ReportChart)editReportEntry;
			currentReportChart.setText(editReportChart.getText());
			currentReportChart.setFontSize(editReportChart.getFontSize());
			currentReportChart.setForegroundColor(editReportChart.getForegroundColor());
			currentReportChart.setBold(editReportChart.isBold());
			currentReportChart.setAlignment(editReportChart.getAlignment());
			currentReportChart.setChartId(editReportChart.getChartId());
		}				
		this.currentReportEntry = currentReportChart;	
		checkOKButtonEnabled();				
		
		currentComposite = new Composite(container, SWT.BORDER);
		// Four columns: a full-width row holding the alignment combo, then the chart label, the
		// read-only chart name, the delete button and the add button.
		currentComposite.setLayout(new GridLayout(4, false));
		
		Composite headerTextContainer = new Composite(currentComposite, SWT.NONE);
		headerTextContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4, 1));
		GridLayout headerTextContainerGL = new GridLayout(2, false);
		headerTextContainerGL.marginWidth = 0;
		headerTextContainerGL.marginHeight = 0;
		headerTextContainer.setLayout(headerTextContainerGL);
		
		Label alignmentLabel = new Label(headerTextContainer, SWT.NONE);
		alignmentLabel.setText(Loc.get("alignment") + " : ");
		alignmentLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Combo alignmentCombo = new Combo(headerTextContainer, SWT.READ_ONLY | SWT.BORDER);
		alignmentCombo.setItems(ReportUtils.getAvailableAlignments());
		alignmentCombo.select(ReportUtils.getSelectionByAlignment(currentReportChart.getAlignment()));
		alignmentCombo.addSelectionListener(new SelectionAdapter() {
		
			@Override
			public void widgetSelected(SelectionEvent e) {
				ReportChart rc = (ReportChart)currentReportEntry;
				rc.setAlignment(ReportUtils.getAlignmentBySelectionIndex(alignmentCombo.getSelectionIndex()));
				super.widgetSelected(e);
			}
		});
		alignmentCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		// Label text and add-button icon follow the chart type; an unknown type leaves both empty.
		String selectTextByChartType = "";
		String imageNameByChartType = "";
		if (chartType == ReportChart.CHART_TYPE_PIE) {
			selectTextByChartType = Loc.get("select_pie_chart");
			imageNameByChartType = "SelectPieChart";
		} else if (chartType == ReportChart.CHART_TYPE_COLUMN) {
			selectTextByChartType = Loc.get("select_column_chart");
			imageNameByChartType = "SelectColumnChart";
		} else if (chartType == ReportChart.CHART_TYPE_LINE) {
			selectTextByChartType = Loc.get("select_line_chart");
			imageNameByChartType = "SelectLineChart";
		}
		Label selectChartLabel = new Label(currentComposite, SWT.NONE);
		selectChartLabel.setText(selectTextByChartType + " : ");
		selectChartLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		final Text selectChartText = new Text(currentComposite, SWT.BORDER);
		selectChartText.setEnabled(false);
		selectChartText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		final ImageButton deleteChartButton = new ImageButton(currentComposite, "Delete", Loc.get("delete"));
		final ImageButton addChartButton = new ImageButton(currentComposite, imageNameByChartType, selectTextByChartType);
		
		// Fills in the chart name for an edited entry and disables the add button when the chart
		// id resolves to a node.
		setChartText(selectChartText, addChartButton);
		
		deleteChartButton.addMouseListener(new MouseAdapter() {
		
			@Override
			public void mouseDown(MouseEvent e) {
				deleteChart(addChartButton, deleteChartButton, selectChartText);
				super.mouseDown(e);
			}
		});
		
		addChartButton.addMouseListener(new MouseAdapter() {
		
			@Override
			public void mouseDown(MouseEvent e) {
				addChart(addChartButton, deleteChartButton, selectChartText, chartType);
				super.mouseDown(e);
			}
		});
		
		// The delete and add actions can also be triggered through key bindings attached with the
		// chart name field, as well as by mouse clicks.
		deleteChartButton.setKeyListener(new KeyListener(selectChartText, true, KeyListener.STANDARD_DELETE) {
		
			@Override
			public void keyPressed() {
				deleteChart(addChartButton, deleteChartButton, selectChartText);
			}
		});
		
		addChartButton.setKeyListener(new KeyListener(selectChartText, true, KeyListener.STANDARD_ADD) {
		
			@Override
			public void keyPressed() {
				addChart(addChartButton, deleteChartButton, selectChartText, chartType);
			}
		});
		
		initCurrentComposite(container);		
	}		
	
	/**
	 * Removes the chart reference: the name field is cleared, add becomes available again, delete
	 * is disabled, and OK turns off because a chart needs an id.
	 */
	private void deleteChart(ImageButton addChartButton, ImageButton deleteChartButton, Text chartText) {
		ReportChart reportChart = (ReportChart)currentReportEntry;
		reportChart.setChartId(null);
		addChartButton.setEnabled(true);
		deleteChartButton.setEnabled(false);
		setChartText(chartText, addChartButton);	
		checkOKButtonEnabled();
	}
	
	/**
	 * Picks the node descriptor id and prompt for the chart type, then opens SelectObjectDlg with
	 * the current chart id passed in; only OK stores the chosen id and swaps the button states,
	 * while validation runs either way.
	 */
	private void addChart(ImageButton addChartButton, ImageButton deleteChartButton, Text chartText, int chartType) {
		String nodeDescIdByChartType = "";
		String selectTextByChartType = "";
		if (chartType == ReportChart.CHART_TYPE_PIE) {
			nodeDescIdByChartType = "fox.charts.pie";
			selectTextByChartType = Loc.get("select_pie_chart");				
		} else if (chartType == ReportChart.CHART_TYPE_COLUMN) {
			nodeDescIdByChartType = "fox.charts.column";
			selectTextByChartType = Loc.get("select_column_chart");					
		} else if (chartType == ReportChart.CHART_TYPE_LINE) {
			nodeDescIdByChartType = "fox.charts.lines";
			selectTextByChartType = Loc.get("select_line_chart");					
		}
		ReportChart reportChart = (ReportChart)currentReportEntry;
		SelectObjectDlg dlg = new SelectObjectDlg(null, foxService, true, nodeDescIdByChartType, reportChart.getChartId(), selectTextByChartType);		
		if (dlg.open() == Window.OK) {
			reportChart.setChartId(dlg.getSelectedId());
			addChartButton.setEnabled(false);
			deleteChartButton.setEnabled(true);
			setChartText(chartText, addChartButton);
		}	
		checkOKButtonEnabled();
	}
	
	/**
	 * Shows the node's name when foxService resolves the chart id, falls back to the raw id when
	 * it does not, and shows nothing when there is no id; add is disabled only in the resolved
	 * case.
	 */
	private void setChartText(Text chartText, ImageButton addChartButton) {
		ReportChart reportChart = (ReportChart)currentReportEntry;
		if (reportChart.getChartId() != null) {
			FoxNode node = foxService.getFoxNodeById(reportChart.getChartId());
			if (node != null) {
				chartText.setText(node.getName());
				addChartButton.setEnabled(false);
			} else {
				chartText.setText(reportChart.getChartId());
			}
		} else {
			chartText.setText("");
		}
		checkOKButtonEnabled();
	}
	
	/**
	 * Gives the new panel the space left in the container; layout() is needed because the panel is
	 * added after the container was first laid out, and without it the panel would not be sized or
	 * shown.
	 */
	private void initCurrentComposite(Composite container) {
		currentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.layout();	
	}
	
	/**
	 * A page break has no settings, but an empty composite is still created so the next radio
	 * switch has a panel to dispose.
	 */
	private void createNewPageContainer(final Composite container) {
		// Page-break entries are built fresh and nothing is copied from editReportEntry.
		currentReportEntry = new ReportEntry(ReportEntry.ENTRY_TYPE_NEW_PAGE, false);
		checkOKButtonEnabled();
		currentComposite = new Composite(container, SWT.NONE);		
		initCurrentComposite(container);
	}
	
	/**
	 * Rules: text needs non-blank trimmed text, a chart needs a chart id, an image needs a
	 * non-blank name and path, any other entry is valid, and a null entry disables OK; all checks
	 * are skipped while start is true.
	 */
	private void checkOKButtonEnabled() {
		if (!start) {
			boolean okButtonEnabled = false;
			if (currentReportEntry != null) {
				if (currentReportEntry instanceof ReportText) {
					ReportText rt = (ReportText)currentReportEntry;
					if (rt.getText() != null && rt.getText().trim().length() > 0) {
						okButtonEnabled = true;
					}
				} else if (currentReportEntry instanceof ReportChart) {
					ReportChart rc = (ReportChart)currentReportEntry;
					if (rc.getChartId() != null) {
						okButtonEnabled = true;
					}
				} else if (currentReportEntry instanceof ReportImage) {
					ReportImage ri = (ReportImage)currentReportEntry;
					if (ri.getName() != null && ri.getName().trim().length() > 0 &&
							ri.getPath() != null && ri.getPath().trim().length() > 0) {
						okButtonEnabled = true;
					}
				} else {
					okButtonEnabled = true;
				}
			}
			getButton(IDialogConstants.OK_ID).setEnabled(okButtonEnabled);
		}
	}
	
	/**
	 * Runs the check once the OK button exists, since the checks during createDialogArea were
	 * suppressed; for example, a new dialog enables OK because "%RANGE%" is non-blank.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		checkOKButtonEnabled();
	}

	/**
	 * Returns the entry built by the last panel; in edit mode this is a new object, not
	 * editReportEntry.
	 */
	public ReportEntry getSelectionObject() {
		return currentReportEntry;
	}
	
	/**
	 * These recv methods each pass one kind of file-service notification to the open file manager
	 * and drop it when none is open.
	 */
	public void recvListFiles(RequestListFiles listFiles) {
		if (fileManagerDlg != null) {
			fileManagerDlg.notifiedListFiles(listFiles);	
		}
	}	
	
	public void recvFileRequested(RequestGetFile getFile) {
		if (fileManagerDlg != null) {
			fileManagerDlg.notifiedGetFile(getFile);
		}
	}
	
	public void recvFileRenamed(String data) {
		if (fileManagerDlg != null) {
			fileManagerDlg.notifiedFileRenamed(data);
		}
	}
	
	public void recvDirCreated(String data) {
		if (fileManagerDlg != null) {
			fileManagerDlg.notifiedDirCreated(data);
		}
	}
	
	public void recvFileUploaded(String data) {
		if (fileManagerDlg != null) {
			fileManagerDlg.notifiedFileUploaded(data);
		}
	}
	
	public void recvFileDeleted(String data) {
		if (fileManagerDlg != null) {
			fileManagerDlg.notifiedFileDeleted(data);
		}
	}
}
