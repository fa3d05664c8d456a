/*
 * TableViewer that disposes a device row's cached widgets through the label provider before
 * removing the row. setButtonProvider must be called before any EnOceanDevice is removed.
 */
package com.cydalia.foxcfgr.editors.enocean;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;

public class EnOceanTableViewer extends TableViewer {
	private EnOceanTableLabelProvider buttonProvider;

	public EnOceanTableViewer(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public void remove(Object element) {
		if(element instanceof EnOceanDevice) {
			buttonProvider.disposeButton((EnOceanDevice)element);
		}
		super.remove(element);
	}
	
	public void setButtonProvider(EnOceanTableLabelProvider buttonProvider) {
		this.buttonProvider = buttonProvider;
	}
}
