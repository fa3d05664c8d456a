package com.cydalia.foxcfgr.editors.logicaloperations;

import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class CustomButton extends Button{
	
	public CustomButton() {
		super();
	}
	
	@Override
	public void paint(Graphics graphics) {
		// The background is forced to (250,250,250) on every paint, overriding any colour set
		// elsewhere.
		this.setBackgroundColor(new Color(Display.getCurrent(), 250, 250, 250));
		super.paint(graphics);
	}
}
