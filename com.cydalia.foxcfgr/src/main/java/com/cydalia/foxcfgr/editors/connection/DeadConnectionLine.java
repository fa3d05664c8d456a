/*
 * Draws a dashed red arrow between a node's connection point and a warning figure, marking a
 * connection that leads nowhere. The three constructors differ in what the two ends attach to.
 * Only the five-argument one keeps root, source and target, and only that one repositions the
 * warning figure, once at construction and again whenever an ancestor moves. The arrowhead is
 * always drawn at the target end, so isInput sets the arrow's direction.
 */
package com.cydalia.foxcfgr.editors.connection;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

public class DeadConnectionLine extends PolylineConnection {

	private FigureContainer root;
	private WarningFigure warningFigure;
	private IFigure source;
	private IFigure target;

	public DeadConnectionLine(boolean isInput, IFigure connectionPoint,
			WarningFigure warningFigure) {
		this.warningFigure = warningFigure;

		// Inputs point from the warning into the connection point; outputs point from the
		// connection point to the warning.
		if (isInput) {
			setSourceAnchor(new ChopboxAnchor(warningFigure));
			setTargetAnchor(new ChopboxAnchor(connectionPoint));
		} else {
			setSourceAnchor(new ChopboxAnchor(connectionPoint));
			setTargetAnchor(new ChopboxAnchor(warningFigure));

		}

		PolygonDecoration pd = new PolygonDecoration();
		pd.setTemplate(PolygonDecoration.TRIANGLE_TIP);
		setTargetDecoration(pd);
		setLineStyle(Graphics.LINE_DASH);
		setForegroundColor(ColorConstants.red);
	}

	public DeadConnectionLine(boolean isInput, IFigure connectionPoint,
			WarningFigure warningFigure, NodeFigure nodeFigure,
			FigureContainer root) {
		this.warningFigure = warningFigure;
		this.root = root;

		System.out.println("Is input = " + isInput);

		// Here the line runs between the node's input or output holder and the connection point;
		// the warning figure is not an anchor but is centred on the line by refreshEditConstraint.
		if (isInput) {
			this.source = nodeFigure.getInputHolder();
			this.target = connectionPoint;
			setSourceAnchor(new ChopboxAnchor(source));
			setTargetAnchor(new ChopboxAnchor(target));
		} else {
			this.source = connectionPoint;
			this.target = nodeFigure.getOutputHolder();
			setSourceAnchor(new ChopboxAnchor(source));
			setTargetAnchor(new ChopboxAnchor(target));
		}

		PolygonDecoration pd = new PolygonDecoration();
		pd.setTemplate(PolygonDecoration.TRIANGLE_TIP);
		setTargetDecoration(pd);
		setLineStyle(Graphics.LINE_DASH);
		setForegroundColor(ColorConstants.red);
		refreshEditConstraint();

		// Moving an ancestor shifts both ends, so the warning is centred again to stay on the
		// line.
		addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorRemoved(IFigure ancestor) {
			}

			@Override
			public void ancestorMoved(IFigure ancestor) {
				refreshEditConstraint();
			}

			@Override
			public void ancestorAdded(IFigure ancestor) {
			}
		});

	}

	/**
	 * Anchors at the whole node figure's box instead of a connection point, and always points
	 * toward the warning.
	 */
	public DeadConnectionLine(NodeFigure figure, WarningFigure warningFigure) {
		this.warningFigure = warningFigure;
		setSourceAnchor(new ChopboxAnchor(figure));
		setTargetAnchor(new ChopboxAnchor(warningFigure));
		PolygonDecoration pd = new PolygonDecoration();
		pd.setTemplate(PolygonDecoration.TRIANGLE_TIP);
		setTargetDecoration(pd);
		setLineStyle(Graphics.LINE_DASH);
		setForegroundColor(ColorConstants.red);
	}

	private void refreshEditConstraint() {
		// Does nothing until the warning figure is a child of root, since the constraint is set in
		// root's layout.
		if (root != null && warningFigure != null) {
			if (root.getChildren().contains(warningFigure)) {
				Point sourcePoint = source.getBounds().getCenter();
				Point targetPoint = target.getBounds().getCenter();
				int heighestConnectionPoint = sourcePoint.y > targetPoint.y ? sourcePoint.y
						: targetPoint.y;
				int otherConnectionPoint = sourcePoint.y > targetPoint.y ? targetPoint.y
						: sourcePoint.y;
				int leftestConnectionPoint = sourcePoint.x < targetPoint.x ? sourcePoint.x
						: targetPoint.x;
				int rightestConnectionPoint = sourcePoint.x < targetPoint.x ? targetPoint.x
						: sourcePoint.x;

				// Centres the warning on the midpoint of the two anchor centres using integer
				// division: centres (100,50) and (300,150) with a 20x10 warning give x = 300 -
				// 200/2 - 10 = 190 and y = 150 - 100/2 - 5 = 95, a box whose centre is (200,100).
				root.setConstraint(warningFigure, new Rectangle(
						rightestConnectionPoint
								- (rightestConnectionPoint - leftestConnectionPoint)
								/ 2 - warningFigure.getPreferredSize().width
								/ 2, heighestConnectionPoint
								- (heighestConnectionPoint - otherConnectionPoint)
								/ 2 - warningFigure.getPreferredSize().height
								/ 2, warningFigure.getPreferredSize().width,
						warningFigure.getPreferredSize().height));
			}
		}
	}

	public WarningFigure getWarningFigure() {
		return warningFigure;
	}

	@Override
	public void paint(Graphics graphics) {
		// Anti-aliasing smooths the dashed diagonal line and its arrowhead.
		graphics.setAntialias(SWT.ON);
		super.paint(graphics);
	}

}
