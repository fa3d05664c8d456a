/*
 * Renders presence-simulation table cells for FoxNode rows, reading directly from the node rather
 * than from the observed attribute maps passed to the superclass. Column 0 shows the node name
 * with the icon of its node description, looked up through the FoxService by description id.
 * Column 1 shows the node id, and column 2 shows a slash-separated path built from ancestor names.
 */
package com.cydalia.foxcfgr.editors.presencesim;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class PresenceSimTableLabelProvider  extends  ObservableMapCellLabelProvider {
	
    private FoxService foxService;

    public PresenceSimTableLabelProvider(IObservableMap[] attributeMap, FoxService foxService) {
		super(attributeMap);		
		this.foxService = foxService;
    }

    @Override
    public void update(ViewerCell cell) {

    	// Elements that are not FoxNode get no text or image set by this method.
    	if(cell.getElement() instanceof FoxNode) {
    		FoxNode node = (FoxNode) cell.getElement();
    		switch (cell.getColumnIndex()) {
    			 		
    			case 0: 
    				cell.setText(node.getName());
    				FoxNodeDesc nd = foxService.getFoxNodeDescById(node.getDescId());
    				cell.setImage(nd.getIcon());
    				break;
    			case 1:
    				cell.setText(node.getId());
    				break;
    			case 2:
    				String path = node.getName();
    				// Walks upward, prepending each parent's name, and stops below a parent named
    				// "root" or at a node without a parent. For example, c under b under a under
    				// root gives "a/b/c". Because node is reassigned, it no longer refers to the
    				// row element after the loop.
    				while (node.getParent() != null && !"root".equals(node.getParent().getName())) {
    					path = "/" + path;
    					node = node.getParent();
    					path = node.getName() + path;
    				}
    				cell.setText(path);
    				break;
    		    
    		}
    	}
    }


}
