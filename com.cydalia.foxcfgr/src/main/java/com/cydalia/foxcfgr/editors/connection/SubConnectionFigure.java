/*
 * Shows a ConnectionField's sub-fields in a rounded box beside the node: the parent's label text
 * is an orange header above a two-column grid of connection points and labels. refreshPosition
 * places the box against the node's left edge for inputs and its right edge for outputs, at the
 * height of the top of the parent connection point. It reads the node's layout constraint, so the
 * node must already have one in the root layout.
 */
package com.cydalia.foxcfgr.editors.connection;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class SubConnectionFigure extends RoundedRectangle {

	private ConnectionField parentField;

	public SubConnectionFigure(ConnectionField parentField) {
		this.parentField = parentField;
		create();
	}

	private void create() {
		setLayoutManager(new GridLayout(2, false));
		Label headerLabel = new Label(parentField.getTextLabel().getText());
		headerLabel.setForegroundColor(ColorConstants.orange);
		GridData headerGridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		headerGridData.horizontalSpan = 2;
		add(headerLabel, headerGridData);

		for (SubConnectionField subConField : parentField
				.getSubConnectionFields()) {
			// Inputs put the connection point in the left column and the label in the right;
			// outputs reverse this.
			if (parentField.isInput()) {
				add(subConField.getConnectionPoint(), new GridData(1));
				add(subConField.getTextLabel(), new GridData(
						GridData.FILL_HORIZONTAL));
			} else {
				add(subConField.getTextLabel(), new GridData(
						GridData.FILL_HORIZONTAL));
				add(subConField.getConnectionPoint(), new GridData(3));
			}
		}
	}

	public void refreshPosition() {
		Point point = getAnchor().getReferencePoint();
		LayoutManager lm = parentField.getParentFigure().getRoot()
				.getLayoutManager();
		Rectangle rectangle = (Rectangle) lm.getConstraint(parentField
				.getParentFigure());
		// With a node constraint at x 100, width 80 and a box 60 wide, an input box spans x 40 to
		// 100 and an output box starts at 180.
		int xPosition = parentField.isInput() ? rectangle.x : rectangle.x
				+ rectangle.width;
		int yPosition = point.y;
		lm.setConstraint(
				this,
				new Rectangle(parentField.isInput() ? xPosition
						- getPreferredSize().width : xPosition, yPosition,
						getPreferredSize().width, getPreferredSize().height));
	}

	/**
	 * refreshPosition uses only getReferencePoint: the top centre of the parent connection point's
	 * bounds, translated into its parent's coordinates.
	 */
	private AbstractConnectionAnchor getAnchor() {
		AbstractConnectionAnchor anchor = new AbstractConnectionAnchor(
				parentField.getConnectionPoint()) {

			// Returns where the line from the box centre toward reference crosses the box border:
			// for an adjusted box of 10x10 centred at (5,5) and reference (25,5), dx is 20, scale
			// is 0.5/2 = 0.25, and the result is (10,5) on the right edge.
			public Point getLocation(Point reference) {
				// Rectangle.SINGLETON is a shared scratch rectangle, so its values are only used
				// within this call.
				Rectangle r = Rectangle.SINGLETON;
				r.setBounds(getBox());
				r.translate(-1, -1);
				r.resize(1, 1);

				getOwner().translateToAbsolute(r);
				float centerX = r.x + 0.5F * r.width;
				float centerY = r.y + 0.5F * r.height;
				if (r.isEmpty()
						|| (reference.x == (int) centerX && reference.y == (int) centerY)) {
					return new Point((int) centerX, (int) centerY); // This
																	// avoids
																	// divide-by-zero
				}
				float dx = reference.x - centerX;
				float dy = reference.y - centerY;
				// r.width and r.height are non-zero here.
				float scale = (float) 0.5
						/ Math.max(Math.abs(dx) / r.width, Math.abs(dy)
								/ r.height);

				dx *= scale;
				dy *= scale;
				centerX += dx;
				centerY += dy;

				return new Point(Math.round(centerX), Math.round(centerY));
			}

			protected Rectangle getBox() {
				return getOwner().getBounds();
			}

			@Override
			public Point getReferencePoint() {
				Point ref = getBox().getTop();
				getOwner().translateToParent(ref);
				return ref;
			}

		};
		return anchor;
	}

	public ConnectionField getParentField() {
		return parentField;
	}

}
