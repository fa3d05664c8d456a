package com.cydalia.foxcfgr.editors.db;

import java.util.LinkedList;
import java.util.List;

/**
 * A named tree node holding DBLoggerEntry objects, event descriptions or nested categories.
 */
public class DBLoggerCategory {
	private final String name;
	private final List<Object> objects = new LinkedList<>();

	public DBLoggerCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Object> getObjects() {
		return objects;
	}

	public void addObject(Object object) {
		objects.add(object);
	}
}
