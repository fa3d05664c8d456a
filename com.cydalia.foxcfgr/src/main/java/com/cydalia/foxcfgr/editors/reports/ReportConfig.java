/*
 * Holds a report's settings (period, auto-report flag, font family, chart font size, an ordered
 * list of report entries and a string key/value map) and rebuilds most of them from compact JSON.
 * setDataFromJson walks a Jackson token stream once. Each object in the "structure" array becomes
 * a ReportText, ReportEmptyRows, ReportImage, ReportChart or new-page ReportEntry, chosen by its
 * "type" field, and the keys after "type" are applied to that entry. The key/value map is filled
 * only through addKeyValue and is never touched by parsing.
 */
package com.cydalia.foxcfgr.editors.reports;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReportConfig {
	
	/**
	 * Period codes stored in period; the constructor picks daily, but the JSON key "p" can set any
	 * int, not only these four.
	 */
	public static final int PERIOD_DAILY 	= 1;
	public static final int PERIOD_WEEKLY 	= 2;
	public static final int PERIOD_MONTHLY 	= 3;
	public static final int PERIOD_YEARLY 	= 4;
	
	private int period;
	private boolean activateAutoReport;
	/**
	 * List order is report order; setDataFromJson swaps in a new list, so a reference taken
	 * earlier from getReportEntries won't see parsed entries.
	 */
	private List<ReportEntry> reportEntries = new LinkedList<ReportEntry>();
	/**
	 * Read back through getValueByKey, which turns a missing key into an empty string, so callers
	 * can't tell it from a key stored with an empty value.
	 */
	private Map<String, String> keysAndValues = new HashMap<String, String>();
	private String fontFamily;
	/**
	 * Kept when the JSON has no "chartsFontSize" key, while fontFamily stays null in that case.
	 */
	private int chartsFontSize = 2;
	
	public ReportConfig() {
		period = PERIOD_DAILY;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public boolean isActivateAutoReport() {
		return activateAutoReport;
	}

	public void setActivateAutoReport(boolean activateAutoReport) {
		this.activateAutoReport = activateAutoReport;
	}

	public List<ReportEntry> getReportEntries() {
		return reportEntries;
	}

	/**
	 * Stores the given list itself, so later addReportEntry calls also change the caller's list.
	 */
	public void setReportEntries(List<ReportEntry> reportEntries) {
		this.reportEntries = reportEntries;
	}
	
	public void addReportEntry(ReportEntry object) {
		reportEntries.add(object);
	}
	
	public void addKeyValue(String key, String value) {
		keysAndValues.put(key, value);
	}
	
	public String getValueByKey(String key) {
		String value = keysAndValues.get(key);
		if(value == null)
			return "";
		return value;
	}
	
	/**
	 * Parses an object such as {"p":2,"ar":true,"structure":[{"type":1,"text":"Hi","size":12}]},
	 * which gives a weekly period, auto-report on and one ReportText with text Hi and size 12.
	 * Entries are reset first in every case; period, flag and font settings keep their old values
	 * unless their key appears.
	 */
	public void setDataFromJson(String jsonText) {
		reportEntries = new LinkedList<ReportEntry>();
		// Null or empty input leaves an empty entry list and changes nothing else.
		if(jsonText == null || jsonText.equals("")) 
			return;
	    JsonFactory factory = new JsonFactory();
	    
	    try {
			JsonParser jp = factory.createParser(jsonText);

			int type = -1;
			String name = "";
		    
			// Consumes the opening brace so the loop below starts on the first field name.
			jp.nextToken();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				// Each pass reads a field name, then this call moves onto its value;
				// getCurrentName still reports the field's name while the parser sits on the
				// value.
				jp.nextToken();
				name = jp.getCurrentName();
				if(name.equals("p")) {
					period = jp.getValueAsInt();
					continue;
				} else if(name.equals("ar")) {
					activateAutoReport = jp.getValueAsBoolean();
					continue;
				} else if(name.equals("structure")) {
					//structure
					while(jp.nextToken() != JsonToken.END_ARRAY) {
						//Feld
						ReportEntry currentObject = null;
						// The array-level nextToken above steps onto each element's opening brace
						// or the closing bracket; this loop then reads that element's key/value
						// pairs until its closing brace.
						while(jp.nextToken() != JsonToken.END_OBJECT) {
							jp.nextToken();
							name = jp.getCurrentName();
							// Later keys apply only to the object created here, so "type" must
							// come first in each element; keys read before it are ignored because
							// currentObject is still null.
							if(name.equals("type")) {
								type = jp.getValueAsInt();
								if(type == ReportEntry.ENTRY_TYPE_TEXT) {
									currentObject = new ReportText();
								} else if(type == ReportEntry.ENTRY_TYPE_EMPTY_ROWS) {
									currentObject = new ReportEmptyRows();
								}  else if(type == ReportEntry.ENTRY_TYPE_IMAGE) {
									currentObject = new ReportImage();
								}  else if(type == ReportEntry.ENTRY_TYPE_CHART) {
									currentObject = new ReportChart();
								} else if(type == ReportEntry.ENTRY_TYPE_NEW_PAGE) {
									currentObject =  new ReportEntry(ReportEntry.ENTRY_TYPE_NEW_PAGE, false);
								}
								// The entry is appended as soon as its type is known, so the keys
								// that follow change the object already in the list.
								reportEntries.add(currentObject);
								continue;
							} else if(name.equals("text")) {
								// A key that doesn't fit the current entry's class is read and
								// ignored, e.g. "rows" on a ReportText.
								if(currentObject instanceof ReportText) {
									ReportText rt = (ReportText) currentObject;
									rt.setText(jp.getValueAsString());
								} else if(currentObject instanceof ReportChart) {
									ReportChart rc = (ReportChart) currentObject;
									rc.setText(jp.getValueAsString());
								}
								continue;
							}  else if(name.equals("size")) {
								if(currentObject instanceof ReportText) {
									ReportText rt = (ReportText) currentObject;
									rt.setFontSize(jp.getValueAsInt());
								} else if(currentObject instanceof ReportChart) {
									ReportChart rc = (ReportChart) currentObject;
									rc.setFontSize(jp.getValueAsInt());
								}
								continue;
							}   else if(name.equals("fc")) {
								if(currentObject instanceof ReportText) {
									ReportText rt = (ReportText) currentObject;
									rt.setForegroundColor(jp.getValueAsString());
								} else if(currentObject instanceof ReportChart) {
									ReportChart rc = (ReportChart) currentObject;
									rc.setForegroundColor(jp.getValueAsString());
								}
								continue;
							} else if(name.equals("bold")) {
								if(currentObject instanceof ReportText) {
									ReportText rt = (ReportText) currentObject;
									rt.setBold(jp.getValueAsBoolean());
								} else if(currentObject instanceof ReportChart) {
									ReportChart rc = (ReportChart) currentObject;
									rc.setBold(jp.getValueAsBoolean());
								}
								continue;
							} else if(name.equals("align")) {
								if(currentObject instanceof ReportText) {
									ReportText rt = (ReportText) currentObject;
									rt.setAlignment(jp.getValueAsInt());
								} else if(currentObject instanceof ReportChart) {
									ReportChart rc = (ReportChart) currentObject;
									rc.setAlignment(jp.getValueAsInt());
								} else if(currentObject instanceof ReportImage) {
									ReportImage ri = (ReportImage) currentObject;
									ri.setAlignment(jp.getValueAsInt());
								}
								continue;
							} else if(name.equals("rows")) {
								if(currentObject instanceof ReportEmptyRows) {
									ReportEmptyRows rer = (ReportEmptyRows) currentObject;
									rer.setRows(jp.getValueAsInt());
								}
								continue;
							} else if(name.equals("cid")) {
								if(currentObject instanceof ReportChart) {
									ReportChart rc = (ReportChart) currentObject;
									rc.setChartId(jp.getValueAsString());
								}
								continue;
							} else if(name.equals("ctype")) {
								if(currentObject instanceof ReportChart) {
									ReportChart rc = (ReportChart) currentObject;
									rc.setChartType(jp.getValueAsInt());
								}
								continue;
							} else if(name.equals("name")) {
								if(currentObject instanceof ReportImage) {
									ReportImage ri = (ReportImage) currentObject;
									ri.setName(jp.getValueAsString());
								}
								continue;
							} else if(name.equals("path")) {
								if(currentObject instanceof ReportImage) {
									ReportImage ri = (ReportImage) currentObject;
									ri.setPath(jp.getValueAsString());
								}
								continue;
							}
						}
					}
					// The whole structure array has been consumed here, so the outer loop resumes
					// at the next top-level field name.
					continue;
				} else if(name.equals("fontFamily")) {
					fontFamily = jp.getValueAsString();
					continue;
				} else if(name.equals("chartsFontSize")) {
					chartsFontSize = jp.getValueAsInt();
					continue;
				}
			}
			return;
		} catch (IOException e) {
			// On a read error the stack trace is printed and the config keeps whatever was parsed
			// up to that point.
			e.printStackTrace();
		}	
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public int getChartsFontSize() {
		return chartsFontSize;
	}
}
