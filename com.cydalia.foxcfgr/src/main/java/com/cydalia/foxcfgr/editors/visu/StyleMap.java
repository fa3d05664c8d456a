package com.cydalia.foxcfgr.editors.visu;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains a map (id, stylePage) with the key of type String and the stylePage containing the style for on {@link StylePage}.
 * The key must be the according page name. 
 */
public class StyleMap {

	/** the associated stylePage */
	private Map<String, StylePage> pages = new HashMap<String, StylePage>();

	/**
	 * This method adds a new {@link StylePage} to the styleMap
	 * @param id a unique id
	 * @param page the {@link StylePage} to add
	 */
	private void addStylePage(String id, StylePage page){
		pages.put(id, page);
	}
	
	/**
	 * This method returns the {@link StylePage} that is associated with the given id
	 * @param id the associated id
	 * @return {@link StylePage}
	 */
	public StylePage getStylePage(String id){
		return pages.get(id);
	}
	
	/**
	 * This method creates a new {@link StyleMap} object from a given Json string
	 * @param jsonStyle jsonString
	 * @return {@link StyleMap} object
	 */
	public static final StyleMap createStyleMapFromJson(String jsonStyle){
		// Expected input is an array of page objects: {"p": pageId, "s": {key: value}, "o": [{"i":
		// objectId, "s": {key: value}}]}. A null input gives an empty map. On a parse error the
		// error is printed and the pages read so far are returned.
		StyleMap sm = new StyleMap();
		if(jsonStyle==null)return sm;
		JsonFactory factory = new JsonFactory();
		try {
			JsonParser jp = factory.createParser(jsonStyle);
			// Reads the opening array token; any other input gives an empty map.
			if (jp.nextToken() != JsonToken.START_ARRAY) {
				jp.close();
				return sm;
			}
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				StylePage page = new StylePage();
				Style pStyle = new Style();
				String id = null;
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String field = jp.getCurrentName();
					jp.nextToken();
					// Every page gets its own Style, even when it has no "s" field.
					page.setStyle(pStyle);
					if("p".equals(field)){
						id = jp.getValueAsString();  //id contains the page id
						// A page is stored only once its "p" field is read. An entry without "p"
						// is dropped, and a repeated id replaces the earlier page.
						sm.addStylePage(id, page);
					}else if("s".equals(field)){
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String propKey = jp.getCurrentName();
							jp.nextToken();
							String propValue = jp.getValueAsString();
							page.setProperty(propKey, propValue);
						}
					}else if("o".equals(field)){
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							String objId=null;  
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								field = jp.getCurrentName();
								jp.nextToken();
								if( "i".equals(field)){
									// "i" must come before "s" in an object entry; otherwise the
									// properties are stored under a null id.
									objId = jp.getValueAsString(); //id contains the object id
								}else if( "s".equals(field)){
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										String propKey = jp.getCurrentName();
										jp.nextToken();
										String propValue = jp.getValueAsString();
										System.out.println("style found:" +propKey+", "+propValue);
										page.setProperty(objId, propKey, propValue);
									}
								}
							}
						}
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sm;
		
	}

	/** Return the json represention of this styleMap
	 * @return String with JSON.
	 */
	public String toJson() {
		// Returns null if generating the JSON fails.
		JsonFactory jFactory = new JsonFactory();
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jFactory.createGenerator(sw);
			writeJson(jg);
			jg.close();
			return sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/** write style in json format.
	 * @param jg 
	 */
	private void writeJson(JsonGenerator jg) {
		if (pages != null){
			try {
				jg.writeStartArray();
				// Pages are written in HashMap order, so the order of pages in the output is not
				// stable.
				for (String key : pages.keySet()) {
					StylePage stylePage = pages.get(key);
					jg.writeStartObject();
					jg.writeStringField("p", key);
					// "s" is written only for a non-empty page style, and "o" only when the page
					// has object styles.
					if(stylePage.getStyle()!=null && !stylePage.getStyle().isEmpty()){
						jg.writeFieldName("s");
						jg.writeStartObject();
						Style st= stylePage.getStyle();
						for (String pKey : st.getKeys()) {
							jg.writeStringField(pKey, st.getProperty(pKey));
						}
						jg.writeEndObject();
					}
					if(!stylePage.isEmpty()) stylePage.writeJson(jg);
					jg.writeEndObject();
				}
				jg.writeEndArray();
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		if(pages!=null){
			for (String key : pages.keySet()) {
				sb.append("page:");
				sb.append(key);
				sb.append(":");
				sb.append(pages.get(key).toString());
				sb.append("\n");
			}
		}
		return sb.toString();
	}


}
