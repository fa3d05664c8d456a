/*
 * Supplies the tree structure for a viewer over FoxNode elements: visible children are filtered
 * through VisuTreeFilter, and "fox.ref.container" nodes take their children from the node that
 * their "refid" property names, looked up through foxService. A VisuNodeContainer input yields its
 * single visu node as the root, and getChildren and hasChildren then walk FoxNode elements. For
 * ordinary nodes, getChildren falls back to the superclass's observable lists. hasChildren and
 * getChildren decide separately which desc ids expand, so a change to one needs the matching
 * change in the other.
 */
package com.cydalia.foxcfgr.editors.bacnetlocal;

import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.editors.visu.VisuNodeContainer;
import com.cydalia.foxcfgr.editors.visu.VisuTreeFilter;

import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;

public class BacnetLocalTreeContentProvider extends ObservableListTreeContentProvider {
	
	/**
	 * Resolves "refid" strings to referenced nodes and desc ids to FoxNodeDesc entries.
	 */
	private FoxService foxService;

	public BacnetLocalTreeContentProvider(IObservableFactory listFactory,
			TreeStructureAdvisor structureAdvisor, FoxService foxService) {
		super(listFactory, structureAdvisor);
		this.foxService = foxService;
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		// A container input shows exactly one root, its visu node, so the tree starts at that
		// node.
		if(inputElement instanceof VisuNodeContainer) {
			VisuNodeContainer container = (VisuNodeContainer) inputElement;
			return new Object[] {container.getVisuNode()};  
		}
		return super.getElements(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof FoxNode) {
			FoxNode visuNode = (FoxNode) parentElement;					
			
			// For a ref container whose refid resolves, the children are the filtered children of
			// the referenced node; otherwise getChildrenNodes returns null and the superclass's
			// observable list for the node is used.
			if(isChildrenAllowed(visuNode)) {
				FoxNode[] childrenNodes = getChildrenNodes(visuNode);
				if(childrenNodes != null) {
					return getChildrenNodes(visuNode);
				}
				else return super.getChildren(parentElement);
			}
			else
				return null;
		}
		return null;
	}
	
	/**
	 * Returns null unless parent is a "fox.ref.container" whose "refid" resolves through
	 * foxService; e.g. a refid naming a node with three children, one of which VisuTreeFilter
	 * drops, yields an array of two. The null result tells getChildren to defer to the superclass.
	 */
	private FoxNode[] getChildrenNodes(FoxNode parent) {
		FoxNode[] childrenNodes = null;
		if(parent.getDescId().equals("fox.ref.container")) {
			String refId = (String)parent.getPropertyValues().get("refid");
			FoxNode refContainer = refId != null ? foxService.getFoxNodeById(refId) : null; 
			if(refContainer != null) {
				childrenNodes = VisuTreeFilter.getFilteredList(refContainer.getFoxNodes()).toArray(new FoxNode[0]);    
			}
		}
		return childrenNodes;
	}
	
	/**
	 * Only "fox.ref.object" nodes are kept as leaves; any other desc id may have children.
	 */
	private boolean isChildrenAllowed(FoxNode node) {				
		if(node.getDescId().equals("fox.ref.object")) {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean hasChildren(Object element) {
		super.hasChildren(element);
		if (element instanceof FoxNode) {
			FoxNode node = (FoxNode) element;
			
            // Page and local BACnet folders: children are checked after filtering.
            if ("fox.page".equals(node.getDescId()) || "fox.bacnet.local".equals(node.getDescId())) {
            	if(node.getFoxNodes() != null && !VisuTreeFilter.getFilteredList(node.getFoxNodes()).isEmpty()) {
            		return true;            			
            	}
            	else {
            		return false;
            	}
            }			
            
            // Ref containers answer from the referenced node; if refid is missing or doesn't
            // resolve, control falls through to the description-flag check below on the container
            // itself.
            if("fox.ref.container".equals(node.getDescId())) {
            	String refId = (String)node.getPropertyValues().get("refid");
            	if(refId != null) {
            		FoxNode refNode = foxService.getFoxNodeById(refId);
            		if(refNode != null) {
                    	if(refNode.getFoxNodes() != null && !VisuTreeFilter.getFilteredList(refNode.getFoxNodes()).isEmpty()) {
                    		return true;            			
                    	}
                    	else {
                    		return false;
                    	}
            		}
            		
            	}
            }

            FoxNodeDesc desc = foxService.getFoxNodeDescById(node.getDescId());

            // Other nodes expand only when their description carries the FLAGNDESC_CONTAINER bit
            // and at least one child survives the filter; a node with no known description is a
            // leaf.
            if (desc != null && (desc.getFlags() & Common.FLAGNDESC_CONTAINER) > 0 ) {
            	if(node.getFoxNodes() != null && !VisuTreeFilter.getFilteredList(node.getFoxNodes()).isEmpty()) {
            		return true;            			
            	}
            	else {
            		return false;
            	}
            }
            else return false;
		}
		else if (element instanceof VisuNodeContainer) {
			// A container element expands when its visu node has at least one filtered child.
			VisuNodeContainer container = (VisuNodeContainer) element;		               
    		if(VisuTreeFilter.getFilteredList(container.getVisuNode().getFoxNodes()).size() > 0)
    			return true;
		}


		return false;
	}
}
