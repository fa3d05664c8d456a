package com.cydalia.foxcfgr.editors.logicaloperations;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * This class represents the Action for Moving a Figure.
 * 
 */
public class FigureActions implements MouseListener, MouseMotionListener {
	// The location of the figure
	private Point location;
	// the figure that should move
	private Figure figure;
	// The FigureCanvas
	private FigureCanvas canvas;
	// The FigureContainer
	private FigureContainer container;

	/**
	 * Constructor
	 * 
	 * @param figure
	 *            the figure that should move
	 * @param canvas
	 *            The FigureCanvas
	 * @param container
	 *            The FigureContainer
	 */
	public FigureActions(Figure figure, FigureCanvas canvas,
			FigureContainer container) {
		// Registers itself on the figure, so one instance serves exactly one figure.
		this.figure = figure;
		this.canvas = canvas;
		this.container = container;

		figure.addMouseListener(this);
		figure.addMouseMotionListener(this);
	}

	/**
	 * If you move the mouse while you press the button, the figure moves.
	 */
	@Override
	public void mouseDragged(MouseEvent event) {
		// location is null unless a press on this figure started a drag. A right press on a brick
		// never starts one.
		if (location == null) {
			return;
		}
		Point newLocation = event.getLocation();

		if (newLocation == null) {
			return;
		}
		Dimension offset = newLocation.getDifference(location);
		if (offset.width == 0 && offset.height == 0) {
			return;
		}
		// Each drag step moves by the difference from the previous event. For example, pressing at
		// (10,10) and then dragging to (15,12) translates the figure by (5,2).
		location = newLocation;
		if (figure instanceof AbstractFigureBrick) {
			AbstractFigureBrick nodeFigure = (AbstractFigureBrick) figure;
			// Edit components stay hidden while dragging. mouseReleased shows them again after
			// refreshing their constraint.
			nodeFigure.setEditComponentsVisible(false);
		}
		LayoutManager layoutMgr = figure.getParent().getLayoutManager();
		Rectangle bounds = figure.getBounds();
		layoutMgr.setConstraint(figure, bounds);

		figure.translate(offset.width, offset.height);
		event.consume();
		canvas.redraw();
		// Every real move marks the container as modified.
		container.setDirty();
	}

	/**
	 * Changes the Mousecursor, while the mouse is on the Figure (HAND).
	 */
	@Override
	public void mouseEntered(MouseEvent event) {
		canvas.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
	}

	/**
	 * Changes the Mousecursor, while the mouse is not on the Figure.
	 */
	@Override
	public void mouseExited(MouseEvent event) {
		canvas.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));
	}

	@Override
	public void mouseHover(MouseEvent me) {
	}

	@Override
	public void mouseMoved(MouseEvent me) {
	}

	@Override
	public void mouseDoubleClicked(MouseEvent event) {
	}

	/**
	 * Selects the Figure and remembers the start location for moving it
	 */
	@Override
	public void mousePressed(MouseEvent event) {
		if (figure instanceof AbstractFigureBrick) {
			AbstractFigureBrick nodeFigure = (AbstractFigureBrick) figure;
			container.deselectAll();
			container.select(nodeFigure);

			// Button 3 is the right button. It selects the brick but does not start a move.
			if (event.button != 3) {// Not right click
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
		if (location == null) {
			return;
		}

		if (figure instanceof AbstractFigureBrick) {
			AbstractFigureBrick nodeFigure = (AbstractFigureBrick) figure;
			nodeFigure.refreshEditConstraint();
			nodeFigure.setEditComponentsVisible(true);
		}
		// Clearing location ends the drag, so later drag events are ignored.
		location = null;

		event.consume();
		canvas.redraw();
	}

}
