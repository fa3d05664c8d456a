package com.cydalia.foxcfgr.editors.visu;

import com.cydalia.access.Common;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.access.FoxService;

import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;

/**
 * Content Provider für VisuEditor
 */
public class VisuTreeContentProvider extends ObservableListTreeContentProvider {

	private FoxService foxService;

	public VisuTreeContentProvider(IObservableFactory listFactory, TreeStructureAdvisor structureAdvisor, FoxService foxService) {
		super(listFactory, structureAdvisor);
		this.foxService = foxService;
	}
	
	/**
	 * A VisuNodeContainer input always yields exactly one root, its visu node. Any other input is
	 * handed to the observable list factory.
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		if(inputElement instanceof VisuNodeContainer){
			VisuNodeContainer container = (VisuNodeContainer) inputElement;
			/*
			 * Auf der ersten Ebene der Baumstruktur wird genau ein Element benötigt:
			 * der Folder <visuNode></visuNode>
			 */
			Object[] elements = new Object[1];
			elements[0] = container.getVisuNode();
			return elements;
		}
		return super.getElements(inputElement);
	}

	/**
	 * fox.ref.object nodes never expand and get null. A fox.ref.container shows the filtered
	 * children of the node its refid points to. Other FoxNodes fall back to the list factory.
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof FoxNode){
			FoxNode visuNode = (FoxNode) parentElement;
			if(isChildrenAllowed(visuNode)){
				FoxNode[] children = getChildrenNodes(visuNode);
				// Null means the node is not a ref.container, so its own children come from the
				// list factory.
				if(children == null){
					return super.getChildren(parentElement);
				}else{
					return getChildrenNodes(visuNode);
				}
			}
		}

		return null;
		
	}



	/**
	 * Every answer is based on filtered child lists. A node whose only children are fox.style or
	 * fox.visu.category nodes therefore shows no expand arrow.
	 */
	@Override
	public boolean hasChildren(Object element) {
		super.hasChildren(element);
		if(element instanceof FoxNode){
			FoxNode node = (FoxNode) element;
			if("fox.page".equals(node.getDescId()) || "fox.visu".equals(node.getDescId())){
				if(node.getFoxNodes() != null && !VisuTreeFilter.getFilteredList(node.getFoxNodes()).isEmpty()){
					return true;
				}else{
					return false;
				}
			}
			// The answer depends on the referenced node's children. If refid is missing or does
			// not resolve, the descriptor flag check below decides.
			if("fox.ref.container".equals(node.getDescId())){
				String refid = (String) node.getPropertyValues().get("refid");
				if (refid != null) {
					FoxNode refConatiner = foxService.getFoxNodeById(refid);
					if (refConatiner != null) {
						if (refConatiner.getFoxNodes() != null
								&& !VisuTreeFilter.getFilteredList(
										refConatiner.getFoxNodes()).isEmpty()) {
							return true;
						} else {
							return false;
						}
					}
				}
			}
			FoxNodeDesc desc = foxService.getFoxNodeDescById(node.getDescId());
			// Flag 4: Knoten kann Kind-Knoten enthalten
			if( desc != null && (desc.getFlags() & Common.FLAGNDESC_CONTAINER) > 0 ){
				if(node.getFoxNodes() != null && !VisuTreeFilter.getFilteredList(node.getFoxNodes()).isEmpty()){
					return true;
				}else{
					return false;
				}
			}
			return false;

		}else if(element instanceof VisuNodeContainer){
			VisuNodeContainer container = (VisuNodeContainer)  element;
			if( VisuTreeFilter.getFilteredList(container.getVisuNode().getFoxNodes()).size() > 0 ){
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Wenn es sich um einen ref.container handelt müssen die Kinder von 
	 * dem Container holen, auf den die refid zeigt.
	 * Bei allen anderen werden null zurückgegeben und die Kind-Knoten
	 * direkt holen
	 * @param parent
	 * @return
	 */
	private FoxNode[] getChildrenNodes(FoxNode parent){
		// The children are filtered the same way hasChildren counts them, so the arrow and the
		// expanded list agree.
		if (parent.getDescId().equals("fox.ref.container")) {
			String refId = (String) parent.getPropertyValues().get("refid");
			FoxNode refContainer = refId != null ? foxService.getFoxNodeById(refId) : null;
			if (refContainer == null) {
				return new FoxNode[0];
			}

			return VisuTreeFilter.getFilteredList(refContainer.getFoxNodes()).toArray(new FoxNode[0]);
		}else{
			return null;
		}
	}
	
	/**
	 * 
	 * @param node
	 * @return Prüft ob es sich bei dem übergegebenen Element um einen 
	 * ref.object handelt, dann dürfen die Kinder nicht berechnet werden
	 */
	private boolean isChildrenAllowed(FoxNode node){
		if (node.getDescId().equals("fox.ref.object")) {
			return false;
		}else{
			return true;
		}
	}
	
}
