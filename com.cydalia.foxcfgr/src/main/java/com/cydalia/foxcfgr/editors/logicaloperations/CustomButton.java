/*
 * A draw2d button that sets a fixed light grey background (RGB 250,250,250) before every paint,
 * overriding any other background colour.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class CustomButton extends Button{
	
	private Color background;
	
	public CustomButton() {
		super();
	}
	
	@Override
	public void paint(Graphics graphics) {
		if (background == null) {
			background = new Color(Display.getCurrent(), 250, 250, 250);
		}
		this.setBackgroundColor(background);
		super.paint(graphics);
	}
}
