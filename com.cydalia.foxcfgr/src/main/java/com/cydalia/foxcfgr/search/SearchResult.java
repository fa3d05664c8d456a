/*
 * Bean-style holder for a list of found nodes that fires a "result" property change, with null as
 * the old value, each time a list is set.
 */
package com.cydalia.foxcfgr.search;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.List;

public class SearchResult extends AbstractModelObject{
	private List<FoxNode> result;

	public List<FoxNode> getResult() {
		return result;
	}

	public void setResult(List<FoxNode> result) {
		this.result = result;
		this.firePropertyChange("result", null, this.result);
	}
	
	
}
