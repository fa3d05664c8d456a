/*
 * Gives tree elements their text and icon. Categories and node descriptions show their name. Node
 * descriptions show their own icon, and every other element falls back to one shared folder image
 * loaded from this bundle.
 */
package com.cydalia.foxcfgr.search;

import com.cydalia.access.FoxDescCategory;
import com.cydalia.access.FoxNodeDesc;

import java.net.URL;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class FoxDescriptionsLabelProvider extends ObservableMapLabelProvider {

	public FoxDescriptionsLabelProvider(IObservableMap attributeMap)
	{
		super(attributeMap);
	}

	/**
	 * Loaded once when the class initialises and shared by every instance, whatever element it
	 * labels.
	 */
	private final static Image DEFAULT = getImage("icon_OpenFolder.gif");

	@Override
	public String getText(Object element) {

		if (element instanceof FoxDescCategory) {
			FoxDescCategory cat = (FoxDescCategory)element;
			return cat.getName();
		}
		if (element instanceof FoxNodeDesc) {
			FoxNodeDesc fd = (FoxNodeDesc)element;
			return fd.getName();
		}
		// Elements of any other type get this fixed literal instead of an empty label.
		return "nix";
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof FoxNodeDesc) {
			FoxNodeDesc fd = (FoxNodeDesc)element;
			return fd.getIcon();
		}
		return DEFAULT;
	}	
	
    /**
     * Resolves the file under icons/ inside the OSGi bundle that contains this class and creates
     * an SWT Image from it. Each call creates a separate image.
     */
    private static Image getImage(String file) {
        Bundle bundle = FrameworkUtil.getBundle(FoxDescriptionsLabelProvider.class);
        URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
        ImageDescriptor image = ImageDescriptor.createFromURL(url);
        return image.createImage();
    }	
}
