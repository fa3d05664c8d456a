/*
 * Groups BacConfObject entries into lists keyed by their object type, and flattens them back into
 * ObjectIdentifier pairs of type and instance. getBacObjects returns the internal map itself, so
 * changes made through it change the container.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BacConfContainer {
	
	private Map<Integer, List<BacConfObject>> bacConfs = new HashMap<Integer, List<BacConfObject>>();
	
	public void addBacConfObject(BacConfObject bacConfObject) {
		// The first object of a type creates its list and later ones append, so duplicates are
		// kept.
		if(bacConfs.get(bacConfObject.getType()) != null) {
			List<BacConfObject> bacConfList = bacConfs.get(bacConfObject.getType());
			bacConfList.add(bacConfObject);
		}
		else {
			List<BacConfObject> bacConfList = new LinkedList<BacConfObject>();
			bacConfList.add(bacConfObject);
			bacConfs.put(bacConfObject.getType(), bacConfList);
		}
	}
	
	public void remove(BacConfObject bacConfObject) {
		List<BacConfObject> list = bacConfs.get(bacConfObject.getType());
		if(list != null) {
			// Removing the last object of a type leaves an empty list under that key.
			list.remove(bacConfObject);
		}		
	}
	
	public void removeAll() {
		bacConfs.clear();
	}
	
	public Map<Integer, List<BacConfObject>> getBacObjects() {
		return bacConfs;
	}
	
	public List<ObjectIdentifier> getFlatList() {
		List<ObjectIdentifier> list = new LinkedList<>();
		
		// Types come in HashMap key order, not necessarily numeric; within a type, objects keep
		// insertion order.
		for(Integer type : bacConfs.keySet()) {
			List<BacConfObject> bacConfList = bacConfs.get(type);
			if(bacConfList != null) {
				for(BacConfObject bco : bacConfList) {
					ObjectIdentifier oid = new ObjectIdentifier(bco.getType(), bco.getInstance());
					list.add(oid);
				}
			}
		}
		
		return list;
	}
}
