package com.cydalia.foxcfgr.editors.logicaloperations;

/**
 * A live value of one brick. A type of -1 marks an error and the text holds the message.
 */
public class ValueData {

	private int type;
	private String text;

	public ValueData(int type, String text)
	{
		this.type = type;
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
