/*
 * Holds a struct's inbound and outbound event descriptors plus an optional type string. Two read
 * helpers work over both lists, and each treats a null list as empty.
 */
package com.cydalia.foxcfgr.editors.db;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class StructObj extends Struct {
	private List<EventDesc> inEvents;
	private List<EventDesc> outEvents;
	private String type = null;

	public List<EventDesc> getInEvents() {
		return inEvents;
	}
	public void setInEvents(List<EventDesc> inEvents) {
		this.inEvents = inEvents;
	}
	public Collection<EventDesc> getOutEvents() {
		return outEvents;
	}
	public void setOutEvents(List<EventDesc> outEvents) {
		this.outEvents = outEvents;
	}
	public String getType() { return type; }
	public void setType(String type) {
		this.type = type;
	}	
	
	
	/**
	 * Prefers the outbound side: the first out event if there is one, else the first in event,
	 * else null.
	 */
	public EventDesc getFirstEventDesc()
	{
		if (outEvents != null && outEvents.size() > 0)
			return outEvents.get(0);
		else if (inEvents != null && inEvents.size() > 0)
			return inEvents.get(0);
		else
			return null;
	}
	
	public List<EventDesc> getAllDataPointEvents()
    {
		// A new list is built each call, so changing the result leaves the stored lists untouched.
		final List<EventDesc> allDataPointEvents = new LinkedList<EventDesc>();
		// Out events come first, then in events.
		if(outEvents != null)
	        for(final EventDesc event : outEvents)
	            allDataPointEvents.add(event);
		if(inEvents != null)
	        for(final EventDesc event : inEvents)
	            allDataPointEvents.add(event);
        return allDataPointEvents;
    }
}
