/*
 * Holds the bricks of a logical-operations diagram and the connection lines between their anchor
 * figures on a scalable draw2d pane, and handles selection, a function-object picker overlay, the
 * line being drawn with the mouse, variable naming and saving to a ModelContainer. Each line joins
 * an anchor nested inside one brick to an anchor inside another, and getParentFigure climbs the
 * parent chain to find the owning brick. When a line is added, removed or its source changes,
 * refreshConnection resets the target brick's function objects to those that all of its source
 * bricks offer, then repeats this for lines leaving that brick, so changes flow down the chain.
 * Edits that change the diagram call setDirty, which flags the MDirtyable passed to the
 * constructor.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Klasse, um alle Figuren und Elemente im Figure einzubetten und diese zu verwalten 
 */
public class FigureContainer extends ScalableFreeformLayeredPane {
	/**
	 * Marked dirty by setDirty after edits; this class only ever sets it to true and never clears
	 * it.
	 */
	private MDirtyable dirty;
	/** Liste aller Figuren */
	private List<AbstractFigureBrick> figures = new LinkedList<AbstractFigureBrick>();
	/** Liste aller Verbindungen zwischen den Figuren */
	private List<ConnectionLine> connectionLines = new LinkedList<ConnectionLine>();
	/** Current selected element */
	private AbstractFigureBrick currentSelected;
	/** Current selected line */
	private ConnectionLine currentSelectedLine;
	/** Flag, ob eine Selection sich geaendert hat */
	private boolean currentSelectedChanged = false;
	/** Figure for selection of available functionobjects */
	private SelectionFigure selectionFigure;
	/** Point of mouse location on the figure area */
	private Point mousePoint = new Point(0, 0);
	/** Element of a new interconnection line, which will connect two figures */
	private ConnectionLine liveConnectionLine;

	/**
	 * Constructor of FigureContainer
	 * @param dirty dirty-Object, das bei Aenderungen als dirty markiert wird
	 */
	public FigureContainer(MDirtyable dirty) {
		this.dirty = dirty;
	}

	/**
	 * Gives the inputs to the first FigureBrickStart in the list, then refreshes every line
	 * starting in that brick so downstream bricks recompute their function objects. Lines without
	 * a source anchor are skipped. If there is no start brick, nothing happens.
	 */
	public void updateInputs(List<ModelInputOutput> inputs) {
		for (AbstractFigureBrick figure : figures) {
			if (figure instanceof FigureBrickStart) {
				FigureBrickStart figureStart = (FigureBrickStart) figure;
				figureStart.setDatas(inputs);
				
				for (ConnectionLine cl : connectionLines) {
					if (cl.getSourcePoint() != null) {
						AbstractFigureBrick sourceFigure = getParentFigure(cl.getSourcePoint());
						if (figureStart.equals(sourceFigure)) {
							refreshConnection(cl);
						}
					}
				}
				// Only the first start brick found is updated; the method returns right after
				// handling it.
				return;
			}
		}
	}

