/*
 * Supplies the text and icons for the same description elements. Categories show their name with
 * one shared folder icon. Node descriptions show their own name and icon. Any other element gets
 * the text "nix" and the folder icon. The folder image is loaded once, when the class is
 * initialized, from the icons folder of the bundle that holds this class.
 */
package com.cydalia.foxcfgr.wizards;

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

	public FoxDescriptionsLabelProvider(IObservableMap attributeMap) {
		super(attributeMap);
	}

	/**
	 * Built during class initialization, so the bundle and the icon file must be resolvable by the
	 * time the class is first used. All instances share this one image.
	 */
	private static final Image DEFAULT=getImage("icon_OpenFolder.gif");
	
	public String getText(Object element) {
		// The three branches pick the text, and anything other than a category or a node
		// description falls back to "nix".
		if(element instanceof FoxDescCategory) {
			FoxDescCategory cat=(FoxDescCategory)element;
			return cat.getName();
		}
		else if(element instanceof FoxNodeDesc) {
			FoxNodeDesc fd=(FoxNodeDesc)element;
			return fd.getName();
		}
		else return "nix";
	}

	public Image getImage(Object element) {
		if (element instanceof FoxNodeDesc) {
			FoxNodeDesc fd=(FoxNodeDesc)element;
			return fd.getIcon();
		}
		else
			return DEFAULT;
	}
	
	/**
	 * FileLocator resolves the path "icons/" plus the file name inside the bundle found for this
	 * class.
	 */
	private static Image getImage(String file) {
		  Bundle bundle = FrameworkUtil.getBundle(FoxDescriptionsLabelProvider.class);
		  URL url = FileLocator.find(bundle, new Path("icons/"+file), null);
		  ImageDescriptor image = ImageDescriptor.createFromURL(url);
		  return image.createImage();
 		}
}
