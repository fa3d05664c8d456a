/*
 * Renders FoxNode tree cells. After the superclass fills the cell from the observable attribute
 * maps, the text and icon are overwritten from the node; reference nodes show the name and icon of
 * the node their "refid" points to. The colour follows the element in the tree, so reference
 * entries are black and all other nodes gray.
 */
package com.cydalia.foxcfgr.editors.bacnetlocal;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class BacnetLocalTreeLabelProvider extends ObservableMapCellLabelProvider {
	
	private FoxService foxService;
	
	public BacnetLocalTreeLabelProvider(IObservableMap[] attributeMap,
			FoxService foxService) {
		super(attributeMap);
		this.foxService = foxService;
	}

	@Override
	public void update(ViewerCell cell) {
		super.update(cell);			
		
		if(cell.getElement() instanceof FoxNode) {
			FoxNode visuNode = (FoxNode) cell.getElement();
			
			if (visuNode.getDescId().equals("fox.ref.object") || visuNode.getDescId().equals("fox.ref.container")) {
				// If the refid does not resolve, the reference node itself is labelled.
				FoxNode realFoxNode = foxService.getFoxNodeById((String)visuNode.getPropertyValues().get("refid"));
				if(realFoxNode != null) {
					visuNode = realFoxNode;
				}
			}
							
			cell.setText(visuNode.getName());
			
			FoxNodeDesc nd = foxService.getFoxNodeDescById(visuNode.getDescId());
			if(nd != null) {
				cell.setImage(nd.getIcon());
			}
			
			// The original element is tested, not the resolved target, so a reference stays black
			// while it shows the target's name.
			if(isDeleteAble((FoxNode)cell.getElement())) {
				cell.setForeground(ColorConstants.black);
			}
			else {
				cell.setForeground(ColorConstants.gray);
			}			
		}
	}

	private boolean isDeleteAble(FoxNode node) {
		if(node != null) {
			if(node.getDescId().equals("fox.ref.container") || node.getDescId().equals("fox.ref.object")) {
				return true;
			}
		}			
		return false;
	}
}
