/*
 * Returns the entries of a LinkedList input as a viewer's element array; input of any other type
 * makes the cast throw.
 */
package com.cydalia.foxcfgr.editors.db;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public class DBLoggerNodeContentProvider implements IStructuredContentProvider {
	@Override
	public Object[] getElements(Object inputElement) {
		List<DBLoggerEntry> entries = (LinkedList<DBLoggerEntry>)inputElement;
		return entries.toArray();
	}
}
