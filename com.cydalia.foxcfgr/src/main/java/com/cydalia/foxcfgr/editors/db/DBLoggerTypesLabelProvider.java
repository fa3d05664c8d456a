/*
 * Gives the type tree its text and icons. Categories show their name, entries show the name of the
 * FoxNodeDesc their id resolves to, and anything unresolved shows empty text. Entries take the
 * description's icon, or none if it is unknown. Every non-entry element, categories included, gets
 * one shared folder image.
 */
package com.cydalia.foxcfgr.editors.db;

import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.search.FoxDescriptionsLabelProvider;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class DBLoggerTypesLabelProvider extends LabelProvider  {
	/**
	 * Loaded once, when the class is initialized, from the icons folder of the bundle that holds
	 * FoxDescriptionsLabelProvider.
	 */
	private static final Image DEFAULT = getImage("icon_OpenFolder.gif"); //$NON-NLS-1$
    private FoxService service;
	
	public DBLoggerTypesLabelProvider(FoxService service) {
		this.service = service;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof DBLoggerCategory) {
			DBLoggerCategory cat = (DBLoggerCategory) element;
			return cat.getName();
		} else if (element instanceof DBLoggerEntry) {
			DBLoggerEntry entry = (DBLoggerEntry) element;
			FoxNodeDesc fd = service.getFoxNodeDescById(entry.getId());
			if(fd != null) {
				return fd.getName();
			}
		} 
		return ""; //$NON-NLS-1$
	}

	@Override
	public Image getImage(Object element) {
		
		if (element instanceof DBLoggerEntry) {
			DBLoggerEntry entry = (DBLoggerEntry) element;
			FoxNodeDesc fd = service.getFoxNodeDescById(entry.getId());
			if(fd == null) {
				return null;
			} 
			return fd.getIcon();
		} else {
			return DEFAULT;
		}
	}

	/**
	 * Each call creates a new SWT Image from the bundle resource.
	 */
	private static Image getImage(String file) {
		Bundle bundle = FrameworkUtil.getBundle(FoxDescriptionsLabelProvider.class);
		URL url = FileLocator.find(bundle, new Path("icons/" + file), null); //$NON-NLS-1$
		ImageDescriptor image = ImageDescriptor.createFromURL(url);
		return image.createImage();
	}
}
