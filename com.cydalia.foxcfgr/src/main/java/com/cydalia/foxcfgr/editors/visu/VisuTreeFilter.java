package com.cydalia.foxcfgr.editors.visu;

import com.cydalia.access.FoxNode;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Hides style and category nodes in the visu tree. The viewer filter and getFilteredList share
 * filteringDescIds, so both hide the same nodes.
 */
public class VisuTreeFilter extends ViewerFilter {

	private static final String[] filteringDescIds = { "fox.style",
			"fox.visu.category" };

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof FoxNode) {
			FoxNode node = (FoxNode) element;
			for (String filterId : filteringDescIds) {
				// Unlike getFilteredList, this comparison needs a non-null descId.
				if (node.getDescId().equals(filterId)) {
					return false;
				}
			}

		}
		return true;

	}
	
	/**
	 * Gibt die Liste der Kinder-Knoten anhand der übergebenen Liste
	 * mit Knoten sortiert heraus.
	 * Die Knoten, die gefiltert werden müssen befinden sich im Array <code>filteringDescIds</code>
	 * @param list
	 * @return Gibt nur Knoten zurück, die im Array <code>filteringDescIds</code> NICHT auftreten
	 */
	public static List<FoxNode> getFilteredList(List<FoxNode> list){
		List<FoxNode> resultList = new LinkedList<FoxNode>();
		// Builds a new list and keeps the input order. An empty input gives an empty list, and the
		// list itself must not be null.
		for(FoxNode node: list){
			boolean addToResult = true;
			for(String filterId: filteringDescIds){
				if(filterId.equals(node.getDescId()) ){
					addToResult = false;
				}
			}
			if(addToResult){
				resultList.add(node);
			}
		}
		return resultList;
	}

}
