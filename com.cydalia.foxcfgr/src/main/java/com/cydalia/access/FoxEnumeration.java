/*
 * Named list of enumeration entries mapped to and from JSON through the two-argument constructor;
 * null or empty values, such as an empty entry list, are left out when written.
 */
package com.cydalia.access;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude ( value = JsonInclude.Include.NON_EMPTY )
public class FoxEnumeration {
	private List<FoxEnumEntry> entries = new ArrayList<FoxEnumEntry>();
	private String name;
	
	public FoxEnumeration( @JsonProperty("name") String name, @JsonProperty( "entries" ) List<FoxEnumEntry> entries ) {
		this.name = name;
		this.entries = entries;
	}
	
	// Keeps the initial empty list, so addEntry works straight away.
	public FoxEnumeration( String name ) {
		this.name = name;
	}
	
	public List<FoxEnumEntry> getEntries() {
		return entries;
	}
	
	public void setEntries(List<FoxEnumEntry> entries) {
		this.entries = entries;
	}
	
	public void addEntry( FoxEnumEntry entry ) {
		entries.add( entry );
	}
	
	public void removeEntry( FoxEnumEntry entry ) {
		entries.remove( entry );
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	// Compares value with each key's string form, so an entry with key 2 answers "2"; gives null
	// when nothing matches or there are no entries.
	public String getEntryName( String value ) {
		if (getEntries() != null) {
		  for ( FoxEnumEntry ee : getEntries() ) {
			  if ( String.valueOf( ee.getKey() ).equals( value )) return ee.getName();
		  }
		  return null;
		}
		return null;
	}
}
