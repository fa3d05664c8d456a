/*
 * Holds the description of one event: name, key, value descriptions, visibility, priority and
 * flags, plus a category and a text. Jackson builds it through the annotated constructor, which
 * reads the value descriptions from "valDescs". Category and desc are not among its arguments.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FoxEventDesc {
	private String name;
	private String key;
	private List<FoxValueDesc> valDescs;
	private String category;
	private int visib;
	private int prio;
	private int flags;
	private String desc;
	
	/**
	 * The int parameters arrive as 0 when absent from the JSON, under Jackson's default handling
	 * of primitives.
	 */
	@JsonCreator
	public FoxEventDesc( @JsonProperty("name") String name, @JsonProperty("key")  String key, @JsonProperty("valDescs") List<FoxValueDesc> valueDescs, @JsonProperty("visib") int visib, @JsonProperty("prio") int prio, @JsonProperty("flags") int flags ) {
		this.name = name;
		this.key = key;
		this.valDescs = valueDescs;
		this.setVisib( visib );
		this.setPrio( prio );
		this.setFlags( flags );
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public List<FoxValueDesc> getValueDescs() {
		return valDescs;
	}
	public void setValueDescs(List<FoxValueDesc> valueDescs) {
		this.valDescs = valueDescs;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public int getVisib() {
		return visib;
	}
	public void setVisib(int visib) {
		this.visib = visib;
	}
	public int getPrio() {
		return prio;
	}
	public void setPrio(int prio) {
		this.prio = prio;
	}
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}	
}
