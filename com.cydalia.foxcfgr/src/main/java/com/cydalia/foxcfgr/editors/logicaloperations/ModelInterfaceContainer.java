/*
 * Holds an interface's inputs, outputs and extra properties, hands out unused keys for new
 * entries, and converts all three lists to and from JSON shaped as
 * {"inputs":[...],"outputs":[...],"properties":[...]}. New keys have the form base_n, with n the
 * smallest number from 1 upward not already used in the matching list. getDatasToJson writes each
 * entry's fields, while createDatasFromJson rebuilds entries and appends them to the lists. An
 * entry's direction is not written; it is taken from the array that holds it.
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

public class ModelInterfaceContainer {
	
	private List<ModelInputOutput> inputs;
	private List<ModelInputOutput> outputs;
	private List<ModelExtraProperty> extraProperties;
	
	public ModelInterfaceContainer() {
		inputs = new LinkedList<ModelInputOutput>();
		outputs = new LinkedList<ModelInputOutput>();
		extraProperties = new LinkedList<ModelExtraProperty>();
	}
	
	public void addInput(ModelInputOutput input) {
		inputs.add(input);
	}
	
	/**
	 * Stores the given list itself; later changes by the caller show here, and getInputs returns
	 * this same live list.
	 */
	public void setInputs(List<ModelInputOutput> inputs) {
		this.inputs = inputs;
	}
	
	/**
	 * Removes by position, whereas removeOutput removes by object; ModelInputOutput does not
	 * override equals, so that means the same instance.
	 */
	public void removeInput(int index) {
		inputs.remove(index);
	}
	
	public List<ModelInputOutput> getInputs() {
		return inputs;
	}
	
	public void addOutput(ModelInputOutput output) {
		outputs.add(output);
	}
	
	public void setOutputs(List<ModelInputOutput> outputs) {
		this.outputs = outputs;
	}
	
	public void removeOutput(ModelInputOutput output) {
		outputs.remove(output);
	}
	
	public List<ModelInputOutput> getOutputs() {
		return outputs;
	}
	
	public void addExtraProperty(ModelExtraProperty property) {
		extraProperties.add(property);
	}
	
	public void setExtraProperties(List<ModelExtraProperty> extraProperties) {
		this.extraProperties = extraProperties;
	}
	
	public void removeExtraProperty(int index) {
		extraProperties.remove(index);
	}
	
	public List<ModelExtraProperty> getExtraProperties() {
		return extraProperties;
	}
	
	/**
	 * With inputs keyed in_1 and in_2 this returns "in_3"; with only in_2 it returns "in_1"; with
	 * a null or empty list it returns "in_1".
	 */
	public String getNextFreeInputKey() {
		return getNextFreeInputKey("in", 1);
	}
	
	/**
	 * Builds the candidate key and scans the list for an equal key; on a match it recurses with
	 * the next number, one call deeper for each taken number in a row.
	 */
	private String getNextFreeInputKey(String keyBase, int number) {
		String newKey = keyBase + "_" + number;
		
		if(inputs != null && inputs.size() != 0) {
			boolean resume = true;
			
			for(ModelInputOutput input : inputs) {
				if(input.getKey().equals(newKey)) {
					resume = false;
					break;
				}
			}
			
			if(!resume) {
				newKey = getNextFreeInputKey(keyBase, ++number);
			}
		}

		return newKey;
	}
	
	/**
	 * Same search as for inputs, run over outputs with base "out".
	 */
	public String getNextFreeOutputKey() {
		return getNextFreeOutputKey("out", 1);
	}
	
	private String getNextFreeOutputKey(String keyBase, int number) {
		String newKey = keyBase + "_" + number;
		
		if(outputs != null && outputs.size() != 0) {
			boolean resume = true;
			
			for(ModelInputOutput output : outputs) {
				if(output.getKey().equals(newKey)) {
					resume = false;
					break;
				}
			}
			
			if(!resume) {
				newKey = getNextFreeOutputKey(keyBase, ++number);
			}
		}

		return newKey;
	}
	
	/**
	 * Same search, run over extraProperties with base "prop".
	 */
	public String getNextFreePropertyKey() {
		return getNextFreePropertyKey("prop", 1);
	}
	
	private String getNextFreePropertyKey(String keyBase, int number) {
		String newKey = keyBase + "_" + number;
		
		if(extraProperties != null && extraProperties.size() != 0) {
			boolean resume = true;
			
			for(ModelExtraProperty extraProperty : extraProperties) {
				if(extraProperty.getKey().equals(newKey)) {
					resume = false;
					break;
				}
			}
			
			if(!resume) {
				newKey = getNextFreePropertyKey(keyBase, ++number);
			}
		}

		return newKey;
	}
	
	/**
	 * Writes the three arrays in order; sendType appears only on inputs and outputs, and the
	 * direction flag is left out. Returns null if the generator throws IOException.
	 */
	public String getDatasToJson() {
		
		JsonFactory jFactory = new JsonFactory();
		
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);
			
			jg.writeStartObject();
			jg.writeFieldName("inputs");
			
			jg.writeStartArray();
			for (ModelInputOutput input : inputs) {
				jg.writeStartObject();  // start rec
				
			    jg.writeNumberField("type", input.getType());
			    jg.writeStringField("name", input.getName());
			    jg.writeStringField("key", input.getKey());
			    jg.writeNumberField("sendType", input.getSendType());
			    jg.writeStringField("unit", input.getUnit());
			    
			    jg.writeEndObject();    // end rec
			}
			jg.writeEndArray();
			
			jg.writeFieldName("outputs");
			jg.writeStartArray();
			
			for (ModelInputOutput output : outputs) {
				jg.writeStartObject();  // start rec
				
			    jg.writeNumberField("type", output.getType());
			    jg.writeStringField("name", output.getName());
			    jg.writeStringField("key", output.getKey());
			    jg.writeNumberField("sendType", output.getSendType());
			    jg.writeStringField("unit", output.getUnit());
			    
			    jg.writeEndObject(); // end rec
			}
			
			jg.writeEndArray();
			
			jg.writeFieldName("properties");
			jg.writeStartArray();
			
			for (ModelExtraProperty property : extraProperties) {
				jg.writeStartObject();  // start rec
				
			    jg.writeNumberField("type", property.getType());
			    jg.writeStringField("name", property.getName());
			    jg.writeStringField("key", property.getKey());
			    jg.writeStringField("unit", property.getUnit());
			    
			    jg.writeEndObject(); // end rec
			}
			
			jg.writeEndArray();
			jg.writeEndObject();
			
			jg.close();
			
			return sw.toString();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Appends parsed entries to the current lists without clearing them, so loading into a filled
	 * container adds to what is there; null or "" input changes nothing.
	 */
	public void createDatasFromJson(String jsonData) {
		
		if(jsonData != null && !jsonData.equals("")) {
			
			JsonFactory factory = new JsonFactory();
			
			try {
				JsonParser jp = factory.createParser(jsonData);
				jp.nextToken();
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					
					// One branch serves both arrays; isInput records which one it is so each entry
					// reaches the right list.
					if(jp.getCurrentName().equals("inputs") || jp.getCurrentName().equals("outputs")) {
						boolean isInput = jp.getCurrentName().equals("inputs") ? true : false;
						
						jp.nextToken();
						
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							// -1 and null mark fields absent from the entry, so a missing sendType
							// ends up as -1.
							int type = -1;
							String name = null;
							String key = null;
							int sendType = -1;
							String unit = null;

							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String fieldName = jp.getCurrentName();
								jp.nextToken(); // move to value, or
												// START_OBJECT/START_ARRAY

								if (fieldName.equals("type")) {
									type = jp.getValueAsInt();
								} else if (fieldName.equals("name")) {
									name = jp.getValueAsString();
								} else if (fieldName.equals("key")) {
									key = jp.getValueAsString();
								} else if (fieldName.equals("sendType")) {
									sendType = jp.getValueAsInt();
								} else if (fieldName.equals("unit")) {
									unit = jp.getValueAsString();
								}
							}
							
							// The direction comes only from the array name here, since the JSON
							// carries no per-entry flag.
							if(isInput)
								inputs.add(new ModelInputOutput(
										true, type, key, name, sendType, unit));
							else
								outputs.add(new ModelInputOutput(
										false, type, key, name, sendType, unit));
						}
					}
					else if(jp.getCurrentName().equals("properties")) {
						
						jp.nextToken();
						
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							int type = -1;
							String name = null;
							String key = null;
							String unit = null;

							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String fieldName = jp.getCurrentName();
								jp.nextToken(); // move to value, or
												// START_OBJECT/START_ARRAY

								if (fieldName.equals("type")) {
									type = jp.getValueAsInt();
								} else if (fieldName.equals("name")) {
									name = jp.getValueAsString();
								} else if (fieldName.equals("key")) {
									key = jp.getValueAsString();
								} else if (fieldName.equals("unit")) {
									unit = jp.getValueAsString();
								}
							}
							
							// ModelExtraProperty takes name before key, unlike ModelInputOutput,
							// which takes key before name.
							extraProperties.add(new ModelExtraProperty(
									type, name, key, unit));
						}
					}
					
				}
				
			} catch (IOException e) {
				// The trace is printed, and entries parsed before the failure stay in the lists.
				e.printStackTrace();
			}
		}
	}
	
}
