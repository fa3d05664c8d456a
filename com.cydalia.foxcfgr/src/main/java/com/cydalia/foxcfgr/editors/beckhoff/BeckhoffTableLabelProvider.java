/*
 * Draws the two columns of the terminal table for BeckhoffObject rows. Column 0 shows the node
 * name with the icon of its node description, looked up through FoxService, or a placeholder with
 * no icon when the object has no node. Column 1 shows the formatted scanned code and, only for
 * objects with a node, a check or cross icon chosen by isScannedAgreeWithNode; with no positive
 * scan the column is cleared. Icons come from the plugin's icons folder and are cached in the
 * shared JFace image registry.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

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

/**
 * Label provider for beckhoff table.
 * 
 */
public class BeckhoffTableLabelProvider extends ObservableMapCellLabelProvider {

	private FoxService foxService;

	public BeckhoffTableLabelProvider(IObservableMap[] attributeMap,
			FoxService foxService) {
		super(attributeMap);
		this.foxService = foxService;
	}

	@Override
	public void update(ViewerCell cell) {

		if (cell.getElement() instanceof BeckhoffObject) {
			BeckhoffObject beckhoffObject = (BeckhoffObject) cell.getElement();

			if (cell.getColumnIndex() == 0) {
				if (beckhoffObject.getFoxNode() == null) {
					cell.setText("<Not yet created>");
					cell.setImage(null);
				} else {
					cell.setText(beckhoffObject.getFoxNode().getName());
					FoxNodeDesc nd = foxService.getFoxNodeDescById(beckhoffObject.getFoxNode().getDescId());
					cell.setImage(nd.getIcon());
				}
			} else if (cell.getColumnIndex() == 1) {

				
				if (beckhoffObject.getScanned() > 0) {
					cell.setText(BeckhoffTerminals.getTerminalFormattedCode(beckhoffObject.getScanned()));

					//show validation symbol, only if this terminal is in foxRack
					if(beckhoffObject.getFoxNode() != null) {
						//compare scanned terminal with one in database (table)
						cell.setImage(beckhoffObject.isScannedAgreeWithNode() ? getImage("Correct.png") : getImage("Delete.png"));
					} else {
						//scanned terminal without validation icon
						cell.setImage(null);
					}
				} else {
					//no scanned terminal exists
					cell.setText("");
					cell.setImage(null);
				}
			}
		}
	}
	
	//loads an icon from the plugin's icons folder
    private static Image getImage(String file) {
        // Keys carry this class name as a prefix, so a file name cannot collide with entries that
        // other classes put into the shared registry. After the first call, each icon comes
        // straight from the cache.
        String key = BeckhoffTableLabelProvider.class.getName() + "/" + file;
        ImageRegistry registry = JFaceResources.getImageRegistry();
        Image cached = registry.get(key);
        if (cached != null) {
            return cached;
        }
        // The bundle is resolved from FoxDescriptionsLabelProvider's class, so "icons/" is looked
        // up in the bundle that contains that class.
        Bundle bundle = FrameworkUtil.getBundle(FoxDescriptionsLabelProvider.class);
        URL url = FileLocator.find(bundle, new Path("icons/" + file), null);
        ImageDescriptor image = ImageDescriptor.createFromURL(url);
        registry.put(key, image);
        return registry.get(key);
    }	
}
