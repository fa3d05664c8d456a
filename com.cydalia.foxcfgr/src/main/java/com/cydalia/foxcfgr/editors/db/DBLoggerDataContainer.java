package com.cydalia.foxcfgr.editors.db;

import java.util.LinkedList;
import java.util.List;

/**
 * Root of the node type tree: DBLoggerEntry and DBLoggerCategory objects.
 */
public class DBLoggerDataContainer {
	private final List<Object> objects = new LinkedList<>();

	public void addObject(Object object) {
		objects.add(object);
	}

	public List<Object> getObjects() {
		return objects;
	}
}
