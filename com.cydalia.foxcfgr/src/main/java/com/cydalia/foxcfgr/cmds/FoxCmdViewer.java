/*
 * Tree viewer for the command tree that opens every category node expanded and releases a
 * category's buttons when its tree item is unmapped; the button provider comes from
 * setButtonProvider.
 */
package com.cydalia.foxcfgr.cmds;

import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

public class FoxCmdViewer extends TreeViewer {

	private FoxCmdButtonProvider buttonProvider;
	
	public FoxCmdViewer(Composite parent, int style) {
		super(parent, style);
	}
	
	@Override
	protected void updatePlus(Item item, Object element) {
		super.updatePlus(item, element);
		// Category items get their children built and are expanded as soon as their plus state is
		// updated, so categories appear already open.
		if (element instanceof FoxCmdCategory) {
			createChildren(item);
			setExpanded(item, true);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.AbstractTreeViewer#unmapElement(java.lang.Object, org.eclipse.swt.widgets.Widget)
	 */
	@Override
	protected void unmapElement(final Object element, final Widget item) {
		// Buttons are disposed before super drops the element-to-item mapping; the provider is not
		// null-checked here, so it must be set before any category is unmapped.
		if(element instanceof FoxCmdCategory) {
			buttonProvider.disposeButtons((FoxCmdCategory)element);
		}
		super.unmapElement(element, item);
	}

	public void setButtonProvider(FoxCmdButtonProvider buttonProvider) {
		this.buttonProvider = buttonProvider;
	}
	
	public void disposeButtons() {
		if(buttonProvider != null) {
			buttonProvider.disposeButtons();
		}
	}
	
	@Override
	protected void handleLabelProviderChanged(LabelProviderChangedEvent event) {
		super.handleLabelProviderChanged(event);
		event.getElements();
	}
	
	@Override
	protected boolean usingElementMap() {
		return super.usingElementMap();
	}
}
