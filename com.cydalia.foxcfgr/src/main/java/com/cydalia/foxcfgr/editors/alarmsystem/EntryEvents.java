/*
 * Holds an entry's events and writes two kinds of JSON. writeJsonEvents writes the events as an
 * array of objects. writeJsonEntry writes only the entry header, with the fixed type 2. In both
 * methods an IOException is printed and not passed on.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class EntryEvents extends Entry {
	
	private List<Event> events = new LinkedList<Event>();
	
	public List<Event> getEvents() {
		return events;
	}

	public void setEvents(List<Event> events) {
		this.events = events;
	}

	/**
	 * Each event becomes one object with id, ts, title and text, in list order.
	 */
	public void writeJsonEvents(JsonGenerator jg) {
		// An empty list writes nothing at all, not even "[]". A caller that has already written a
		// field name must handle that case.
		if (!events.isEmpty()) {
			try {
				jg.writeStartArray();
				
				for (Event e : events) {
					jg.writeStartObject();
					jg.writeNumberField("id", e.getId());
					jg.writeNumberField("ts", e.getTs());
					jg.writeStringField("title", e.getTitle());
					jg.writeStringField("text", e.getText());
					jg.writeEndObject();
					
				}
				jg.writeEndArray();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * The events are not included here; only id, name and type 2 are written.
	 */
	@Override
	public void writeJsonEntry(JsonGenerator jg) {
		try {
			jg.writeStartObject();
			jg.writeNumberField("id", getId());
			jg.writeStringField("name", getName());
			jg.writeNumberField("type", 2);
			jg.writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
