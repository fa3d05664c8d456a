/*
 * Edits the Beckhoff ADS symbols and structures that are stored as JSON in the part node's
 * "config" property. createControls builds two stacked tree viewers. It fills adsSymbols and
 * adsStructures through loadAdsSymbols, and it wraps each symbol in an AdsSymbolSelection that
 * becomes the symbol tree's input. Importing a .tpy file replaces both lists, deleting removes
 * entries from whichever tree has focus, and either action marks the part dirty. save turns the
 * lists back into JSON with createJsonFromSymbols, using the same short keys that loadAdsSymbols
 * reads, and sends the result as the new "config" value.
 */
package com.cydalia.foxcfgr.editors;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcfgr.editors.beckhoff.AdsImportDlg;
import com.cydalia.foxcfgr.editors.beckhoff.AdsImportTpy;
import com.cydalia.foxcfgr.editors.beckhoff.AdsStructure;
import com.cydalia.foxcfgr.editors.beckhoff.AdsSymDef;
import com.cydalia.foxcfgr.editors.beckhoff.AdsSymbol;
import com.cydalia.foxcfgr.editors.beckhoff.AdsSymbolGroup;
import com.cydalia.foxcfgr.editors.beckhoff.AdsSymbolSelection;
import com.cydalia.foxcfgr.editors.beckhoff.BeckhoffAdsStructureContentProvider;
import com.cydalia.foxcfgr.editors.beckhoff.BeckhoffAdsStructureLabelProvider;
import com.cydalia.foxcfgr.editors.beckhoff.BeckhoffAdsSymbolContentProvider;
import com.cydalia.foxcfgr.editors.beckhoff.BeckhoffAdsSymbolLabelProvider;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.foxcfgr.ui.KeyListener;
import com.cydalia.i18n.Loc;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Injected editor part whose lifecycle is driven by annotations: createControls runs after
 * injection, save runs on persist and setFocus runs when the part gets focus.
 */
public class BeckhoffAdsClientEditorPart extends AbstractEditor {

	@Inject
	ECommandService commandService;
	@Inject
	EHandlerService handlerService;
	@Inject
	Shell shell;

	private TreeViewer symbolsTreeViewer;
	private ImageButton deleteButton;
	private ImageButton importButton;
	private ImageButton deleteButtonStruct;
	private TreeViewer structureTreeViewer;

	/**
	 * The symbols that are saved. The wrappers in adsSymbolsInSelections refer to these same
	 * objects, so both lists must be changed together, as removeAdsSymbol does.
	 */
	private List<AdsSymbol> adsSymbols = new LinkedList<AdsSymbol>();
	/**
	 * Structures shown in the lower tree and saved under "structs". This list object is the
	 * structure viewer's input, so removing items in place needs only a refresh.
	 */
	private List<AdsStructure> adsStructures =  new LinkedList<AdsStructure>();;
	/**
	 * Input of the symbol tree, with one AdsSymbolSelection per entry of adsSymbols in the same
	 * order. It is rebuilt from scratch on load and on import.
	 */
	private List<AdsSymbolSelection> adsSymbolsInSelections;
	
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		setMPart(part);
		parent.setLayout(new GridLayout(1, false));

