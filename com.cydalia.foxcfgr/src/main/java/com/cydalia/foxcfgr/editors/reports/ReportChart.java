/*
 * Report entry describing a chart, combining formatted text (font size, colour, bold, alignment)
 * with the id and kind of the chart. It is created with the chart entry type and true passed to
 * ReportEntry. The colour is kept as one semicolon-separated string and split into components on
 * every getRed, getGreen or getBlue call.
 */
package com.cydalia.foxcfgr.editors.reports;

public class ReportChart extends ReportEntry {
	
	/**
	 * Values for chartType.
	 */
	public static final int CHART_TYPE_PIE = 1;	
	public static final int CHART_TYPE_COLUMN = 2;
	public static final int CHART_TYPE_LINE = 3;
	
	//format text
	private String text;
	private int fontSize;
	private String foregroundColor; //format: RRR;GGG;BBB
	private boolean bold;
	private int alignment;	
	
	//chart properties
	private String chartId;
	private int chartType;
	
	public ReportChart(String text, int fontSize, String foregroundColor,
			boolean bold, int alignment, String chartId, int chartType) {
		// Each argument is stored through its setter.
		super(ENTRY_TYPE_CHART, true);
		setText(text);
		setFontSize(fontSize);
		setForegroundColor(foregroundColor);
		setBold(bold);
		setAlignment(alignment);
		setChartId(chartId);
		setChartType(chartType);
	}

	/**
	 * Leaves the strings null and the numbers at 0; a chartType of 0 matches none of the chart
	 * type constants.
	 */
	public ReportChart() {
		super(ENTRY_TYPE_CHART, true);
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
	 * Returns 0 for a null or empty colour, or one that does not split into exactly three parts.
	 * For example, "255;128;0" gives 255 while "255;128" gives 0. A non-numeric part throws
	 * NumberFormatException.
	 */
	public int getRed() {
		if (foregroundColor != null && foregroundColor.length() > 0) {
			String[] splitColor = foregroundColor.split(";");
			if (splitColor.length == 3) {
				return Integer.parseInt(splitColor[0]);
			}
		}
		return 0;
	
	}

	/**
	 * Same rules as getRed, using the second part; "255;128;0" gives 128.
	 */
	public int getGreen() {
		if (foregroundColor != null && foregroundColor.length() > 0) {
			String[] splitColor = foregroundColor.split(";");
			if (splitColor.length == 3) {
				return Integer.parseInt(splitColor[1]);
			}
		}
		return 0;
	}
	
	/**
	 * Same rules as getRed, using the third part; "255;128;0" gives 0.
	 */
	public int getBlue() {
		if (foregroundColor != null && foregroundColor.length() > 0) {
			String[] splitColor = foregroundColor.split(";");
			if (splitColor.length == 3) {
				return Integer.parseInt(splitColor[2]);
			}
		}
		return 0;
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

	public String getChartId() {
		return chartId;
	}

	public void setChartId(String chartId) {
		this.chartId = chartId;
	}

	public int getChartType() {
		return chartType;
	}

	public void setChartType(int chartType) {
		this.chartType = chartType;
	}	
	
}
