/*
 * Renders each controller row cell by cell, choosing by column index. Text comes from the
 * Controller getters. The node-type icon comes from the FoxService description of the row's
 * FoxNode, and status icons come from the bundle's icons folder. Status icons are cached in the
 * shared JFace image registry, so each file is loaded once and reused by every cell.
 */
package com.cydalia.foxcfgr.editors.controllers;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.wizards.FoxDescriptionsLabelProvider;

import java.net.URL;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ControllerTableLabelProvider extends ObservableMapCellLabelProvider {
	
	private FoxService foxService;
	
	public ControllerTableLabelProvider(IObservableMap[] attributeMap, FoxService foxService) {
		super(attributeMap);
		this.foxService = foxService;
			
	}

	@Override
	public void update(ViewerCell cell) {
		if(cell.getElement() instanceof Controller) { 
			Controller controller = (Controller)cell.getElement();
			
			if(cell.getColumnIndex() == 0) { 
				cell.setText(controller.getMappedId());
			} 
			else if(cell.getColumnIndex() == 1) {
				FoxNode n = controller.getFoxNode();
				cell.setText(controller.getCoreId());
				if(n == null) {
					cell.setImage(null);
				}
				else {
					// Only rows backed by a node get a type icon, looked up by the node's
					// description id.
					FoxNodeDesc nd = foxService.getFoxNodeDescById(n.getDescId());
					cell.setImage(nd.getIcon());
				}
			} 
			else if(cell.getColumnIndex() == 2) { 
				cell.setText(controller.getName());
			} 
			else if(cell.getColumnIndex() == 3) { 
				cell.setText(controller.getHost());
			} 
			else if(cell.getColumnIndex() == 4) { 
				cell.setText(controller.getPwd());
			}
			else if(cell.getColumnIndex() == 5) {
				// Status 0 shows Correct.png and 2 shows Delete.png; any other value leaves the
				// cell image as it was.
				int status = controller.getStatus(); 
				switch(status) {
				case 0:
					cell.setImage(getImage("Correct.png"));
					break;
				case 2:
					cell.setImage(getImage("Delete.png"));
					break;
				default:
					break;
				}
			}
			else if(cell.getColumnIndex() == 6) {
				controller.isEnabled();
				int status = controller.getStatus();
				// Scanned rows, where getStatus returns 1, get the add icon; other rows keep
				// whatever image the cell had.
				if(status == 1) {
					cell.setImage(getImage("cmd_Add.png"));
				}
			}
			
		}
	}
	
	/**
	 * Returns a shared Image, registered once, from the icons folder of the bundle that holds
	 * FoxDescriptionsLabelProvider.
	 */
	private static Image getImage(String file) {
		ImageRegistry registry = JFaceResources.getImageRegistry();
		// Prefixing the class name keeps these keys apart from other users of the shared registry.
		String key = ControllerTableLabelProvider.class.getName() + "/" + file;
		Image cached = registry.get(key);
		if(cached == null) {
			Bundle bundle = FrameworkUtil.getBundle(FoxDescriptionsLabelProvider.class);
			URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
			ImageDescriptor image = ImageDescriptor.createFromURL(url);
			registry.put(key, image);
			// The registry keeps the descriptor, builds the Image on this get and owns it
			// afterwards, so callers must not dispose it.
			cached = registry.get(key);
		}
		return cached;
	}

}
