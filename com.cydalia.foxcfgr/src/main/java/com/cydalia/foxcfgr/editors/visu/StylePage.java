package com.cydalia.foxcfgr.editors.visu;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains the complete style of a page. 
 * <br><br>
 * The style is build by the page itself ({@link #style}) or from the style of different {@link Style} objects 
 * (which can be eg. different configurations of an object or different objects 
 *  at the same time).
 */
public class StylePage {

	/**
	 * A map containing {@link Style} objects identified by keys of type String (usually an id)
	 */
	private Map<String, List<Style>> styles = new HashMap<String, List<Style>>();
	/**
	 * The page itself can have a {@link Style} object.
	 */
	private Style style;

	/**
	 * This method adds a new {@link Style} object to list of style objects associated with the given id.
	 * If a Style object associated with the given id does not exist, a new List will be created and
	 * added to the styles map.
	 * @param id the associated id, used, to restore the style Object with
	 * @param style the style component/object which should be added
	 * @return the index, the style component was added to
	 */
	public int addStyle(String id, Style style){
		List<Style> styleList = styles.get(id);
		if(styleList==null){
			System.out.println("createNewStyleList:"+id);
			styleList = new ArrayList<Style>();
			styles.put(id, styleList);
		}
		styleList.add(style);
		// indexOf returns the first equal entry, so the result can be lower than size-1 if an
		// equal style is already in the list.
		return styleList.indexOf(style);
	}
	
	/**
	 * This method returns the first {@link Style} object found with the given id.
	 * @param id the associated id, used, to restore the style Object with
	 * @return the style object or null if no object was found.
	 */
	public Style getStyle(String id){
		return getStyle(id, 0);
	}
	
	/** Write json object from object style.
	 * @param jg
	 */
	public void writeJson(JsonGenerator jg){
		// Writes one entry per non-empty style. An id with several styles produces several entries
		// with the same "i". On reading, StyleMap adds every property to the first style of that
		// id, so these entries merge into one.
		try {
			jg.writeFieldName("o");
			jg.writeStartArray();
			for (String key : styles.keySet()) {
				List<Style> styleList = styles.get(key);
				if(styleList!=null){
					for (Style style : styleList) {
						if(!style.isEmpty()){
							jg.writeStartObject();
							jg.writeStringField("i", key);
							jg.writeFieldName("s");
							jg.writeStartObject();
							for (String pKey : style.getKeys()) {
								jg.writeStringField(pKey, style.getProperty(pKey));
							}
							jg.writeEndObject();
							jg.writeEndObject();
						}
					}
				}
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This method returns the {@link Style} object with the given id and the given index. 
	 * If no object was found with the given index, null will be returned
	 * @param id the associated id, used to restore the style Object with
	 * @param idx the index of the style object with the given id
	 * @return the style object or null if no object was found.
	 */
	public Style getStyle(String id, int idx){
		List<Style> stylelist = styles.get(id);
		// idx must not be negative; a negative index passes the size check and makes get throw.
		if (stylelist!= null && stylelist.size()>idx){
			return stylelist.get(idx);
		}
		return null;		
	}
	
	/**
	 * This method counts the number of {@link Style} objects associated with the given id.
	 * This is used, to create a list of more than one style with the same id. Some style components
	 * need the same id (like {@link VisuConnectorNode}) but one can be on the from or to side of 
	 * the connector.
	 * @param id the associated id, used, to restore the style Object with
	 * @return the number of {@link Style} objects
	 */
	public int getNumOfStyles(String id) {
		List<Style> styleList = styles.get(id);
		if(styleList!=null) 
			return styleList.size();
		else 
			return 0;
	}
	
	/**
	 * This method returns if the complete {@link StylePage} is empty or not
	 * This means all sub components are empty
	 * @return boolean
	 */
	public boolean isEmpty(){
		// Only object styles are checked, not the page's own style. A list that holds only empty
		// Style objects still counts as non-empty.
		for (String key : styles.keySet()) {
			List<Style> styleList = styles.get(key);
			if(styleList!=null && !styleList.isEmpty()){
				return false;  //if there is an object having not empty styleList return false
			}
		}
		return true;
	}

	/**
	 * This method returns the {@link Style} object from the page itself.
	 * @return the style object
	 */
	public Style getStyle() {
		return style;
	}
	
	/**
	 * This method sets the page own {@link Style} object.
	 * @param s the style object
	 */
	public void setStyle(Style s) {
		this.style = s;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\n--StylePage:");
		sb.append(style);
		sb.append("\n");
		if (styles!=null){
			for (String key : styles.keySet()) {
				sb.append("----Style:");
				sb.append(key);
				for (Style style : styles.get(key)) {
					sb.append("---->");
					sb.append(style);
				}
				sb.append("\n");
			}
		}
		else
			sb.append("----this page has NO Style objects----");
		return sb.toString();
	}
	
	/** This method sets a style property for this stylePage.
	 * @param propKey Name of the property.
	 * @param propValue Value of the property.
	 */
	public void setProperty(String propKey, String propValue) {
		// The page style is created on first use.
		if(style == null){ 
			style = new Style();
		}
		style.addProperty(propKey, propValue);
	}
	
	
	/** This method sets a style property for a object.
	 * @param id Id of the object (gui element).
	 * @param propKey Name of the property.
	 * @param propValue Value of the property.
	 */
	public void setProperty(String id, String propKey, String propValue) {
		// Properties always go to the first style of the id. A new style is added only when the id
		// has none yet.
		Style style = getStyle(id);
		if(style == null){ 
			style = new Style();
			addStyle(id, style);
		}
		style.addProperty(propKey, propValue);
	}
	
}
