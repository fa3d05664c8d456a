/*
 * Editable text entry holding text, font size, bold flag, alignment code and a foreground colour
 * kept as one string, which getRed, getGreen and getBlue split into numbers.
 */
package com.cydalia.foxcfgr.editors.reports;

public class ReportText extends ReportEntry {

	private String text;
	private int fontSize;
	/**
	 * Expected as three semicolon-separated integers, e.g. "255;0;128", which gives red 255, green
	 * 0 and blue 128.
	 */
	private String foregroundColor;
	private boolean bold;
	private int alignment;

	public ReportText(String text, int fontSize, String foregroundColor,
			boolean bold, int alignment) {
		super(ENTRY_TYPE_TEXT ,true);
		setText(text);
		setFontSize(fontSize);
		setForegroundColor(foregroundColor);
		setBold(bold);
		setAlignment(alignment);
	}
	
	public ReportText() {
		super(ENTRY_TYPE_TEXT, true);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(String foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
	
	/**
	 * Returns 0 when the colour is null, empty or doesn't split into exactly three parts; a part
	 * that isn't an integer makes Integer.parseInt throw NumberFormatException.
	 */
	public int getRed() {
		if(foregroundColor == null || foregroundColor.length() <= 0)
			return 0;
		String[] splitColor = foregroundColor.split(";");
		if(splitColor.length != 3)
			return 0;
		return Integer.parseInt(splitColor[0]);
	}
	
	public int getGreen() {
		if(foregroundColor == null || foregroundColor.length() <= 0)
			return 0;
		String[] splitColor = foregroundColor.split(";");
		if(splitColor.length != 3)
			return 0;
		return Integer.parseInt(splitColor[1]);
	}
	
	public int getBlue() {
		if(foregroundColor == null || foregroundColor.length() <= 0)
			return 0;
		String[] splitColor = foregroundColor.split(";");
		if(splitColor.length != 3)
			return 0;
		return Integer.parseInt(splitColor[2]);
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
}
