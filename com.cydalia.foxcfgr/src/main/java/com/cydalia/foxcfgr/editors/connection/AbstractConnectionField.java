/*
 * Base for a connection endpoint, drawn as a text label plus a clickable icon inside a
 * FigureContainer. A subclass calls one of the create methods once its own fields are set. The
 * label and icon are built first, then setToolTipText runs, then setComponentSettings, so both
 * hooks can rely on the figures existing.
 */
package com.cydalia.foxcfgr.editors.connection;

import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import org.eclipse.draw2d.ImageFigure;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractConnectionField {
	protected abstract void setComponentSettings();
	private FigureContainer root;
	private ConnectionFieldLabel textLabel;
	private ImageFigure connectionPoint;

	public AbstractConnectionField(FigureContainer root) {
		this.root = root;
	}
	
	protected void create(Image icon, String name) {
		createComponents(icon, name);
		setComponentSettings();
	}

	/**
	 * Picks the used or the plain icon for the data type from FoxService.
	 */
	protected void create(int type, boolean used, String name) {
		Image icon = used ? FoxService.getUsedImageByType(type) : FoxService.getImageByType(type);
		createComponents(icon, name);
		setComponentSettings();
	}

	private void createComponents(Image icon, String name) {				
		// Only a ConnectionField is linked back from its label; any other subclass gets a label
		// with no owner.
		textLabel = new ConnectionFieldLabel(this instanceof ConnectionField ? (ConnectionField) this : null, name);
		this.textLabel.setText(name);
		this.connectionPoint = new ImageFigure(icon);	
		setToolTipText();
	}
	
	public abstract void setToolTipText();
	
	public ConnectionFieldLabel getTextLabel() {
		return this.textLabel;
	}

	public ImageFigure getConnectionPoint() {
		return connectionPoint;
	}

	protected FigureContainer getRoot() {
		return this.root;
	}
	
	public abstract boolean isInput();
	
	public abstract NodeFigure getParentFigure();

	public abstract AbstractModelObject getFoxEntry();
}
