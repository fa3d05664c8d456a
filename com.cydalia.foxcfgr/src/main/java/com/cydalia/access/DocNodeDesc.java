/*
 * Holds the documentation of a node description in one language: id, version, name, text and path,
 * plus three maps from input, output and property keys to name and description pairs. Jackson
 * builds it through the annotated constructor from JSON fields with the same names. The maps start
 * empty, so the per-key getters work on an object built without them and return null for unknown
 * keys. The add methods fill the maps one entry at a time, replacing any earlier entry for the
 * same key.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class DocNodeDesc {
	
	private String nodeDescId;
	private String version;
	private String language;
	private String name;
	private String desc;
	private String path;
	
	/**
	 * Start empty so lookups on an object built without these maps return null instead of failing.
	 */
	private Map<String, NameDesc> inDescs = new HashMap<String, NameDesc> ();
	private Map<String, NameDesc> outDescs = new HashMap<String, NameDesc> ();
	private Map<String, NameDesc> propDescs = new HashMap<String, NameDesc> ();
	
	/**
	 * Constructor used for JSON deserialization.
	 * 
	 * @param inDescs Map of Inputs with names and descriptions.
	 * @param outDescs Map of Outputs with names and descriptions.
	 * @param propDescs Map of Properties with names and descriptions.
	 */
	@JsonCreator
	public DocNodeDesc (
			@JsonProperty("nodeDescId") String nodeDescId, 
			@JsonProperty("version") String version,
			@JsonProperty("language") String language,
			@JsonProperty("name") String name,
			@JsonProperty("desc") String desc,
			@JsonProperty("path") String path,
			@JsonProperty("inDescs") Map<String, NameDesc> inDescs,
			@JsonProperty("outDescs") Map<String, NameDesc> outDescs,
			@JsonProperty("propDescs") Map<String, NameDesc> propDescs) {
		// The maps passed in, when present, replace the default empty ones and are stored as given, not copied,
		// so the caller and this object share later changes.
		this.setNodeDescId(nodeDescId); 
		this.setVersion(version); 
		this.setLanguage(language); 
		this.setName(name); 
		this.setDesc(desc); 
		this.setPath(path); 
		// A missing or null JSON field leaves the empty default in place.
		if (inDescs != null)
			this.setInDescs(inDescs);
		if (outDescs != null)
			this.setOutDescs(outDescs);
		if (propDescs != null)
			this.setPropDescs(propDescs);
	}
	
	public String getNodeDescId() {
		return nodeDescId;
	}
	public void setNodeDescId(String nodeDescId) {
		this.nodeDescId = nodeDescId;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Null comes back both for a missing key and for an entry whose name is null, so the two cases
	 * cannot be told apart.
	 */
	public String getInName (String key) {
		NameDesc nameDesc = inDescs.get(key);
		if (nameDesc == null)
			return null;
		return nameDesc.getName();
	}
	
	public String getInDesc (String key) {
		NameDesc nameDesc = inDescs.get(key);
		if (nameDesc == null)
			return null;
		return nameDesc.getDesc();
	}
	
	/**
	 * put replaces any pair already stored under the key.
	 */
	public void addInLocs (String key, String name, String desc) {
		inDescs.put (key, new NameDesc(name, desc));
	}
	
	public String getOutName (String key) {
		NameDesc nameDesc = outDescs.get(key);
		if (nameDesc == null)
			return null;
		return nameDesc.getName();
	}
	
	public String getOutDesc (String key) {
		NameDesc nameDesc = outDescs.get(key);
		if (nameDesc == null)
			return null;
		return nameDesc.getDesc();
	}
	
	public void addOutLocs (String key, String name, String desc) {
		outDescs.put (key, new NameDesc(name, desc));
	}
	
	public String getPropName (String key) {
		NameDesc nameDesc = propDescs.get(key);
		if (nameDesc == null)
			return null;
		return nameDesc.getName();
	}
	
	public String getPropDesc (String key) {
		NameDesc nameDesc = propDescs.get(key);
		if (nameDesc == null)
			return null;
		return nameDesc.getDesc();
	}
	
	public void addPropLocs (String key, String name, String desc) {
		propDescs.put (key, new NameDesc(name, desc));
	}
	
	/**
	 * Stores the map as given, so later addInLocs calls write into the caller's map.
	 */
	public void setInDescs(Map<String, NameDesc> inDescs) {
		this.inDescs = inDescs;
	}
	
	public void setOutDescs(Map<String, NameDesc> outDescs) {
		this.outDescs = outDescs;
	}
	
	public void setPropDescs(Map<String, NameDesc> propDescs) {
		this.propDescs = propDescs;
	}

	/**
	 * Returns the live map; changes made through it show up in getInName and getInDesc.
	 */
	public Map<String, NameDesc> getInDescs() {
		return inDescs;
	}

	public Map<String, NameDesc> getOutDescs() {
		return outDescs;
	}

	public Map<String, NameDesc> getPropDescs() {
		return propDescs;
	}
	
}
