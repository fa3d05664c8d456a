/*
 * Holds a node name and its description. A name that ends in a run of digits is split into base
 * text and an integer index, so that a copy can be renumbered by raising the index. setName
 * recomputes the split every time it is called. The four-argument constructor stores the split
 * values exactly as given, without checking them.
 */
package com.cydalia.foxcfgr.wizards;

public class FoxNodeEntry
{
	private String name;
	private String desc;
	private String nameWithOutIndex;
	private Integer index=null;
	
	public FoxNodeEntry(String name,String desc) {
		setName(name);
		setDesc(desc);
	}
	public FoxNodeEntry(String name, String desc, String nameWithOutIndex, Integer index) {
		this.name = name;
		this.desc = desc;
		this.nameWithOutIndex = nameWithOutIndex;
		this.index = index;
	}
	/**
	 * This constructor leaves desc null.
	 */
	public FoxNodeEntry(String name) {
		setName(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		String lastNumbers=null;
		// Scans the trimmed name from left to right. Each digit is appended to lastNumbers and any
		// other character resets it, so only the trailing run survives. For example, "Pump12"
		// gives "12", while "A1B" gives null.
		for(int i=0;i < name.trim().length();i++) {
			char charAtIndex = name.trim().charAt(i);
			// In ASCII, '/' and ':' sit directly around '0' to '9'.
			if (charAtIndex > '/' && charAtIndex < ':') {
				if(lastNumbers==null)
					lastNumbers = ""+charAtIndex;
				else lastNumbers += ""+charAtIndex;
			}
			else {
					lastNumbers=null;
			}
		}
		if(lastNumbers!=null) {
			// For example, "Pump12" gives nameWithOutIndex "Pump" and index 12. "Pump007" gives
			// index 7, and leading zeros are lost.
			nameWithOutIndex=name.trim().substring(0, name.trim().length()-lastNumbers.length());
			// A digit run beyond int range makes parseInt throw NumberFormatException; such a name gets no index.
			try {
				index=Integer.parseInt(lastNumbers);
			} catch (NumberFormatException e) {
				nameWithOutIndex=null;index=null;
			}
		}
		else {nameWithOutIndex=null;index=null;}
			
		
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getNameWithOutIndex() {
		return nameWithOutIndex;
	}
	public Integer getIndex() {
		return index;
	}
	public void addIndex() {
		// This requires a name that ended in digits, since index and nameWithOutIndex stay null
		// otherwise. Leading zeros are not kept, so "Pump007" becomes "Pump8".
		index=index+1;
		name=nameWithOutIndex+index;
	}
	

}