	/**
	 * Same flow as the list variant, but the start brick applies a single added or removed input
	 * instead of replacing the whole list.
	 */
	public void updateInputs(List<ModelInputOutput> inputs, boolean add, ModelInputOutput input) {
		for (AbstractFigureBrick figure : figures) {
			if (figure instanceof FigureBrickStart) {
				FigureBrickStart figureStart = (FigureBrickStart) figure;
				figureStart.updateDatas(add, input);
				
				for (ConnectionLine cl : connectionLines) {
					if (cl.getSourcePoint() != null) {
						AbstractFigureBrick sourceFigure = getParentFigure(cl.getSourcePoint());
						if (figureStart.equals(sourceFigure)) {
							refreshConnection(cl);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Same pattern for extra properties: update the first start brick, then refresh its outgoing
	 * lines.
	 */
	public void updateExtraProperties(List<ModelExtraProperty> extraProperties) {
		for (AbstractFigureBrick figure : figures) {
			if (figure instanceof FigureBrickStart) {
				FigureBrickStart figureStart = (FigureBrickStart) figure;
				figureStart.setExtraProperties(extraProperties);
				
				for (ConnectionLine cl : connectionLines) {
					if (cl.getSourcePoint() != null) {
						AbstractFigureBrick sourceFigure = getParentFigure(cl.getSourcePoint());
						if (figureStart.equals(sourceFigure)) {
							refreshConnection(cl);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Refreshes the lines leaving the first start brick without changing its data. Because
	 * refreshConnection recurses, this reaches every brick downstream of the start brick.
	 */
	public void updateAllConnections() {
		for (AbstractFigureBrick figure : figures) {
			if (figure instanceof FigureBrickStart) {
				FigureBrickStart figureStart = (FigureBrickStart) figure;
				
				for (ConnectionLine cl : connectionLines) {
					if (cl.getSourcePoint() != null) {
						AbstractFigureBrick sourceFigure = getParentFigure(cl.getSourcePoint());
						if (figureStart.equals(sourceFigure)) {
							refreshConnection(cl);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Start and end bricks are skipped. Each other brick gets the value stored under its id, or
	 * null when the map has no entry for it.
	 */
	public void updateValues(Map<Long,ValueData> valuesByAbstractFigureId) {
		if (figures != null && figures.size() > 0) {
			for (AbstractFigureBrick figure : figures) {
				if (!(figure instanceof FigureBrickStart) && !(figure instanceof FigureBrickEnd)) {
					ValueData value = valuesByAbstractFigureId.get(figure.getId());
					figure.updateValue(value);
				}
			}
		}
	}

	/**
	 * Im Container eine neue Figur hinzufügen
	 * @param figure Gewuenschtes Figure
	 */
	public void addFigure(AbstractFigureBrick figure) {
		// Default placement: the first brick goes to (20,30). Later bricks sit 20 px to the right
		// of the last brick that is not an end brick. Example: that brick is at (20,30) with width
		// 100, so the new one goes to (140,30).
		add(figure);
		
		int x = 20;
		int y = 30;
		
		if (figures.size() > 0) {
			// Requires at least one brick in the list that is not a FigureBrickEnd, because the
			// helper walks backwards without a lower bound.
			AbstractFigureBrick lastFigure = getLastCreatedFigureWithoutOutput();
			
			// The constraint is read back as a Rectangle, matching the Rectangle constraints this
			// class sets in both addFigure overloads.
			Rectangle rectangle = (Rectangle)getLayoutManager().getConstraint(lastFigure);
			y = rectangle.getLocation().y;
			x = rectangle.getLocation().x + rectangle.getSize().width + 20;
		}
		getLayoutManager().setConstraint(figure, new Rectangle(new Point(x, y), new Dimension(figure.getFixWidth(), figure.getPreferredSize().height)));
		figures.add(figure);
		
		setDirty();
		
		// Clears the old selection before the new brick is shown selected, so only one brick is
		// highlighted.
		deselectAll();
		
		figure.refreshEditConstraint();
		figure.setEditComponentsVisible(true);
		figure.setSelection(true);
		
		select(figure);
		// select sets the changed flag; resetting it here means adding a brick does not count as a
		// selection change for callers polling isCurrentSelectionChanged.
		currentSelectedChanged = false;
	}
	
	/**
	 * Walks from the end of the list and skips end bricks, returning the newest brick of any other
	 * kind.
	 */
	private AbstractFigureBrick getLastCreatedFigureWithoutOutput() {
		AbstractFigureBrick lastFigure = null;
		
		boolean ending = true;
		int index = figures.size() - 1;
		
		while (ending) {
			lastFigure = figures.get(index);
			if (lastFigure instanceof FigureBrickEnd) {
				index--;
			} else {
				ending = false;
			}
		}
		
		return lastFigure;
	}

	/**
	 * Im Container eine neue Figur hinzufügen
	 * @param figure
	 * @param x Position auf der X-Achse
	 * @param y Position auf der Y-Achse
	 */
	public void addFigure(AbstractFigureBrick figure, int x, int y) {
		// Unlike the other overload, this one neither marks the container dirty nor changes the
		// selection.
		add(figure);
		getLayoutManager().setConstraint(figure, new Rectangle(new Point(x, y), new Dimension(figure.getFixWidth(), figure.getPreferredSize().height)));
		figures.add(figure);
	}

	/**
	 * Aus dem Container eine Figur entfernen
	 * @param figure dessen Figur
	 */
	public void removeFigure(AbstractFigureBrick figure) {
		// Only the brick itself is removed; lines attached to it stay in connectionLines.
		remove(figure);
		figures.remove(figure);
		setDirty();
	}

	/**
	 * Add selection figure over another clicked figure. This selection figure will contain a list of all available functionobjects.
	 * While a connection line is being created, it won't be added.
	 * @param selectionFigure Figure for selections of functionobject
	 * @param parent Current clicked figure
	 */
	public void addSelectionFigure(SelectionFigure selectionFigure, AbstractFigureBrick parent) {
		// No picker is shown while a line is being drawn.
		if (liveConnectionLine != null) return;
		this.selectionFigure = selectionFigure;
		
		add(selectionFigure);
		// The overlay sits at the clicked brick's location, with the brick's width and its own
		// preferred height.
		Rectangle rectangle = (Rectangle)getLayoutManager().getConstraint(parent);
		getLayoutManager().setConstraint(selectionFigure, new Rectangle(new Point(rectangle.x, rectangle.y), new Dimension(rectangle.width, selectionFigure.getPreferredSize().height)));
		
		// All bricks are disabled while the overlay is open; removeSelectionFigure enables them
		// again.
		for (AbstractFigureBrick figure : figures) {
			figure.enabled(false);
		}
	}

	/**
	 * Remove selection figure, which contains a list of all available functionobjects
	 */
	public void removeSelectionFigure() {
		if (selectionFigure != null) {
			remove(selectionFigure);

			for (AbstractFigureBrick figure : figures) {
				figure.enabled(true);
			}
			
			setDirty();
		}
	}
	
	/**
	 * Treats the extra data of each end brick as a ModelInputOutput and returns the first end
	 * brick whose key equals the given key, or null if none matches.
	 */
	public FigureBrickEnd getFigureEndByKey(String key) {
		for (AbstractFigureBrick figure : figures) {
			if (figure instanceof FigureBrickEnd) {
				FigureBrickEnd end = (FigureBrickEnd) figure;
				
				if (end.getExtraData() != null) {
					ModelInputOutput output = (ModelInputOutput) end.getExtraData();
					if (output.getKey().equals(key)) {
						return end;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Öffnet einen Dialog, um die Einstellungen es Figures zu editieren
	 * @param abstractFigure Zu editierendes Figure
	 */
	public void openEditor(AbstractFigureBrick abstractFigure) {
		// Start and end bricks have no editor. On OK the variable is either cleared or rebuilt
		// from the dialog's name and overwrite flag, keeping the function object's current
		// variable type. Cancel changes nothing and leaves the dirty state alone.
		if (abstractFigure instanceof FigureBrickStart || abstractFigure instanceof FigureBrickEnd) return;
		EditAbstractFigureDialog editDialog = new EditAbstractFigureDialog(Display.getCurrent().getActiveShell(), abstractFigure, getAvailableVariableNames());
		if (editDialog.open() == Window.OK) {
			if (editDialog.isNoVariable()) {
				abstractFigure.getCurrentFunctionObject().setVariable(null);
			} else {
				int type = abstractFigure.getCurrentFunctionObject().getVariableType();
				abstractFigure.getCurrentFunctionObject().setVariable(new FunctionObjectVariable(editDialog.getVariable(), type, editDialog.isVariableOverwriten()));				
			}
			// Passes the variable's previous name so the brick can update its shown text.
			abstractFigure.updateVariableText(editDialog.getOldVariable());
			setDirty();
		}
	}
	
	/**
	 * Öffnet einen Dialog, um die Einstellungen es Figures zu editieren
	 * @param abstractFigure Zu editierendes Figure
	 * @param possibleVariableTypes Possible variable types
	 */
	public void openEditor(AbstractFigureBrick abstractFigure, List<Integer> possibleVariableTypes) {
		// Same as the other overload, but the dialog limits the choice of type, and the chosen
		// type is written to the function object afterwards.
		if (abstractFigure instanceof FigureBrickStart || abstractFigure instanceof FigureBrickEnd) return;
		EditAbstractFigureDialog editDialog = new EditAbstractFigureDialog(Display.getCurrent().getActiveShell(), abstractFigure, getAvailableVariableNames(), possibleVariableTypes);
		if (editDialog.open() == Window.OK) {
			if (editDialog.isNoVariable()) {
				abstractFigure.getCurrentFunctionObject().setVariable(null);
			} else {
				int type = abstractFigure.getCurrentFunctionObject().getVariableType();
				abstractFigure.getCurrentFunctionObject().setVariable(new FunctionObjectVariable(editDialog.getVariable(), type, editDialog.isVariableOverwriten()));	
			}
			abstractFigure.getCurrentFunctionObject().setVariableType(editDialog.getVariableType());
			abstractFigure.updateVariableText(editDialog.getOldVariable());
			setDirty();
		}
	}

	/**
	 * Alle vorschlagbaren Namen für ein Variable sammeln
	 * @return Liste mit allen zu erstellenden Variablennamen
	 */
	private List<String> getAvailableVariableNames() {
		// Collects the name of every variable of every brick's current function object. Duplicates
		// are kept, and bricks with no function object or no variables are skipped.
		if (figures != null) {
			List<String> availableVariableNames = new LinkedList<String>();
			
			for (AbstractFigureBrick abstractFigure : figures) {
				if (abstractFigure.getCurrentFunctionObject() != null && abstractFigure.getCurrentFunctionObject().getVariables() != null) {
					for (FunctionObjectVariable variable : abstractFigure.getCurrentFunctionObject().getVariables()) {
						availableVariableNames.add(variable.getName());
					}
				}
			}
		
			return availableVariableNames;
		}
		return null;
	}

	/**
	 * Passing null clears currentSelected and the changed flag but does not unhighlight the
	 * previous brick; use deselectAll for that. Brick and line selection are stored separately.
	 */
	public void select(AbstractFigureBrick abstractFigure) {
		currentSelected = abstractFigure;
		if (abstractFigure != null) {
			abstractFigure.setSelection(true);
			currentSelectedChanged = true;
		} else {
			currentSelectedChanged = false;
		}
	}

	/**
	 * Same rules as the brick variant, applied to the selected line.
	 */
	public void select(ConnectionLine connectionLine) {
		currentSelectedLine = connectionLine;
		if (currentSelectedLine != null) {
			currentSelectedLine.setSelection(true);
			currentSelectedChanged = true;
		} else {
			currentSelectedChanged = false;
		}
	}

	/**
	 * Unhighlights and clears both the selected brick and the selected line; the changed flag is
	 * left as it is.
	 */
	public void deselectAll() {
		if (currentSelected != null) {
			currentSelected.setSelection(false);
			currentSelected = null;
		}
		if (currentSelectedLine != null) {
			currentSelectedLine.setSelection(false);
			currentSelectedLine = null;
		}
	}

	/**
	 * Order of precedence: a line being drawn is discarded first; otherwise the selected brick is
	 * deleted; otherwise the selected line is deleted.
	 */
	public void deleteSelected() {
		if (getLiveConnectionLine() != null) {
			removeLiveConnectionLine();
		}
		else if (currentSelected != null) {
			// Start and end bricks cannot be deleted, and they stay selected.
			if (currentSelected instanceof FigureBrickStart || currentSelected instanceof FigureBrickEnd) return;
			figures.remove(currentSelected);
			remove(currentSelected);
			
			// Eine vorhandene Connection ermitteln, die das zuloeschende Element enthaelt
			List<ConnectionLine> connectionsToDelete = new LinkedList<ConnectionLine>();
			for (ConnectionLine cLine : connectionLines) {
				AbstractFigureBrick abstractFigureS = getParentFigure(cLine.getSourcePoint());
				AbstractFigureBrick abstractFigureT = getParentFigure(cLine.getTargetPoint());
				if (abstractFigureS.equals(currentSelected) || abstractFigureT.equals(currentSelected)) {
					connectionsToDelete.add(cLine);
				}
			}
			// Connections loeschen
			for (ConnectionLine cLine : connectionsToDelete) {
				deleteConnectionLine(cLine);
			}

			// The brick's variable, delete and settings figures are removed from this pane
			// separately from the brick itself.
			if (currentSelected.getVariableFigure() != null) {
				remove(currentSelected.getVariableFigure());
			}
			if (currentSelected.getDeleteFigure() != null) {
				remove(currentSelected.getDeleteFigure());
			}
			if (currentSelected.getSettingsFigure() != null) {
				remove(currentSelected.getSettingsFigure());
			}
			setDirty();
			currentSelected = null;
		}
		else if (currentSelectedLine != null) {
			deleteConnectionLine(currentSelectedLine);
			currentSelectedLine = null;
		}
	}

	/**
	 * This line is removed and refreshTargetParent recomputes the target's function objects from
	 * the sources that remain. Then lines leaving the target brick are refreshed.
	 */
	private void deleteConnectionLine(ConnectionLine conLine) {
		connectionLines.remove(conLine);
		// The line's delete button is also a child of this pane, so it is removed as well.
		remove(conLine.getDeleteButton());
		remove(conLine);
		setDirty();
		// This runs after the line has been removed from connectionLines, so the deleted line's
		// source no longer counts toward the target's function objects.
		refreshTargetParent(conLine.getTargetPoint());
		if (conLine.getTargetPoint() != null) {
			AbstractFigureBrick targetFigure = getParentFigure(conLine.getTargetPoint());
			
			for (ConnectionLine cl : connectionLines) {
				if (cl.getSourcePoint() != null) {
					AbstractFigureBrick sourceFigure = getParentFigure(cl.getSourcePoint());
					if (targetFigure.equals(sourceFigure)) {
						refreshConnection(cl);
					}
				}
			}
		}
	}

	/**
	 * Climbs the parent chain recursively until it reaches an AbstractFigureBrick. Example: an
	 * anchor inside a panel inside a brick is resolved in two steps. Returns null if the top of
	 * the chain is reached without finding a brick.
	 */
	private AbstractFigureBrick getParentFigure(IFigure figure) {
		if (figure == null) return null;
		if (figure.getParent() instanceof AbstractFigureBrick) {
			return (AbstractFigureBrick) figure.getParent();
		}
		return getParentFigure(figure.getParent());
	}

	/**
	 * Set by select and cleared by the caller through setCurrentSelectionToFalse after it has
	 * handled the change.
	 */
	public boolean isCurrentSelectionChanged() {
		return currentSelectedChanged;
	}

	public void setCurrentSelectionToFalse() {
		currentSelectedChanged = false;
	}

	public void setLiveConnectionLine(ConnectionLine connectionLine) {
		liveConnectionLine = connectionLine;
	}

	public ConnectionLine getLiveConnectionLine() {
		return liveConnectionLine;
	}

	/**
	 * Remove connection line, which is currently under creation
	 */ 
	public void removeLiveConnectionLine() {
		remove(liveConnectionLine);
		liveConnectionLine = null;
	}

	/**
	 * Add connection line, which is currently under creation
	 */
	public void addConnectionLineFromLive() {
		// A line is kept only if both anchors are set, they belong to different bricks, and no
		// stored line already has exactly this source anchor and this target anchor. The duplicate
		// check depends on direction, so a line with the two anchors swapped is still accepted.
		boolean createAble = true;
		
		Figure sourcePoint = liveConnectionLine.getSourcePoint();
		Figure targetPoint = liveConnectionLine.getTargetPoint();
		
		if (sourcePoint == null || targetPoint == null) {
			// Wenn entweder die Source oder die Target Anker fehlen, wird der Link nicht erstellt!
			createAble = false;
		} else {
			if (getParentFigure(sourcePoint).equals(getParentFigure(targetPoint))) {
				// Wenn das gleiche Figure fuer source und target Anker ausgewählt wurde, wird der Link nicht erstellt!
				createAble = false;
			} else {
				if (sourcePoint.equals(targetPoint)) {
					// Wenn der gleiche Anker fuer source und target Anker ausgewählt wurde, wird der Link nicht erstellt!
					createAble = false;
				} else {
					// Wenn bereits ein Linie zwischen den zwei gewählten Ancker besteht, wird dieser Link nicht erstellt!
					if (connectionLines != null) {
						for (ConnectionLine line : connectionLines) {
							if (line.getSourcePoint().equals(sourcePoint) && line.getTargetPoint().equals(targetPoint)) {
								createAble = false;
								break;
							}
						}
					}
				}
			}
		}
		
		if (createAble) {
			// Adding the line before refreshing it lets refreshTargetParent count it among the
			// target's sources. Clearing the field ends drawing mode.
			connectionLines.add(liveConnectionLine);
			refreshConnection(liveConnectionLine);
			liveConnectionLine = null;
			setDirty();
		} else {
			// A rejected line is removed from the pane and discarded.
			remove(liveConnectionLine);
			liveConnectionLine = null;
		}
	}

	/**
	 * Adds the line without the checks in addConnectionLineFromLive, without refreshing the target
	 * and without marking the container dirty.
	 */
	public void createConnection(ImageFigure source, ImageFigure target) {
		ConnectionLine connectionLine = new ConnectionLine(this, source, target);
		add(connectionLine);
		connectionLines.add(connectionLine);
	}

	public void refreshVariable(AbstractFigureBrick sourceFigure, String oldText, String newText) {
		System.out.println("REFRESH CONNECTIONS");
		for (ConnectionLine conLine : connectionLines) {
			System.out.println("REFRESH...");
			// Refreshes every line whose source brick is the given brick, so every brick it feeds
			// recomputes its function objects.
			if (getParentFigure(conLine.getSourcePoint()).equals(sourceFigure)) {
				refreshConnection(conLine);
			}
		}
	}

	/**
	 * Recomputes the function objects of the target brick, then recurses into each line leaving
	 * that brick. Example: for lines A→B→C, refreshing A→B updates B and then refreshes B→C, which
	 * updates C.
	 */
	private void refreshConnection(ConnectionLine con) {
		if (con.getSourcePoint() == null || con.getTargetPoint() == null) return;
		
		refreshTargetParent(con.getTargetPoint());
		
		AbstractFigureBrick targetParent = getParentFigure(con.getTargetPoint());
		
		if (connectionLines == null) return;
		
		for (ConnectionLine conLine : connectionLines) {
			if (conLine.getSourcePoint() != null) {
				AbstractFigureBrick sParent = getParentFigure(conLine.getSourcePoint());
				if (sParent != null && sParent.equals(targetParent)) {
					refreshConnection(conLine);
				}
			}
		}
	}

	/**
	 * Gathers the source anchors of all lines ending at this exact anchor figure; lines into other
	 * anchors of the same brick are not counted. Source bricks are then deduplicated, and the
	 * target brick receives the function objects common to all of them, or an empty list when none
	 * are left.
	 */
	private void refreshTargetParent(Figure targetPoint) {
		List<Figure> sourcePoints = new LinkedList<Figure>();
		
		if (connectionLines != null) {
			for (ConnectionLine conLine : connectionLines) {
				if (conLine.getSourcePoint() != null && conLine.getTargetPoint() != null && conLine.getTargetPoint().equals(targetPoint)) {
					sourcePoints.add(conLine.getSourcePoint());
				}
			}
		}
		
		List<AbstractFigureBrick> abstractSourceFigures = new LinkedList<AbstractFigureBrick>();
		for (Figure sourcePoint : sourcePoints) {
			AbstractFigureBrick abstractFigure = getParentFigure(sourcePoint);
			if (abstractFigure != null) {
				boolean alreadyExist = false;
				for (AbstractFigureBrick alreadyExistAFigure : abstractSourceFigures) {
					if (alreadyExistAFigure.equals(abstractFigure)) {
						alreadyExist = true;
						break;
					}
				}
				if (!alreadyExist) {
					abstractSourceFigures.add(abstractFigure);
				}
			}
		}
		
		AbstractFigureBrick targetFigure = getParentFigure(targetPoint);
		targetFigure.setFunctionObjects(getPossibleFunctionObjects(abstractSourceFigures));
	}

	/**
	 * Die FunctionObjects ermitteln, die alle Vorgaenger fuer das naechste Element anbieten
	 * @param sourceFigures Vorgaengerelemente
	 * @return Liste aller moeglichen FunctionObjects
	 */
	private List<FunctionObject> getPossibleFunctionObjects(List<AbstractFigureBrick> sourceFigures) {
		// The result keeps the order of the first source's list. Example: the first source offers
		// [a,b,c] and the second offers [b,c,d], giving [b,c]. The first source is also checked
		// against itself, which always succeeds.
		if (sourceFigures == null) return null;
		
		if (sourceFigures.size() == 0) {
			return new LinkedList<FunctionObject>();
		} else if (sourceFigures.size() == 1) {
			return sourceFigures.get(0).getFunctionObjectContainer().getAllFunctionObjectsForNext();
		} else {
			List<FunctionObject> functionObjects = new LinkedList<FunctionObject>();
			// current FOs for the next item from the figures at position 0
			for (FunctionObject functionObject : sourceFigures.get(0).getFunctionObjectContainer().getAllFunctionObjectsForNext()){
				boolean add = true;
				
				// check FO for all source figures
				for (AbstractFigureBrick figure : sourceFigures) {
					boolean exist = false;
					for (FunctionObject functionObjectToCheck : figure.getFunctionObjectContainer().getAllFunctionObjectsForNext()) {
						if (functionObjectToCheck.equals(functionObject)) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						add = false;
						break;
					}
				}
				
				if (add) {
					functionObjects.add(functionObject);
				}
			}
			return functionObjects;
		}
	}

	/**
	 * The clicked anchor becomes the fixed end of the line. The other end starts at the last mouse
	 * position and follows the mouse in changeMouseCoordinate. A null point does nothing.
	 */
	public void createNewConnectionLine(Figure point, boolean sourceStarted) {
		if (point != null) {
			if (sourceStarted) {
				ConnectionLine connectionLine = new ConnectionLine(this, point, null);
				connectionLine.setTargetPoint(mousePoint);
				liveConnectionLine = connectionLine;
				add(connectionLine);
			} else {
				ConnectionLine connectionLine = new ConnectionLine(this, null, point);
				connectionLine.setSourcePoint(mousePoint);
				liveConnectionLine = connectionLine;
				add(connectionLine);
			}
		}
	}

	public void changeMouseCoordinate(Point p) {
		if (liveConnectionLine != null) {
			// newPoint is the caller's Point object itself, so the 5 px shift below also changes
			// the argument passed in.
			Point newPoint = p;
			// The fixed end is the target anchor when there is no source anchor, and the source
			// anchor otherwise.
			Point referencePoint = liveConnectionLine.getSourcePoint() == null ?
									liveConnectionLine.getTargetAnchor().getReferencePoint() :
									liveConnectionLine.getSourceAnchor().getReferencePoint();
			
			// The loose end is moved 5 px back toward the fixed end. Example: fixed end at x=100
			// and mouse at x=150 gives x=145; mouse at x=50 gives x=55.
			if (referencePoint.x < p.x) {
				newPoint.x = p.x - 5;
			} else {
				newPoint.x = p.x + 5;
			}
			
			if (liveConnectionLine.getTargetPoint() == null) {
				liveConnectionLine.setTargetPoint(newPoint);
			} else {
				liveConnectionLine.setSourcePoint(newPoint);
			}
			mousePoint = newPoint;
		} else {
			mousePoint = p;
		}
		
	}

	/**
	 * Returns the base name if it is free, otherwise the first free of name(1), name(2), and so
	 * on. Example: if x and x(1) are both used, the result is x(2). Every brick must have a
	 * current function object here.
	 */
	public String getNextFreeVariableName(String variableName) {
		return checkFreeVariable(variableName, 0);
	}

	private String checkFreeVariable(String variableName, int index) {
		// Index 0 means no suffix; higher indexes append the index in parentheses.
		String fullVariableName = variableName + (index > 0 ? "(" + index + ")" : "");
		
		boolean alreadyExist = false;
		
		outer: for (AbstractFigureBrick figure : figures) {
			if (alreadyExist) break;
			if (figure.getCurrentFunctionObject().getVariables() != null) {
				for (FunctionObjectVariable existVariable : figure.getCurrentFunctionObject().getVariables()) {
					if (existVariable.getName().equals(fullVariableName)) {
						alreadyExist = true;
						break outer;
					}
				}
			}
		}
		
		if (alreadyExist) {
			index++;
			// Tries the next suffix recursively, so the recursion depth equals the number of
			// suffixes already taken.
			return checkFreeVariable(variableName, index);
		} else {
			return fullVariableName;
		}
	}

	/**
	 * Each brick is saved with its id, type, layout position, variable (a missing variable is
	 * saved as a null name with the overwrite flag false) and its function object's fields. Lines
	 * are saved as pairs of brick id and anchor index, so they rely on each brick's anchor order.
	 */
	public ModelContainer createStorage() {
		ModelContainer storage = new ModelContainer();
		
		Map<AbstractFigureBrick, Long> figuresIds = new HashMap<AbstractFigureBrick, Long>();

		List<ModelObject> objects = new LinkedList<ModelObject>();
		for (AbstractFigureBrick figure : figures) {
			ModelObject storageObject;
			FunctionObject functionObject = figure.getCurrentFunctionObject();
			
			storageObject = new ModelObject(figure.getId(), figure.getType());

			Rectangle rectangle = (Rectangle)getLayoutManager().getConstraint(figure);
			storageObject.setPosition(rectangle.getLocation().x, rectangle.getLocation().y);

			FunctionObjectVariable variable = functionObject.getVariable();
			storageObject.setVariable(variable == null ? null : variable.getName(), functionObject.getVariableType(), variable == null ? false : variable.isOverwriten());
			storageObject.setFields(functionObject.getField1(), functionObject.getFunction(), functionObject.getField2(), functionObject.isField2Variable(), functionObject.isField2Special(), functionObject.getMoreFields());
			objects.add(storageObject);
			
			figuresIds.put(figure, figure.getId());
		}

		List<ModelConnection> connections = new LinkedList<ModelConnection>();
		for (ConnectionLine conLine : connectionLines) {
			// Lines without both anchors or without an owning brick are not saved. A line still
			// being drawn is not yet in connectionLines, so it is never saved.
			if (conLine.getSourcePoint() != null && conLine.getTargetPoint() != null) {
				AbstractFigureBrick sourceParent = getParentFigure(conLine.getSourcePoint());
				AbstractFigureBrick targetParent = getParentFigure(conLine.getTargetPoint());
				
				if (sourceParent != null && targetParent != null) {
					ModelConnection storageConnection = new ModelConnection(); 
					
					storageConnection.setSource(figuresIds.get(sourceParent), sourceParent.getIndexOfConnectionPoint((ImageFigure) conLine.getSourcePoint()));
					storageConnection.setTarget(figuresIds.get(targetParent), targetParent.getIndexOfConnectionPoint((ImageFigure) conLine.getTargetPoint()));
					
					connections.add(storageConnection);
				}
			}
		}
		
		storage.setDatas(objects, connections);
		
		return storage;
	}
	
	/**
	 * Returns the highest brick id plus one, or 1 when there are no bricks. Example: ids 3 and 7
	 * give 8.
	 */
	public long getNextFreeAbstractFigureId() {
		long highestId = 0;
		for (AbstractFigureBrick figure : figures) {
			if (figure.getId() > highestId) {
				highestId = figure.getId();
			}
		}
		highestId++;
		return highestId;
	}

	public void setDirty() {
		dirty.setDirty(true);
	}

}
