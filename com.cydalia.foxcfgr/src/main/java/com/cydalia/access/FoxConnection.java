/*
 * Plain JSON-mapped record of one connection from a source's output key to a target's input key,
 * each end also carrying a sub key and a host. Jackson reads and writes every property except id
 * under a short name, such as "s" for the source id and "tk" for the target input key.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Skips any "modifiers" property, so input that has one still maps and output never contains one.
 */
@JsonIgnoreProperties (value = { "modifiers" })
public class FoxConnection {
	// Unannotated, so it keeps the default JSON name "id".
	private int id;
	private String sourceId;
	private String sourceOutKey;
	private String sourceSubKey;
	private String sourceHost;
	private String targetId;
	private String targetInKey;
	private String targetSubKey;
	private String targetHost;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	// Getter and setter carry the same name so that writing and reading agree.
	@JsonProperty( "s" )
	public String getSourceId() {
		return sourceId;
	}
	
	@JsonProperty( "s" )
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	
	@JsonProperty( "sk" )
	public String getSourceOutKey() {
		return sourceOutKey;
	}
	
	@JsonProperty( "sk" )
	public void setSourceOutKey(String sourceOutKey) {
		this.sourceOutKey = sourceOutKey;
	}
	
	@JsonProperty( "ssk" )
	public String getSourceSubKey() {
		return sourceSubKey;
	}
	
	@JsonProperty( "ssk" )
	public void setSourceSubKey(String sourceSubKey) {
		this.sourceSubKey = sourceSubKey;
	}
	
	@JsonProperty( "sh" )
	public String getSourceHost() {
		return sourceHost;
	}
	
	@JsonProperty( "sh" )
	public void setSourceHost(String sourceHost) {
		this.sourceHost = sourceHost;
	}
	
	@JsonProperty( "t" )
	public String getTargetId() {
		return targetId;
	}
	
	@JsonProperty( "t" )
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	
	@JsonProperty( "tk" )
	public String getTargetInKey() {
		return targetInKey;
	}
	
	@JsonProperty( "tk" )
	public void setTargetInKey(String targetInKey) {
		this.targetInKey = targetInKey;
	}
	
	@JsonProperty( "tsk" )
	public String getTargetSubKey() {
		return targetSubKey;
	}
	
	@JsonProperty( "tsk" )
	public void setTargetSubKey(String targetSubKey) {
		this.targetSubKey = targetSubKey;
	}
	
	@JsonProperty( "th" )
	public String getTargetHost() {
		return targetHost;
	}
	
	@JsonProperty( "th" )
	public void setTargetHost(String targetHost) {
		this.targetHost = targetHost;
	}
	
	
	

}
