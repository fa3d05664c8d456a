/*
 * Makes one figure draggable and selectable by listening to its own mouse events. A press records
 * the start point; on a node figure it also selects the node in the editor and in the FoxService
 * selection. Drags then move the figure by each step's offset, and the release ends the drag. The
 * first real drag step hides a node's values, open sub-connection popup and edit components, and
 * the release refreshes and shows them again, so the handlers rely on press, drag and release
 * arriving in that order. Hovering over a node sets the tooltip of the connection field label
 * under the pointer.
 */
package com.cydalia.foxcfgr.editors.connection;

import com.cydalia.access.FoxService;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class FigureActions implements MouseListener, MouseMotionListener {

	private FigureCanvas canvas;
	private Figure figure;
	private Point location;
	private FoxService foxService;
	/**
	 * True until the first nonzero drag step after a press; reset to true on release.
	 */
	private boolean firstDragged = true;

	public FigureActions(Figure figure, FigureCanvas canvas,
			FoxService foxService) {
		this.figure = figure;
		this.canvas = canvas;
		this.foxService = foxService;
		figure.addMouseListener(this);
		figure.addMouseMotionListener(this);
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		// No start point was recorded, for example after a right-click on a node, so the drag is
		// ignored.
		if (location == null) {
			return;
		}
		Point newLocation = event.getLocation();
		if (newLocation == null) {
			return;
		}
		Dimension offset = newLocation.getDifference(location);
		// Zero offsets are skipped, so a press without movement never counts as the first drag
		// step.
		if (offset.width == 0 && offset.height == 0) {
			return;
		}
		location = newLocation;
		if (firstDragged) {
			if (figure instanceof NodeFigure) {
				NodeFigure nodeFigure = (NodeFigure) figure;
				nodeFigure.setValuesVisible(false);
				if (nodeFigure.getCurrentOpenSubConnectonFigure() != null) {
					nodeFigure.getCurrentOpenSubConnectonFigure().setVisible(
							false);
				}
				nodeFigure.setEditComponentsVisible(false);
				nodeFigure.checkOpaque();
			}
			firstDragged = false;
		}

		// Stores the current bounds as the figure's layout constraint, then moves the figure by
		// the offset: a step from (10,10) to (14,7) moves it by (4,-3).
		LayoutManager layoutMgr = figure.getParent().getLayoutManager();
		Rectangle bounds = figure.getBounds();
		layoutMgr.setConstraint(figure, bounds);
		figure.translate(offset.width, offset.height);
		event.consume();
		canvas.redraw();
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	@Override
	public void mouseHover(MouseEvent me) {
		Point xy = me.getLocation();
		Object o = me.getSource();
		if (o != null && o instanceof NodeFigure) {
			NodeFigure f = (NodeFigure) me.getSource();
			Label l = getLabel(f, xy);
			if (l != null && l instanceof ConnectionFieldLabel) {
				ConnectionFieldLabel cfl = (ConnectionFieldLabel) l;
				if (cfl.getConnectionField() != null) {
					ConnectionField conField = cfl.getConnectionField();
					conField.setToolTipText();
				}
			}
		}
	}

	/**
	 * Depth-first search that returns the first Label, in child order, whose bounds contain the
	 * point; a Label that misses the point is still searched through its children.
	 */
	private Label getLabel(Figure figure, Point xy) {
		if (figure != null) {
			if (figure instanceof Label) {
				Label l = (Label) figure;
				if (l.containsPoint(xy)) {
					return l;
				}
			}
			if (figure.getChildren() != null) {
				for (Object o : figure.getChildren()) {
					if (o instanceof Figure) {
						Figure f = (Figure) o;
						Label l = getLabel(f, xy);
						if (l != null) {
							return l;
						}
					}
				}
				return null;
			}
		}
		return null;
	}

	@Override
	public void mouseMoved(MouseEvent me) {
	}

	@Override
	public void mouseDoubleClicked(MouseEvent event) {
	}

	@Override
	public void mousePressed(MouseEvent event) {
		if (figure instanceof NodeFigure) {
			NodeFigure nodeFigure = (NodeFigure) figure;
			nodeFigure.setSelection(true);
			foxService.setSelectedFoxNode(nodeFigure.getFoxNode());
			IStructuredSelection sel = new StructuredSelection(
					nodeFigure.getFoxNode());
			foxService.setSelection(sel);

			// Button 3 (the right button in SWT) reveals the node in the tree and records no start
			// point, so it starts no drag.
			if (event.button == 3) {
				foxService.revealFoxNodeInTree(nodeFigure.getFoxNode().getId());
			} else {

				location = event.getLocation();
				event.consume();
				canvas.redraw();
			}

		} else {
			location = event.getLocation();
			event.consume();
			canvas.redraw();
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		// A release with no recorded press, such as after a right-click on a node, changes
		// nothing.
		if (location == null) {
			return;
		}

		if (figure instanceof NodeFigure) {
			NodeFigure nodeFigure = (NodeFigure) figure;
			// Values are refreshed before they are shown again, and the open popup is moved after
			// the node before it reappears.
			nodeFigure.refreshValues(false);
			nodeFigure.setValuesVisible(true);
			if (nodeFigure.getCurrentOpenSubConnectonFigure() != null) {
				nodeFigure.getCurrentOpenSubConnectonFigure()
						.refreshPosition();
				nodeFigure.getCurrentOpenSubConnectonFigure().setVisible(true);
			}
			nodeFigure.refreshEditConstraint();
			nodeFigure.setEditComponentsVisible(true);
		}
		firstDragged = true;
		location = null;
		event.consume();
		canvas.redraw();
	}

}
