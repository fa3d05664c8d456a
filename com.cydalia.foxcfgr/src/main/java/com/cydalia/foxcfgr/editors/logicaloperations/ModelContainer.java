/*
 * Keeps a diagram's objects and the connections between them, and converts both to and from one
 * JSON text shaped as {"objects":[...],"connections":[...]}. createDatasFromJson streams the text
 * with Jackson's token parser into new ModelObject and ModelConnection instances, then swaps them
 * in through setDatas. getDatasToJson walks the same two lists and writes the same field names
 * back. Reader and writer are matched only by these key strings, so a key renamed on one side is
 * silently lost on the next load.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

public class ModelContainer {
	
	private List<ModelObject> storageObjects;
	private List<ModelConnection> storageConnections;
	
	public ModelContainer() {
		storageObjects = new LinkedList<ModelObject>();
		storageConnections = new LinkedList<ModelConnection>();
	}
	
	/**
	 * Stores the given lists themselves, not copies, so later changes by the caller show here;
	 * getObjects and getConnections likewise return these live lists.
	 */
	public void setDatas(List<ModelObject> storeObjects,
			List<ModelConnection> storeConnections) {
		
		this.storageObjects = storeObjects;
		this.storageConnections = storeConnections;
	}

	public List<ModelObject> getObjects() {
		return storageObjects;
	}

	public List<ModelConnection> getConnections() {
		return storageConnections;
	}
	
	/**
	 * Replaces both lists with what the JSON holds; null or "" input leaves the container with two
	 * new empty lists, because setDatas runs in every case.
	 */
	public void createDatasFromJson(String jsonData) {
		
		List<ModelObject> tempStorageObjects = new LinkedList<ModelObject>();
		List<ModelConnection> tempStorageConnections = new LinkedList<ModelConnection>();
		
		if(jsonData != null && !jsonData.equals("")) {
			
			JsonFactory factory = new JsonFactory();
			
			try {
				JsonParser jp = factory.createParser(jsonData);
				// Moves onto the top-level START_OBJECT, so each pass of the loop below lands on
				// one top-level field name.
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					
					// Only the "objects" and "connections" arrays are read, each expected to hold
					// flat objects.
					if(jp.getCurrentName().equals("objects")) {
						// Steps onto START_ARRAY; each pass of the next loop then sits on one
						// element's START_OBJECT.
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							ModelObject object = new ModelObject();
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								
								// Names not matched below set nothing, so absent fields keep the
								// ModelObject defaults of 0, false or null.
								String fieldName = jp.getCurrentName();
								jp.nextToken(); // move to value, or
												// START_OBJECT/START_ARRAY
								
								if(fieldName.equals("id")) {
									object.setId(jp.getValueAsLong());
								}
								else if(fieldName.equals("type")) {
									object.setType(jp.getValueAsInt());
								}
								else if(fieldName.equals("x")) {
									object.setX(jp.getValueAsInt());
								}
								else if(fieldName.equals("y")) {
									object.setY(jp.getValueAsInt());
								}
								else if(fieldName.equals("varname")) {
									object.setVariableName(jp.getValueAsString());
								}
								else if(fieldName.equals("vartype")) {
									object.setVariableType(jp.getValueAsInt());
								}
								else if(fieldName.equals("varow")) {
									object.setVariableOverwritten(jp.getValueAsBoolean());
								}
								else if(fieldName.equals("field1")) {
									object.setField1(jp.getValueAsString());
								}
								else if(fieldName.equals("function")) {
									object.setFunction(jp.getValueAsString());
								}
								else if(fieldName.equals("field2")) {
									object.setField2(jp.getValueAsString());
								}
								else if(fieldName.equals("field2var")) {
									object.setField2Variable(jp.getValueAsBoolean());
								}
								else if(fieldName.equals("field2spl")) {
									object.setField2Special(jp.getValueAsBoolean());
								}
								else if(fieldName.equals("morefields")) {
									// The value is the list joined with '#', which
									// setMoreFieldsFromString splits back into elements.
									object.setMoreFieldsFromString(jp.getValueAsString());
								}
							}
							
							tempStorageObjects.add(object);
						}
					}
					else if(jp.getCurrentName().equals("connections")) {
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							ModelConnection connection = new ModelConnection();
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								
								String fieldName = jp.getCurrentName();
								jp.nextToken(); // move to value, or
												// START_OBJECT/START_ARRAY
								
								if(fieldName.equals("srcid")) {
									connection.setSourceId(jp.getValueAsLong());
								}
								else if(fieldName.equals("srcpoint")) {
									connection.setSourcePointIndex(jp.getValueAsInt());
								}
								else if(fieldName.equals("trgid")) {
									connection.setTargetId(jp.getValueAsLong());
								}
								else if(fieldName.equals("tgrpoint")) {
									// Reader and writer both use "tgrpoint" for the target point
									// index, so the two must change together.
									connection.setTargetPointIndex(jp.getValueAsInt());
								}
							}
							
							tempStorageConnections.add(connection);
						}
					}
				}
				
			} catch (IOException e) {
				// The trace is printed and the method goes on, so whatever was parsed before the
				// failure still becomes the container's data.
				e.printStackTrace();
			}
		}
		
		setDatas(tempStorageObjects, tempStorageConnections);
	}
	
	/**
	 * Writes both lists as one JSON object in the shape createDatasFromJson reads; returns null if
	 * the generator throws IOException.
	 */
	public String getDatasToJson() {
		
		JsonFactory jFactory = new JsonFactory();
		
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);
			
			jg.writeStartObject();
			jg.writeFieldName("objects");
			
			jg.writeStartArray();
			for (ModelObject so : storageObjects) {
				jg.writeStartObject();  // start rec
				
			    jg.writeNumberField("id", so.getId());
			    jg.writeNumberField("type", so.getType());
			    jg.writeNumberField("x", so.getX());
			    jg.writeNumberField("y", so.getY());
			    jg.writeStringField("varname", so.getVariableName());
			    jg.writeNumberField("vartype", so.getVariableType());
			    jg.writeBooleanField("varow", so.isVariableOverwritten());
			    jg.writeStringField("field1", so.getField1());
			    jg.writeStringField("function", so.getFunction());
			    jg.writeStringField("field2", so.getField2());
			    jg.writeBooleanField("field2var", so.isField2Variable());
			    jg.writeBooleanField("field2spl", so.isField2Special());
			    // A null or empty list is written as "", which setMoreFieldsFromString reads back
			    // as a null list, not an empty one.
			    jg.writeStringField("morefields", so.getMoreFieldsToString());
				
			    jg.writeEndObject();    // end rec
			}
			jg.writeEndArray();
			
			jg.writeFieldName("connections");
			jg.writeStartArray();
			
			for (ModelConnection sc : storageConnections) {
				jg.writeStartObject();  // start rec
				
			    jg.writeNumberField("srcid", sc.getSourceId());
			    jg.writeNumberField("srcpoint", sc.getSourcePointIndex());
			    jg.writeNumberField("trgid", sc.getTargetId());
			    jg.writeNumberField("tgrpoint", sc.getTargetPointIndex());
				
			    jg.writeEndObject();    // end rec
			}
			
			jg.writeEndArray();
			jg.writeEndObject();
			
			// Closing flushes the generator's buffer into the StringWriter; reading sw before this
			// could give incomplete text.
			jg.close();
			
			return sw.toString();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
