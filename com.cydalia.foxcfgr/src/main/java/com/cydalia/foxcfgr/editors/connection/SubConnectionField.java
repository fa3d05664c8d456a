/*
 * One entry inside a ConnectionField that carries its own value and takes its parent node figure,
 * direction and model entry from that parent field. It is built either with an icon loaded from a
 * bundle path or with a type passed on to create.
 */
package com.cydalia.foxcfgr.editors.connection;

import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.jface.treeviewer.provider.FoxNodesLabelProvider;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class SubConnectionField extends AbstractConnectionField {

	private ConnectionField parentField;
	private String value;

	public SubConnectionField(ConnectionField parentField, String value,
			String name, String iconPath) {
		super(parentField.getRoot());
		this.value = value;
		this.parentField = parentField;
		// The icon path is resolved inside the bundle that holds FoxNodesLabelProvider.
		Bundle bundle = FrameworkUtil.getBundle(FoxNodesLabelProvider.class);
		URL inputUrl = FileLocator.find(bundle, new Path(iconPath), null);
		create(ImageDescriptor.createFromURL(inputUrl).createImage(), name);
	}

	public SubConnectionField(ConnectionField parentField, String value,
			String name, int type) {
		super(parentField.getRoot());
		this.value = value;
		this.parentField = parentField;
		create(type, false, name);
	}

	public String getValue() {
		return value;
	}

	@Override
	protected void setComponentSettings() {
		// Inputs align their text to the left and outputs to the right, following the parent
		// field's direction.
		getTextLabel().setLabelAlignment(
				parentField.isInput() ? PositionConstants.LEFT
						: PositionConstants.RIGHT);
	}

	@Override
	public NodeFigure getParentFigure() {
		return parentField.getParentFigure();
	}

	@Override
	public boolean isInput() {
		return parentField.isInput();
	}

	@Override
	public AbstractModelObject getFoxEntry() {
		return parentField.getFoxEntry();
	}

	public ConnectionField getParentField() {
		return parentField;
	}

	@Override
	public void setToolTipText() {
		// With key mode and value fast, the tooltip reads Key = mode:fast; if either is null, any
		// earlier tooltip is left in place.
		if (value != null && parentField.getKey() != null) {
			getTextLabel().setToolTip(
					new Label("Key = " + parentField.getKey() + ":" + value));
		}
	}

}
