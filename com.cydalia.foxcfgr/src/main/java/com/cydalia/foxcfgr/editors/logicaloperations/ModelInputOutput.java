/*
 * Describes one input or output: direction, type, key and name fixed at construction, plus a send
 * type and unit that can change later; ModelInterfaceContainer keeps these in its inputs and
 * outputs lists.
 */
package com.cydalia.foxcfgr.editors.logicaloperations;

public class ModelInputOutput {
	
	/**
	 * Send-type codes held in sendType and turned into labels by getSendText.
	 */
	public static final int SEND_TYPE_ALWAYS = 1;
	public static final int SEND_TYPE_ON_CHANGE = 2;
	public static final int SEND_TYPE_NEVER = 3;
	
	private boolean isInput;
	private final int type;
	private final String key;
	private final String name;
	private int sendType;
	private String unit;
	
	public ModelInputOutput(boolean isInput, int type, String key, 
			String name, int sendType, String unit)
	{
		this.isInput = isInput;
		this.type = type;
		this.key = key;
		this.name = name;
		this.sendType = sendType;
		this.unit = unit;
	}
	
	public boolean isInput() {
		return isInput;
	}
	
	public int getType() {
		return type;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getName() {
		return name;
	}
	
	public void setSendType(int sendType) {
		this.sendType = sendType;
	}
	
	public int getSendType() {
		return sendType;
	}
	
	public String getSendText() {
		return getSendText(sendType);
	}
	
	/**
	 * Maps a code to its label; any other code, such as the -1 the JSON reader uses for a missing
	 * sendType, gives null.
	 */
	public String getSendText(int sendType) {
		String sendText = null;
		if(sendType == SEND_TYPE_ALWAYS) {
			sendText = "Always";
		}
		else if(sendType == SEND_TYPE_NEVER) {
			sendText = "Never";
		}
		else if(sendType == SEND_TYPE_ON_CHANGE) {
			sendText = "On change";
		}
		
		return sendText;
	}
	
	public String getUnit() {
		return unit;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
}
