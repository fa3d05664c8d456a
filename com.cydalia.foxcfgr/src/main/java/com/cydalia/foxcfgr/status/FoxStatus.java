/*
 * Holds the top level of a status tree and fills it from a FoxNode's output values. injectValues
 * walks each FoxStatusCategory and looks up every entry's key in node.getOutputValues(). It stores
 * the value as text, or an empty string when the key is absent, plus the newest output timestamp
 * for that key. It then runs a values-only pass over each entry's moreEntries; objects that are
 * not categories are skipped.
 */
package com.cydalia.foxcfgr.status;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.models.AbstractModelObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FoxStatus extends AbstractModelObject {
	private List<AbstractModelObject> statusObjects = new ArrayList<AbstractModelObject>();

	public List<AbstractModelObject> getStatusObjects() {
		return statusObjects;
	}

	/**
	 * Only replacing the list fires statusObjects; adding to or removing from the existing list
	 * fires nothing.
	 */
	public void setStatusObjects(List<AbstractModelObject> statusObjects) {
		List<AbstractModelObject> oldStatusObjects = this.statusObjects;
		this.statusObjects = statusObjects;
		firePropertyChange("statusObjects", oldStatusObjects, statusObjects);
	}
	
	public void injectValues(FoxNode node){
		Map<String,Object> values = node.getOutputValues();
		
		for(AbstractModelObject o : statusObjects){
			if(o instanceof FoxStatusCategory){
				List<FoxStatusEntry> stats = ((FoxStatusCategory)o).getStatusObjects();
				if(stats != null){
					for(FoxStatusEntry se : stats){
						String key = se.getKey();
						Object obj = values.get(key);
						if(obj == null){
							se.setValue("");
						} else {					
							String value = values.get(key).toString();
							se.setValue(value);
						}
						// Only first-level entries get timestamps; the nested moreEntries below
						// receive values but keep their existing timestamp.
						se.setTimeStamp(node.getNewestOutputTimestamp(key));
						if(se.getMoreEntries() != null && !se.getMoreEntries().isEmpty()){
							for(FoxStatusEntry se2 : se.getMoreEntries()){
								String key2 = se2.getKey();
								Object obj2 = values.get(key2);
								if(obj2 == null){
									se2.setValue("");
								} else {					
									String value = values.get(key2).toString();
									se2.setValue(value);
								}								
							}
						}
					}
				}
			}
		}
	}

}