		// Symbols go in the upper pane and structures in the lower one; the weights set at the end
		// of this method split the height 3:1.
		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite symbolsContainer = new Composite(sashForm, SWT.NONE);
		GridLayout symbolsContainerGL = new GridLayout();
		symbolsContainerGL.marginWidth = 0;
		symbolsContainerGL.marginHeight = 0;
		symbolsContainer.setLayout(symbolsContainerGL);
		Composite symbolButtonsContainer = new Composite(symbolsContainer,
				SWT.NONE);
		symbolButtonsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false, 2, 1));
		GridLayout buttonsComGL = new GridLayout(5, false);
		buttonsComGL.marginWidth = 0;
		symbolButtonsContainer.setLayout(buttonsComGL);

		Label symbolsLabel = new Label(symbolButtonsContainer, SWT.NONE);
		symbolsLabel.setText(Loc.get("symbols") + " : ");
		symbolsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true,
				false));
		
		importButton = new ImageButton(symbolButtonsContainer, "Import",
				Loc.get("import_ads"));
		// The import runs on mouse down, not on release.
		importButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				importAdsTpy();
				super.mouseDown(e);
			}
		});
		importButton.setEnabled(true);
		ButtonBorder.setButtonBorder(symbolButtonsContainer);
		deleteButton = new ImageButton(symbolButtonsContainer, "Delete",
				Loc.get("delete"));
		deleteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				deleteSelected();
				super.mouseDown(e);
			}
		});
		// Delete starts disabled and is enabled by updateSelectedObjects once the symbol tree has
		// a selection.
		deleteButton.setEnabled(false);
		symbolsTreeViewer = new TreeViewer(symbolsContainer, SWT.BORDER
				| SWT.MULTI | SWT.FULL_SELECTION);
		symbolsTreeViewer.getTree().setLinesVisible(true);
		symbolsTreeViewer.getTree().setHeaderVisible(true);
		symbolsTreeViewer.getTree().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		importButton.setKeyListener(new KeyListener(symbolsTreeViewer, false,
				SWT.CTRL, 'i') {

			@Override
			public void keyPressed() {
				if (importButton.isEnabled())
					importAdsTpy();
			}
		});

		// The STANDARD_DELETE binding likewise follows the button's enabled state.
		deleteButton.setKeyListener(new KeyListener(symbolsTreeViewer, true,
				KeyListener.STANDARD_DELETE) {

			@Override
			public void keyPressed() {
				if (deleteButton.isEnabled())
					deleteSelected();
			}
		});

		symbolsTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					updateSelectedObjects();
				}
		});
		// read symbols and structures from node properties
		loadAdsSymbols();
		// Both providers are set before setInput, because a JFace viewer needs a content provider
		// before it can take input.
		BeckhoffAdsSymbolContentProvider contentProvider = new BeckhoffAdsSymbolContentProvider();
		symbolsTreeViewer.setContentProvider(contentProvider);
		BeckhoffAdsSymbolLabelProvider labelProvider = new BeckhoffAdsSymbolLabelProvider();
		createSymbolColumns(labelProvider);
		symbolsTreeViewer.setLabelProvider(labelProvider);
		// create new Selection for existing Symbols
		adsSymbolsInSelections = new LinkedList<AdsSymbolSelection>();
		// Each loaded symbol gets one wrapper with the flag true.
		if (adsSymbols != null) {
			for (AdsSymbol adsSymbol : adsSymbols)
				adsSymbolsInSelections.add(new AdsSymbolSelection(adsSymbol, true));
		}
		symbolsTreeViewer.setInput(adsSymbolsInSelections);

		Composite strucutreContainer = new Composite(sashForm, SWT.NONE);
		GridLayout strucutreContainerGL = new GridLayout();
		strucutreContainerGL.marginWidth = 0;
		strucutreContainerGL.marginHeight = 0;
		strucutreContainer.setLayout(strucutreContainerGL);
		Composite structureHeaderContainer = new Composite(strucutreContainer,
				SWT.NONE);
		structureHeaderContainer.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, false, 2, 1));
		GridLayout strHeaderGL = new GridLayout(3, false);
		strHeaderGL.marginWidth = 0;
		structureHeaderContainer.setLayout(strHeaderGL);

		Label structureLabel = new Label(structureHeaderContainer, SWT.NONE);
		structureLabel.setText(Loc.get("structures") + " : ");
		structureLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true,
				false));

		structureTreeViewer = new TreeViewer(strucutreContainer, SWT.BORDER
				| SWT.MULTI | SWT.FULL_SELECTION);
		structureTreeViewer.getTree().setHeaderVisible(true);
		structureTreeViewer.getTree().setLinesVisible(true);
		structureTreeViewer.getTree().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		structureTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					updateSelectedStructures();
				}
		});
		
		// The structure tree is built like the symbol tree but has no buttons in its header row.
		BeckhoffAdsStructureContentProvider strucutreContentProvider = new BeckhoffAdsStructureContentProvider();
		structureTreeViewer.setContentProvider(strucutreContentProvider);
		BeckhoffAdsStructureLabelProvider strucutreLabelProvider = new BeckhoffAdsStructureLabelProvider();
		createStructureColumns(strucutreLabelProvider);
		structureTreeViewer.setLabelProvider(strucutreLabelProvider);
		// The list object itself is the input, so later removals from adsStructures show after a
		// refresh.
		structureTreeViewer.setInput(adsStructures);

		sashForm.setWeights( new int[] {3, 1});
	}

	/**
	 * Adds five symbol columns: name, Type, IndexGroup, Offset and bitSize. All of them share one
	 * label provider, and only the name header is localized.
	 */
	private void createSymbolColumns(
			BeckhoffAdsSymbolLabelProvider labelProvider) {
		TreeViewerColumn c = new TreeViewerColumn(symbolsTreeViewer, SWT.NONE);
		c.getColumn().setText(Loc.get("name"));
		c.getColumn().setWidth(200);
		c.setLabelProvider(labelProvider);
		c = new TreeViewerColumn(symbolsTreeViewer, SWT.NONE);
		c.getColumn().setText("Type");
		c.getColumn().setWidth(150);
		c.setLabelProvider(labelProvider);
		c = new TreeViewerColumn(symbolsTreeViewer, SWT.NONE);
		c.getColumn().setText("IndexGroup");
		c.getColumn().setWidth(100);
		c.setLabelProvider(labelProvider);
		c = new TreeViewerColumn(symbolsTreeViewer, SWT.NONE);
		c.getColumn().setText("Offset");
		c.getColumn().setWidth(40);
		c.setLabelProvider(labelProvider);
		c = new TreeViewerColumn(symbolsTreeViewer, SWT.NONE);
		c.getColumn().setText("bitSize");
		c.getColumn().setWidth(50);
		c.setLabelProvider(labelProvider);
	}
	/**
	 * Adds four structure columns, all sharing one label provider; the name and type headers are
	 * localized.
	 */
	private void createStructureColumns(
			BeckhoffAdsStructureLabelProvider strucutreLabelProvider) {
		TreeViewerColumn c = new TreeViewerColumn(structureTreeViewer, SWT.NONE);
		c.getColumn().setText(Loc.get("name"));
		c.getColumn().setWidth(150);
		c.setLabelProvider(strucutreLabelProvider);
		c = new TreeViewerColumn(structureTreeViewer, SWT.NONE);
		c.getColumn().setText(Loc.get("type"));
		c.getColumn().setWidth(150);
		c.setLabelProvider(strucutreLabelProvider);
		c = new TreeViewerColumn(structureTreeViewer, SWT.NONE);
		c.getColumn().setText("Offset");
		c.getColumn().setWidth(40);
		c.setLabelProvider(strucutreLabelProvider);
		c = new TreeViewerColumn(structureTreeViewer, SWT.NONE);
		c.getColumn().setText("bitSize");
		c.getColumn().setWidth(50);
		c.setLabelProvider(strucutreLabelProvider);
	}
	
	/**
	 * Rebuilds both lists from JSON such as
	 * {"symbols":[{"n":"MAIN.x","i":16448,"o":0,"b":1,"t":"BOOL"}],"structs":[{"n":"ST","b":16,"defs":[{"n":"a","o":0,"b":8,"t":"BYTE"}]}]},
	 * which yields one AdsSymbol and one AdsStructure with one AdsSymDef.
	 */
	private void loadAdsSymbols() {
		String config = (String) getPartNode().getPropertyValues().get("config");
		// Clearing first means a missing or empty config leaves both lists empty instead of
		// holding earlier entries.
		adsSymbols.clear();
		adsStructures.clear();
		
		if ((config == null)||(config.isEmpty())) {
			return;
		}
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(config);
			// Moves onto the top-level START_OBJECT; the loop below then goes from one field name
			// to the next.
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String objsField = jp.getCurrentName();
				// Steps from the field name onto its value, the START_ARRAY of the list; only the
				// "symbols" and "structs" fields are read.
				jp.nextToken();
				if ("symbols".equals(objsField)) {
					// Each pass starts on a symbol's START_OBJECT. The symbol is added before its
					// fields are read, so it is kept even when it has no fields.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						AdsSymbol s = new AdsSymbol();
						adsSymbols.add(s);
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String field = jp.getCurrentName();
							jp.nextToken();
							// Keys map to n = name, i = index group, o = offset, b = bit size and
							// t = type, in any order; other scalar keys are skipped.
							if ("n".equals(field))
								s.setName(jp.getValueAsString());
							else if ("i".equals(field))
								s.setIndexGroup(jp.getValueAsInt());
							else if ("o".equals(field))
								s.setOffset(jp.getValueAsInt());
							else if ("b".equals(field))
								s.setBitSize(jp.getValueAsInt());
							else if ("t".equals(field))
								s.setType(jp.getValueAsString());
						}
					}
				} else if ("structs".equals(objsField)) {
					// Same walk as for symbols, one START_OBJECT per structure.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						AdsStructure s = new AdsStructure();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String field = jp.getCurrentName();
							jp.nextToken();
							// A structure is added only when its "n" field is read, so a structure
							// without a name is dropped and a second "n" would add it again.
							if ("n".equals(field)) {
								s.setName(jp.getValueAsString());
								adsStructures .add(s);
                            } else if ("defs".equals(field)) {
                                // The defs list is attached before it is filled, so the structure
                                // sees every AdsSymDef parsed below.
                                List<AdsSymDef> symDefs = new LinkedList<AdsSymDef>();
                                s.setSymDefs(symDefs);
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    AdsSymDef sDef = new AdsSymDef();
                                    symDefs.add(sDef);
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        String defField = jp.getCurrentName();
                                        jp.nextToken();
                                        if ("n".equals(defField))
                                        	sDef.setName(jp.getValueAsString());
                                        else if ("o".equals(defField))
                                        	sDef.setOffset(jp.getValueAsInt());
    									else if ("b".equals(defField))
    										sDef.setBitSize(jp.getValueAsInt());
    									else if ("t".equals(defField))
    										sDef.setType(jp.getValueAsString());
                                    }
                                }
                            } else if ("b".equals(field)) {
								// A structure's own "b" is its total bit size, separate from the
								// bit sizes of its defs.
								s.setBitSize(jp.getValueAsInt());
							}
						}
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			// On malformed JSON the lists keep what was parsed before the error, for example the
			// symbols when only the "structs" part is broken.
			System.out.println("Error parsing json:" + e);
			return;
		} catch (IOException e) {
			// Other read errors are printed, and the lists likewise keep what was read up to that
			// point.
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void createAndUpdate() {
		// Sends the "createsym" command for this part node's id.
		foxService.sendCmd(getPartNode().getId(), "createsym");
	}
	
	/**
	 * Lets the user pick a .tpy file, then choose symbols in AdsImportDlg. OK with at least one
	 * symbol picked replaces the current lists and marks the part dirty.
	 */
	private void importAdsTpy() {
        // Open Dialog to select tpy File
		FileDialog dialog = new FileDialog(shell);
		dialog.setFilterExtensions(new String[] {
                "*.tpy" });
        String path = dialog.open();
        if (path != null) {
			// The file is rebuilt from the dialog's filter path and file name rather than taken
			// from the returned path.
			File file = new File(dialog.getFilterPath() + "/"
					+ dialog.getFileName());
			if (file.exists()) {
				// AdsImportTpy reads the chosen file, and the dialog also receives the current
				// symbol and structure lists.
				AdsImportTpy adsImport = new AdsImportTpy(file);
				// import all Symbols and Structures
				AdsImportDlg dlg = new AdsImportDlg(importButton.getShell(),
						adsImport, adsSymbols, adsStructures);
				// Cancelling the dialog leaves the lists and viewers unchanged.
				if (dlg.open() == Dialog.OK) {
					List<AdsSymbol> importSymbols = dlg.getSymbols();
                    // An empty or null symbol choice keeps the old symbols, structures and viewers
                    // and shows an error instead.
                    if ((importSymbols != null) && !importSymbols.isEmpty()) {
                        // always take all structures in Newly opened tpy File
                        adsStructures = adsImport.getStructures();
                        adsSymbols = importSymbols;
                        // The wrappers are rebuilt to match the new symbols. Both viewers then get
                        // fresh input because the list fields now point at new objects.
                        adsSymbolsInSelections = new LinkedList<AdsSymbolSelection>();
                		if (adsSymbols != null) {
                			for (AdsSymbol adsSymbol : adsSymbols)
                				adsSymbolsInSelections.add(new AdsSymbolSelection(adsSymbol, true));
                		}
                		symbolsTreeViewer.setInput(adsSymbolsInSelections);
                        structureTreeViewer.setInput(adsStructures);
                        // The change is only marked dirty here and is written out later by save.
                        setDirty(true);
                    } else {
                        MessageDialog.openError(shell, "No symbols found",
						"Please check if the export contains any symbol definitions");
                    }
				}
			} else {
				// A path that does not exist shows an error and changes nothing.
				MessageDialog.openError(shell, "File not found",
						".");
			}
		}
        
	}
	
	/**
	 * Only the tree that has keyboard focus is affected, so one call never deletes from both
	 * trees. Each tree is refreshed afterwards because its input list was changed in place.
	 */
	private void deleteSelected() {
		if ((structureTreeViewer!=null)&&(structureTreeViewer.getTree().isFocusControl())) {
			IStructuredSelection sel = (IStructuredSelection) structureTreeViewer.getSelection();
			// An empty selection skips the loop but still refreshes.
			if (sel.getFirstElement() != null) {
				for (Object object : sel.toArray()) {
					if (object instanceof AdsStructure) {
						adsStructures.remove(object);
						setDirty(true);
					} else if (object instanceof AdsSymDef) {
					}
				}
			}
			structureTreeViewer.refresh();
		}
		// Symbol rows can be single wrappers or groups, and each kind is handled below.
		if ((symbolsTreeViewer!=null)&&(symbolsTreeViewer.getTree().isFocusControl())) {
			IStructuredSelection sel = (IStructuredSelection) symbolsTreeViewer.getSelection();
			if (sel.getFirstElement() != null) {
				for (Object object : sel.toArray()) {
					if (object instanceof AdsSymbolSelection) {
						AdsSymbolSelection adsSymbolSelection = (AdsSymbolSelection) object;
						removeAdsSymbol(adsSymbolSelection);
						setDirty(true);
						System.out.println("delObject:"+ object);
					} else if (object instanceof AdsSymbolGroup) {
						System.out.println("delGroup:"+ object);
						// Deleting a group removes each of its member selections and their
						// symbols, but it does not remove the group object itself from any list.
						List<AdsSymbolSelection> symbols = ((AdsSymbolGroup)object).getAdsSymbols();
						if (symbols != null) {
							for (AdsSymbolSelection adsSymbolSelection : symbols) {
								removeAdsSymbol(adsSymbolSelection);
							}
							setDirty(true);
						}
					}
				}
			}
			// The refresh rebuilds the tree from the shortened adsSymbolsInSelections.
			symbolsTreeViewer.refresh();
		}
		
	}

	/**
	 * Removes the symbol from the saved list and its wrapper from the viewer input. Removing only
	 * one would leave the tree and the saved JSON out of step.
	 */
	private void removeAdsSymbol(AdsSymbolSelection symbolSelection) {
		adsSymbols.remove(symbolSelection.getAdsSymbol());
		adsSymbolsInSelections.remove(symbolSelection);
	}
	
    @Persist
    public void save(MDirtyable dirty) {
    	// Writes to the same "config" property that loadAdsSymbols reads, so the next load
    	// restores what was saved.
    	String config = createJsonFromSymbols();
		foxService.sendUpdateProperty("config", config, getPartNode().getId());
		// The dirty flag is cleared right after the update is sent.
		dirty.setDirty(false);
	}

	/**
	 * Any selected row, whether a symbol or a group, enables Delete.
	 */
	@SuppressWarnings("restriction")
	private void updateSelectedObjects() {
			IStructuredSelection sel = (IStructuredSelection) symbolsTreeViewer.getSelection();
			boolean isSelected = sel.getFirstElement() != null;
			deleteButton.setEnabled(isSelected);
	}

	/**
	 * Only AdsStructure rows count as deletable; a selection made up of AdsSymDef rows alone
	 * leaves the flag false.
	 */
	private void updateSelectedStructures() {
			IStructuredSelection sel = (IStructuredSelection) structureTreeViewer.getSelection();
			boolean isStructSelected = false;
			if (sel.getFirstElement() != null) {
				for (Object object : sel.toArray()) {
					if (object instanceof AdsStructure) {
						isStructSelected = true;
						break;
					} else if (object instanceof AdsSymDef) {
					}
				}
			}
			// the structure delete button is never created
			if (deleteButtonStruct != null)
				deleteButtonStruct.setEnabled(isStructSelected);
	}

	/**
	 * Nothing is released here; the SWT widgets are disposed together with their parent composite.
	 */
	@Override
	@PreDestroy
	public void dispose() {
	}

	/**
	 * Focus goes to the symbol tree, so a delete key press without a click targets symbols.
	 */
	@Override
	@Focus
	public void setFocus() {
		symbolsTreeViewer.getTree().setFocus();
	}

	/**
	 * Writes all ADS symbols and structures to a JSON string.
	 */
	private String createJsonFromSymbols() {
		// Produces the format that loadAdsSymbols reads. A symbol is written in the order i, n, o,
		// b, t, for example {"i":16448,"n":"MAIN.x","o":0,"b":1,"t":"BOOL"}, and the reader
		// accepts keys in any order.
		JsonFactory jFactory = new JsonFactory();
		try {
			StringWriter sw = new StringWriter(); 
			JsonGenerator jg = jFactory.createGenerator(sw);

			jg.writeStartObject();
			
			// symbols
			jg.writeArrayFieldStart("symbols");
			for (AdsSymbol s : adsSymbols) {
				jg.writeStartObject();
				jg.writeNumberField("i", s.getIndexGroup());
				jg.writeStringField("n", s.getName());
				jg.writeNumberField("o", s.getOffset());
				jg.writeNumberField("b", s.getBitSize());
				jg.writeStringField("t", s.getType());
				jg.writeEndObject();
			}
			jg.writeEndArray();
			
			// structs
			jg.writeArrayFieldStart("structs");
			for (AdsStructure s: adsStructures) {
				jg.writeStartObject();
				// "n" is written first for each structure, and the reader keeps a structure only
				// once its name is read.
				jg.writeStringField("n", s.getName());
				jg.writeNumberField("b", s.getBitSize());
				jg.writeArrayFieldStart("defs");
				// Every structure's defs are written, so each one needs a non-null list here.
				for (AdsSymDef d : s.getSymDefs()) {
					jg.writeStartObject(); // defs
					jg.writeStringField("n", d.getName());
					jg.writeNumberField("o", d.getOffset());
					jg.writeNumberField("b", d.getBitSize());
					jg.writeStringField("t", d.getType());
					jg.writeEndObject(); // defs
				}
				jg.writeEndArray();
				jg.writeEndObject();
			}
			jg.writeEndArray();
			jg.writeEndObject();
			// Closing flushes the generator into the StringWriter, so the string is complete only
			// after this call.
			jg.close();
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when writing fails; save then sends null as the config.
		return null;
	}
}
