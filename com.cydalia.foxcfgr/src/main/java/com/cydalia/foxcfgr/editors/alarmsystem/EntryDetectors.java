/*
 * Holds an entry's detector list. The list is not part of the JSON that writeJsonEntry writes,
 * which covers only id, name and the fixed type 1.
 */
package com.cydalia.foxcfgr.editors.alarmsystem;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class EntryDetectors extends Entry {
	
	/**
	 * Starts as an empty list; it becomes null only if setDetectors is passed null.
	 */
	private List<Detector> detectors = new LinkedList<Detector>();

	public List<Detector> getDetectors() {
		return detectors;
	}

	public void setDetectors(List<Detector> detectors) {
		this.detectors = detectors;
	}

	/**
	 * An IOException is printed and swallowed, so the caller gets no sign that writing stopped
	 * partway.
	 */
	@Override
	public void writeJsonEntry(JsonGenerator jg) {
		try {
			jg.writeStartObject();
			jg.writeNumberField("id", getId());
			jg.writeStringField("name", getName());
			jg.writeNumberField("type", 1);
			jg.writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
