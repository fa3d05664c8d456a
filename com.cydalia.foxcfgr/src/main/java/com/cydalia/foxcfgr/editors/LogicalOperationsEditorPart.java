/*
 * Builds an editor for a graph of logic bricks. The left pane holds three tables (inputs, outputs,
 * extra properties), all backed by one ModelInterfaceContainer. The right pane holds a toolbar of
 * brick buttons above a canvas whose figures live in a FigureContainer. On creation the interface
 * is restored from the part's "inoutprop" property, the figures and their connections from
 * "config", and the live values from the "values" output. Table edits update both the interface
 * container and the figures and mark the part dirty. "updateEvent" events refresh the shown
 * values, and save writes both JSON strings back through the service under the same property keys.
 */
package com.cydalia.foxcfgr.editors;

import com.cydalia.foxcfgr.editors.logicaloperations.AbstractFigureBrick;
import com.cydalia.foxcfgr.editors.logicaloperations.AddExtraPropertiesDialog;
import com.cydalia.foxcfgr.editors.logicaloperations.AddInputOutputDialog;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureBrickAndOr;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureBrickCalculate;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureBrickCompare;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureBrickCompareText;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureBrickEnd;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureBrickInvert;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureBrickPassOnChange;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureBrickSetValue;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureBrickStart;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureCanvas;
import com.cydalia.foxcfgr.editors.logicaloperations.FigureContainer;
import com.cydalia.foxcfgr.editors.logicaloperations.InputOutputPropertyContentProvider;
import com.cydalia.foxcfgr.editors.logicaloperations.InputOutputPropertyEditingSupport;
import com.cydalia.foxcfgr.editors.logicaloperations.InputOutputPropertyLabelProvider;
import com.cydalia.foxcfgr.editors.logicaloperations.ModelConnection;
import com.cydalia.foxcfgr.editors.logicaloperations.ModelContainer;
import com.cydalia.foxcfgr.editors.logicaloperations.ModelExtraProperty;
import com.cydalia.foxcfgr.editors.logicaloperations.ModelInputOutput;
import com.cydalia.foxcfgr.editors.logicaloperations.ModelInterfaceContainer;
import com.cydalia.foxcfgr.editors.logicaloperations.ModelObject;
import com.cydalia.foxcfgr.editors.logicaloperations.SetValueTypeDialog;
import com.cydalia.foxcfgr.editors.logicaloperations.ValueData;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.ui.ButtonBorder;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.i18n.Loc;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class LogicalOperationsEditorPart extends AbstractEditor {

	/**
	 * Interface model shared by all three tables, each of which uses it as viewer input; it is
	 * serialized to "inoutprop" on save.
	 */
	private ModelInterfaceContainer container;
	/**
	 * Created in createControls only after the table builders have run; the table listeners read
	 * this field at click time, so they see the finished instance.
	 */
	private FigureContainer fContainer;
	private FigureCanvas canvas;
	private TableViewer inputTableViewer;
	private TableViewer outputTableViewer;

	/**
	 * Order matters here: the interface container must exist and be filled before the table
	 * builders call setInput on it. The canvas and figure container must exist before stored
	 * bricks are rebuilt, because every brick constructor takes both.
	 */
	@PostConstruct
	public void createControls(Composite parent, MPart part) {
		this.setMPart(part);

		parent.setLayout(createGridLayoutNoSpace(1, true));
		
		container = new ModelInterfaceContainer();

		// Without the property the editor starts with an empty interface and empty tables.
		if (getPartNode().getPropertyValues().get("inoutprop") != null) {
			String inoutprop = (String) getPartNode().getPropertyValues().get("inoutprop");
			container.createDatasFromJson(inoutprop);
		}

		// Two-pane split: the tables pane and the canvas pane, sized 2:5 by the weights set
		// further down.
		SashForm sashForm = new SashForm(parent, SWT.NULL);
		sashForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		Composite inputsOutputsContainer = new Composite(sashForm, SWT.NULL);
		inputsOutputsContainer.setLayoutData(new GridData(GridData.BEGINNING, GridData.FILL, false, true));
		inputsOutputsContainer.setLayout(createGridLayoutNoSpace(1, true));

		Composite inputsCompositeContainer = new Composite(inputsOutputsContainer, SWT.NULL);
		GridData igd = new GridData(GridData.FILL, GridData.FILL, true, true);
		// The left pane asks for about 200 pixels, but the sash weights below still decide its
		// share of the width.
		igd.widthHint = 200;
		inputsCompositeContainer.setLayoutData(igd);
		// A grey outer composite with the default GridLayout margins around a white inner
		// composite draws a grey frame around each table section; the same pattern is repeated for
		// outputs and extra properties.
		inputsCompositeContainer.setBackground(new Color(Display.getCurrent(), 200, 200, 200));
		inputsCompositeContainer.setLayout(new GridLayout(1, true));
		
		Composite inputsComposite = new Composite(inputsCompositeContainer, SWT.NULL);
		inputsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		inputsComposite.setBackground(new Color(Display.getCurrent(), 255, 255, 255));
		createInputComponents(inputsComposite);

		Composite outputsCompositeContainer = new Composite(inputsOutputsContainer, SWT.NULL);
		outputsCompositeContainer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		outputsCompositeContainer.setBackground(new Color(Display.getCurrent(), 200, 200, 200));
		outputsCompositeContainer.setLayout(new GridLayout(1, true));
		
		Composite outputsComposite = new Composite(outputsCompositeContainer, SWT.NULL);
		outputsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		outputsComposite.setBackground(new Color(Display.getCurrent(), 255, 255, 255));
		createOutputComponents(outputsComposite);

		Composite extraDatasCompositeContainer = new Composite(inputsOutputsContainer, SWT.NULL);
		extraDatasCompositeContainer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		extraDatasCompositeContainer.setBackground(new Color(Display.getCurrent(), 200, 200, 200));
		extraDatasCompositeContainer.setLayout(new GridLayout(1, true));

		Composite extraDatasComposite = new Composite(extraDatasCompositeContainer, SWT.NULL);
		extraDatasComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		extraDatasComposite.setBackground(new Color(Display.getCurrent(), 255, 255, 255));
		createExtraDatasComponents(extraDatasComposite);

		Composite connectionContainer = new Composite(sashForm, SWT.NULL);
		connectionContainer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 2));
		connectionContainer.setLayout(createGridLayoutNoSpace(1, true));

		Composite toolbarComposite = new Composite(connectionContainer, SWT.NULL);
		toolbarComposite.setBackground(new Color(Display.getCurrent(), 200, 200, 200));
		toolbarComposite.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		// Three columns: the label takes one and the button strip spans the other two.
		toolbarComposite.setLayout(new GridLayout(3, false));

		Label componentsLabel = new Label(toolbarComposite, SWT.NULL);
		componentsLabel.setText(Loc.get("components")+" : ");
		componentsLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		final Composite toolbarButtonsComposite = new Composite(toolbarComposite, SWT.NULL);
		// The strip's first child is a spacer that grabs the spare width, which pushes the brick
		// buttons to the right end.
		GridLayout toolbarButtonsCompositeGL = new GridLayout(10, false);
		toolbarButtonsCompositeGL.marginHeight = 0;
		toolbarButtonsCompositeGL.marginWidth = 0;
		toolbarButtonsComposite.setLayout(toolbarButtonsCompositeGL);
		toolbarButtonsComposite.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));

		Label spacer = new Label(toolbarButtonsComposite, SWT.NULL);
		spacer.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

		ImageButton compareButton = new ImageButton(toolbarButtonsComposite, "editor/logicaloperations/Compare",
				Loc.get("logical_compare"));

		ImageButton compareTextButton = new ImageButton(toolbarButtonsComposite,"editor/logicaloperations/CompareText",
				Loc.get("logical_compare_text"));

		ImageButton andOrButton = new ImageButton(toolbarButtonsComposite,"editor/logicaloperations/AndOr",
				Loc.get("logical_and_or"));
		ButtonBorder.setButtonBorder(toolbarButtonsComposite, ColorConstants.black);

		ImageButton calculateButton = new ImageButton(toolbarButtonsComposite,"editor/logicaloperations/Calculate",
				Loc.get("logical_calculate"));
		ButtonBorder.setButtonBorder(toolbarButtonsComposite, ColorConstants.black);

		ImageButton setValueButton = new ImageButton(toolbarButtonsComposite,"editor/logicaloperations/Set",
				Loc.get("logical_set_value"));

		ImageButton invertButton = new ImageButton(toolbarButtonsComposite,"editor/logicaloperations/Invert",
				Loc.get("logical_invert"));

		ImageButton passOnChangeButton = new ImageButton(toolbarButtonsComposite,"editor/logicaloperations/PassOnChange",
				Loc.get("logical_pass_on_change"));

		// Left pane gets 2/7 of the width and the canvas pane 5/7.
		sashForm.setWeights(new int[] {2, 5});

		// The figure container receives the part's dirty state object, the same one that is
		// cleared after the automatic start brick and on save.
		fContainer = new FigureContainer(dirty);

		canvas = new FigureCanvas(connectionContainer, fContainer);
		canvas.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		canvas.setBackground(new Color(Display.getCurrent(), 255, 255, 255));
		
		// Records whether the stored config already contained a start brick; if it did not, or
		// there was no config at all, a fresh one is added below.
		boolean startCreated = false;

		if (getPartNode().getPropertyValues().get("config") != null) {
			String config = (String) getPartNode().getPropertyValues().get("config");
			ModelContainer storage = new ModelContainer();
			storage.createDatasFromJson(config);

			if (storage != null && storage.getObjects() != null) {
				// Connections in storage refer to object ids, so each rebuilt figure is indexed by
				// its stored id in order to resolve the connection endpoints afterwards.
				Map<Long, AbstractFigureBrick> figuresByIndexes = new HashMap<Long, AbstractFigureBrick>();
				// End bricks are paired with outputs by position: the n-th TYPE_END object gets
				// the n-th output. For example, with outputs [A, B] and stored objects [Start,
				// End, Compare, End], the first End gets A and the second gets B. This relies on
				// the stored end objects keeping the order of the outputs.
				int indexOfEnd = 0;
				for (ModelObject so : storage.getObjects()) {
					AbstractFigureBrick abstractFigure = null;
					if (so.getType() == AbstractFigureBrick.TYPE_START) {
						abstractFigure = new FigureBrickStart(canvas, fContainer);
						startCreated = true;
					} else if (so.getType() == AbstractFigureBrick.TYPE_END) {
						abstractFigure = new FigureBrickEnd(canvas, fContainer, container.getOutputs().get(indexOfEnd), so);
						indexOfEnd++;
					} else if (so.getType() == AbstractFigureBrick.TYPE_COMPARE) {
						abstractFigure = new FigureBrickCompare(canvas, fContainer, so);
					} else if (so.getType() == AbstractFigureBrick.TYPE_COMPARE_TEXT) {
						abstractFigure = new FigureBrickCompareText(canvas, fContainer, so);
					} else if (so.getType() == AbstractFigureBrick.TYPE_CALCULATE) {
						abstractFigure = new FigureBrickCalculate(canvas, fContainer, so);
					} else if (so.getType() == AbstractFigureBrick.TYPE_AND_OR) {
						abstractFigure = new FigureBrickAndOr(canvas, fContainer, so);
					} else if (so.getType() == AbstractFigureBrick.TYPE_INVERT) {
						abstractFigure = new FigureBrickInvert(canvas, fContainer, so);
					} else if (so.getType() == AbstractFigureBrick.TYPE_SET_VALUE) {
						abstractFigure = new FigureBrickSetValue(canvas, fContainer, so);
					} else if (so.getType() == AbstractFigureBrick.TYPE_CHANGE_TYPE) {
						// no figure is created for this type
					} else if (so.getType() == AbstractFigureBrick.TYPE_PASS_ON_CHANGE) {
						abstractFigure = new FigureBrickPassOnChange(canvas, fContainer, so);
					}
					// Types that produce no figure are neither placed nor indexed.
					if (abstractFigure != null) {
						// Restored bricks keep their stored canvas coordinates.
						fContainer.addFigure(abstractFigure, so.getX(), so.getY());
						figuresByIndexes.put(so.getId(), abstractFigure);
					}
				}
				// Inputs and extra properties are pushed only after every brick exists, so every
				// restored brick receives them.
				fContainer.updateInputs(container.getInputs());
				fContainer.updateExtraProperties(container.getExtraProperties());
				if (storage.getConnections() != null) {
					for (ModelConnection sc : storage.getConnections()) {
						// The source side uses an out-point and the target side an in-point, each
						// chosen by the stored point index on its own figure.
						ImageFigure source = figuresByIndexes.get(sc.getSourceId()).getOutConnectionPointByIndex(sc.getSourcePointIndex());
						ImageFigure target = figuresByIndexes.get(sc.getTargetId()).getInConnectionPointByIndex(sc.getTargetPointIndex());
						fContainer.createConnection(source, target);
					}
				}
				// Runs once after all connections exist.
				fContainer.updateAllConnections();
			}
			// Applies the last known values from the part's "values" output, in the format parsed
			// by updateValues.
			updateValues((String) getPartNode().getOutputValues().get("values"));
		}

		if (!startCreated) {
			final FigureBrickStart startFigure = new FigureBrickStart(canvas, fContainer);
			fContainer.addFigure(startFigure);
			// Resets the dirty flag after this automatic addition, so a freshly opened editor does
			// not show as modified.
			dirty.setDirty(false);
		}


		// Each toolbar button adds a new, unconfigured brick of its kind on mouse down. It uses
		// the constructor without a stored model object and the addFigure overload without
		// coordinates.
		compareButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				final FigureBrickCompare compareFigure = new FigureBrickCompare(canvas, fContainer);
				fContainer.addFigure(compareFigure);
				super.mouseDown(e);
			}
		});		

		andOrButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				final FigureBrickAndOr andOrdFigure = new FigureBrickAndOr(canvas, fContainer);
				fContainer.addFigure(andOrdFigure);
				super.mouseDown(e);
			}
		});

		calculateButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				final FigureBrickCalculate calculateFigure = new FigureBrickCalculate(canvas, fContainer);
				fContainer.addFigure(calculateFigure);
				super.mouseDown(e);
			}
		});

		compareTextButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				final FigureBrickCompareText compareTextFigure = new FigureBrickCompareText(canvas, fContainer);
				fContainer.addFigure(compareTextFigure);
				super.mouseDown(e);
			}
		});

		setValueButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				// A set-value brick needs a value type chosen first; cancelling the dialog adds
				// nothing.
				final SetValueTypeDialog dialog = new SetValueTypeDialog(Display.getCurrent().getActiveShell());
				int dialogOpen = dialog.open();
				if (dialogOpen == Dialog.OK) {
					final FigureBrickSetValue setValueFigure = new FigureBrickSetValue(canvas, fContainer, dialog.getType());
					fContainer.addFigure(setValueFigure);
				}
				super.mouseDown(e);
			}
		});

		invertButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				final FigureBrickInvert invertFigure = new FigureBrickInvert(canvas, fContainer);
				fContainer.addFigure(invertFigure);
				super.mouseDown(e);
			}
		});

		passOnChangeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				final FigureBrickPassOnChange passOnChangeFigure = new FigureBrickPassOnChange(canvas, fContainer);
				fContainer.addFigure(passOnChangeFigure);
				super.mouseDown(e);
			}
		});

	}

	/**
	 * GridLayout with all margins and spacings at zero, used for containers that should sit flush
	 * with their children.
	 */
	private GridLayout createGridLayoutNoSpace(int numColumns, boolean makeColumnsEqualWidth) {
		GridLayout gl = new GridLayout(numColumns, makeColumnsEqualWidth);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		return gl;
	}

	/**
	 * Three-column grid: the header label grabs the width, followed by the delete and add buttons,
	 * and the table spans all three columns below them.
	 */
	private void createInputComponents(Composite inputComposite) {
		inputComposite.setLayout(new GridLayout(3, false));

		Label headerLabel = new Label(inputComposite, SWT.NULL);
		headerLabel.setText("Inputs"+" : ");
		headerLabel.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

		final ImageButton removeButton = new ImageButton(inputComposite, "Delete", Loc.get("delete"));
		final ImageButton addButton = new ImageButton(inputComposite, "cmd_Add", Loc.get("add"));

		// The Boolean handed to the content provider tells the three tables apart: true here,
		// false for outputs and null for extra properties.
		inputTableViewer = createInputOutputTableViewer(inputComposite, true);
		createInputOutputPropertyColumns(inputTableViewer, (InputOutputPropertyLabelProvider) inputTableViewer.getLabelProvider(), true);
		inputTableViewer.setInput(container);
		inputTableViewer.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));

		// Sets the initial enabled state; the selection listener below keeps it current.
		checkDeleteButton(inputTableViewer, removeButton);

		inputTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkDeleteButton(inputTableViewer, removeButton);
			}
		});

		removeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				// Removal goes by table row index, which assumes the rows are in the same order as
				// container.getInputs(). The input is fetched before removal so the figures can be
				// told exactly which one was removed (false); the add action passes true with the
				// new item.
				if (inputTableViewer.getTable().getSelectionIndex() > -1) {
					ModelInputOutput input =  container.getInputs().get(inputTableViewer.getTable().getSelectionIndex());
					container.removeInput(inputTableViewer.getTable().getSelectionIndex());
					inputTableViewer.refresh();
					fContainer.updateInputs(container.getInputs(), false, input);
					fContainer.setDirty();
				}
				super.mouseDown(e);
			}
		});

		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				final AddInputOutputDialog dialog = new AddInputOutputDialog(addButton.getShell(), true);
				int dialogOpen = dialog.open();
				if (dialogOpen == Dialog.OK) {
					// New inputs get the next free input key and default to SEND_TYPE_ALWAYS; the
					// user can change the send mode later in the table.
					ModelInputOutput input = new ModelInputOutput(true, dialog.getType(), container.getNextFreeInputKey(), dialog.getNameText(), ModelInputOutput.SEND_TYPE_ALWAYS, dialog.getUnit());
					container.addInput(input);
					inputTableViewer.refresh();
					fContainer.updateInputs(container.getInputs(), true, input);
					fContainer.setDirty();
				}
				super.mouseDown(e);
			}
		});

	}

	private void createOutputComponents(Composite outputComposite) {
		outputComposite.setLayout(new GridLayout(3, false));

		Label headerLabel = new Label(outputComposite, SWT.NULL);
		headerLabel.setText("Outputs"+" : ");
		headerLabel.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

		final ImageButton removeButton = new ImageButton(outputComposite, "Delete", Loc.get("delete"));
		final ImageButton addButton = new ImageButton(outputComposite, "cmd_Add", Loc.get("add"));

		outputTableViewer = createInputOutputTableViewer(outputComposite, false);
		createInputOutputPropertyColumns(outputTableViewer, (InputOutputPropertyLabelProvider) outputTableViewer.getLabelProvider(), true);
		outputTableViewer.setInput(container);
		outputTableViewer.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));

		checkDeleteButton(outputTableViewer, removeButton);

		outputTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkDeleteButton(outputTableViewer, removeButton);
			}
		});

		removeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				if (outputTableViewer.getTable().getSelectionIndex() > -1) {
					// Unlike inputs, outputs are removed by the selected element rather than by
					// index. The End brick bound to the output's key is then removed from the
					// canvas as well.
					final IStructuredSelection sel = outputTableViewer.getStructuredSelection();
					if (sel.getFirstElement() != null) {						
						ModelInputOutput output =  (ModelInputOutput) sel.getFirstElement();
						container.removeOutput(output);
						outputTableViewer.refresh();
						fContainer.removeFigure(fContainer.getFigureEndByKey(output.getKey()));
						fContainer.setDirty();
					}
				}
				super.mouseDown(e);
			}
		});

		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				final AddInputOutputDialog dialog = new AddInputOutputDialog(addButton.getShell(), false);
				int dialogOpen = dialog.open();
				if (dialogOpen == Dialog.OK) {
					ModelInputOutput output = new ModelInputOutput(false, dialog.getType(), container.getNextFreeOutputKey(), dialog.getNameText(), ModelInputOutput.SEND_TYPE_ALWAYS, dialog.getUnit());
					container.addOutput(output);
					outputTableViewer.refresh();
					// Each new output gets its own End brick. This keeps the one-End-per-output
					// pairing that restoring from config relies on.
					fContainer.addFigure(new FigureBrickEnd(canvas, fContainer, output));
					fContainer.setDirty();
				}
				super.mouseDown(e);
			}
		});
	}

	private void createExtraDatasComponents(Composite extraPropertiesComposite) {
		extraPropertiesComposite.setLayout(new GridLayout(3, false));

		Label headerLabel = new Label(extraPropertiesComposite, SWT.NULL);
		headerLabel.setText("Extra properties"+" : ");
		headerLabel.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

		final ImageButton removeButton = new ImageButton(extraPropertiesComposite, "Delete", Loc.get("delete"));
		final ImageButton addButton = new ImageButton(extraPropertiesComposite, "cmd_Add", Loc.get("add"));

		// A null flag selects the extra-properties content.
		final TableViewer extraPropertiesTableViewer = createInputOutputTableViewer(extraPropertiesComposite, null);

		// false leaves out the send column, so extra properties have only name and unit.
		createInputOutputPropertyColumns(extraPropertiesTableViewer, (InputOutputPropertyLabelProvider) extraPropertiesTableViewer.getLabelProvider(), false);
		extraPropertiesTableViewer.setInput(container);
		extraPropertiesTableViewer.getTable().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));

		checkDeleteButton(extraPropertiesTableViewer, removeButton);

		extraPropertiesTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				checkDeleteButton(extraPropertiesTableViewer, removeButton);
			}
		});

		removeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				if (extraPropertiesTableViewer.getTable().getSelectionIndex() > -1) {
					// Removed by row index; the figures then receive the complete new list rather
					// than the single removed item.
					container.removeExtraProperty(extraPropertiesTableViewer.getTable().getSelectionIndex());
					extraPropertiesTableViewer.refresh();
					fContainer.updateExtraProperties(container.getExtraProperties());
					fContainer.setDirty();
				}
				super.mouseDown(e);
			}
		});

		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				final AddExtraPropertiesDialog dialog = new AddExtraPropertiesDialog(addButton.getShell());
				int dialogOpen = dialog.open();
				if (dialogOpen == Dialog.OK) {
					// The key comes from the container's next free property key, so repeated adds
					// get distinct keys as long as the container tracks them.
					ModelExtraProperty extraProperty = new ModelExtraProperty(dialog.getType(), dialog.getNameText(), container.getNextFreePropertyKey(), dialog.getUnit());
					container.addExtraProperty(extraProperty);
					extraPropertiesTableViewer.refresh();
					fContainer.updateExtraProperties(container.getExtraProperties());
					fContainer.setDirty();
				}
				super.mouseDown(e);
			}
		});
	}

	/**
	 * Each table gets its own label and content provider instance; the label provider is also cast
	 * back and reused for the column labels.
	 */
	private TableViewer createInputOutputTableViewer(Composite composite, Boolean input) {
		TableViewer tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);

		tableViewer.setLabelProvider(new InputOutputPropertyLabelProvider(foxService));
		tableViewer.setContentProvider(new InputOutputPropertyContentProvider(input));

		return tableViewer;
	}

	/**
	 * Enables delete only when the table has rows and one is selected. An empty table or a table
	 * with no selection (index -1) disables it.
	 */
	private void checkDeleteButton(TableViewer tableViewer, final ImageButton deleteButton) {
		if (tableViewer.getTable().getItemCount() < 1) {
			deleteButton.setEnabled(false);
		} else if (tableViewer.getTable().getSelectionIndex() > -1) {
			deleteButton.setEnabled(true);
		} else {
			deleteButton.setEnabled(false);
		}
	}

	/**
	 * The name column has no editing support, so it is read-only. The unit column and the optional
	 * send column are editable, with column indexes 1 and 2 passed to the editing support together
	 * with the dirty state. The flag is true for inputs and outputs and false for extra
	 * properties.
	 */
	private void createInputOutputPropertyColumns(final TableViewer viewer, InputOutputPropertyLabelProvider labelProvider, boolean inputOrOutput) {
		final TableViewerColumn nameColumn = new TableViewerColumn(viewer, SWT.NONE);
		nameColumn.getColumn().setText(Loc.get("name"));
		nameColumn.getColumn().setWidth(100);
		nameColumn.setLabelProvider(labelProvider);

		final TableViewerColumn unitColumn = new TableViewerColumn(viewer, SWT.NONE);
		unitColumn.getColumn().setText(Loc.get("unit"));
		unitColumn.getColumn().setWidth(80);
		unitColumn.setLabelProvider(labelProvider);
		unitColumn.setEditingSupport(new InputOutputPropertyEditingSupport(viewer, dirty, 1));

		if (inputOrOutput) {
			final TableViewerColumn sendColumn = new TableViewerColumn(viewer, SWT.NONE);
			sendColumn.getColumn().setText(Loc.get("send"));
			sendColumn.getColumn().setWidth(80);
			sendColumn.setLabelProvider(labelProvider);
			sendColumn.setEditingSupport(new InputOutputPropertyEditingSupport(viewer, dirty, 2));
		}
	}

	/**
	 * E4 injects this method for events on the "updateEvent" topic and delivers them on the UI
	 * thread. Only events keyed "values" are handled, and the payload is read from the "#" entry
	 * of the event's value map.
	 */
	@Inject @Optional
	private void getNotifiedValues(@UIEventTopic("updateEvent") FoxEvent event) {
		if (event != null && event.getKey() != null && event.getKey().equals("values")) {
			updateValues(event.getValues().get("#").toString());
		}
	}

	/**
	 * Parses '#'-separated entries, each made of three comma-separated fields: figure id, an
	 * integer and a text. For example, "12,1,ON#15,0,3.5" gives {12 → (1, "ON"), 15 → (0, "3.5")}.
	 * Entries with any other field count are skipped, including texts that contain a comma. A
	 * non-numeric id or integer throws NumberFormatException. For null or empty data the figures
	 * still receive an empty map.
	 */
	private void updateValues(String data) {
		Map<Long, ValueData> valuesByAbstractFigureId = new HashMap<Long, ValueData>();
		if (data != null && !data.equals("")) {
			String[] oneValueArray = data.split("#");
			if (oneValueArray != null && oneValueArray.length > 0) {
				for (String oneValue : oneValueArray) {
					String[] oneValueData = oneValue.split(",");
					if (oneValueData != null && oneValueData.length == 3) {
						valuesByAbstractFigureId.put(Long.parseLong(oneValueData[0]),
								new ValueData(Integer.parseInt(oneValueData[1]), oneValueData[2]));
					}
				}
			}
		}

		fContainer.updateValues(valuesByAbstractFigureId);
	}
	
	@Override
	public void dispose() {

	}

	@Override
	public void setFocus() {

	}

    /**
     * E4 calls this when the part is saved. If the figure container yields no storage, nothing is
     * sent and the part stays dirty. Otherwise both JSON strings are sent under the part node's
     * id, using the same "inoutprop" and "config" keys that createControls reads back.
     */
    @Persist
    public void save(final MDirtyable dirty) {
    	final ModelContainer storage = fContainer.createStorage();
    	if (storage != null) {
            foxService.sendUpdateProperty("inoutprop", container.getDatasToJson(), getPartNode().getId());
            foxService.sendUpdateProperty("config", storage.getDatasToJson(), getPartNode().getId());
            dirty.setDirty(false);
        }
    }
	
}
