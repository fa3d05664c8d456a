/*
 * Holds the description of one template as read from JSON: an id, a name, a description text,
 * input and output event descriptions, property descriptions and enumerations. Jackson builds it
 * through the annotated constructor, which routes every value through the matching setter. The
 * getters return the stored lists themselves, so changes made through them change this object.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FoxTemplateDesc {
	private String id;
	private String name;
	private String desc;
	private List<FoxEventDesc> inDescs;
	private List<FoxEventDesc> outDescs;
	private List<FoxPropertyDesc> propDescs; 
	private List<FoxEnumeration> enums;
	
	/**
	 * Each parameter is bound to the JSON key named in its annotation, so the order of the JSON
	 * fields does not matter. A key that is absent leaves its field null.
	 */
	public FoxTemplateDesc(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("desc") String desc, 
			@JsonProperty("enums") List<FoxEnumeration> enums, @JsonProperty("inDescs") List<FoxEventDesc> inDescs, 
			@JsonProperty("outDescs") List<FoxEventDesc> outDescs, @JsonProperty("propDescs") List<FoxPropertyDesc> propDescs) {
		setId(id);
		setName(name);
		setDesc(desc);
		setInDescs(inDescs);
		setOutDescs(outDescs);
		setPropDescs(propDescs);
		setEnums(enums);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public List<FoxEnumeration> getEnums() {
		return enums;
	}

	public void setEnums(List<FoxEnumeration> enums) {
		this.enums = enums;
	}	


	public List<FoxEventDesc> getInDescs() {
		return inDescs;
	}

	public void setInDescs(List<FoxEventDesc> inDescs) {
		this.inDescs = inDescs;
	}

	public List<FoxEventDesc> getOutDescs() {
		return outDescs;
	}

	public void setOutDescs(List<FoxEventDesc> outDescs) {
		this.outDescs = outDescs;
	}

	public List<FoxPropertyDesc> getPropDescs() {
		return propDescs;
	}

	public void setPropDescs(List<FoxPropertyDesc> propDescs) {
		this.propDescs = propDescs;
	}	
	
}
