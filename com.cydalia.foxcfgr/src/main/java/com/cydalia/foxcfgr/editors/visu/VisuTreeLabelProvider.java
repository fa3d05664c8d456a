/*
 * Renders each cell of the visualization tree. The observable-map base class fills the cell first,
 * and then each FoxNode element gets its name, the icon of its node description and a foreground
 * color. Reference nodes ("fox.ref.object", "fox.ref.container") are shown with the name and icon
 * of the node that their "refid" property points to, looked up through the FoxService. The color
 * is still chosen from the reference node itself.
 */
package com.cydalia.foxcfgr.editors.visu;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class VisuTreeLabelProvider extends ObservableMapCellLabelProvider {
	
	private FoxService foxService;
	
	public VisuTreeLabelProvider(IObservableMap[] attributeMap, FoxService foxService) {
		super(attributeMap);
		this.foxService = foxService;
	}
	
	@Override
	public void update(ViewerCell cell) {
		// Runs first, so the text and image set below replace what the base class wrote from the
		// attribute maps.
		super.update(cell);
		if(cell.getElement() instanceof FoxNode){
			FoxNode visuNode = (FoxNode) cell.getElement();
			if(visuNode.getDescId().equals("fox.ref.object") || visuNode.getDescId().equals("fox.ref.container")){
				String refId = (String)visuNode.getPropertyValues().get("refid");
				FoxNode realFoxNode = foxService.getFoxNodeById(refId);
				// If the referenced node is not found, the reference node's own name and
				// description are used for text and icon.
				if( realFoxNode != null ){
					visuNode = realFoxNode;
				}
			}
			cell.setText(visuNode.getName());
			FoxNodeDesc nd = foxService.getFoxNodeDescById(visuNode.getDescId());
			if( nd != null ){
				cell.setImage(nd.getIcon());
			}
			/*
			 * Löschbare Knoten (fox.ref.container, fox.page, fox.ref.object)
			 * werden schwarz dargestellt, alle anderen grau
			 */
			if(isDeleteAble((FoxNode) cell.getElement())){
				cell.setForeground(ColorConstants.black);
			}else{
				cell.setForeground(ColorConstants.gray);
			}

		}
		
	}

	/**
	 * True only for the three description ids listed. It is checked on the original cell element,
	 * not on the resolved target, so a reference is black even when it points to a grey node type.
	 */
	private boolean isDeleteAble(FoxNode node){
		if(node.getDescId().equals("fox.ref.container") 
				|| node.getDescId().equals("fox.page")
				|| node.getDescId().equals("fox.ref.object")){
			return true;
		}else{
			return false;
		}
	}
}
