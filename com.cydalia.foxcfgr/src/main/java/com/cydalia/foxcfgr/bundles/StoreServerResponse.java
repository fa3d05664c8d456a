/*
 * Turns a store server's JSON reply into a result flag, a message and an optional numeric id. An
 * ok field marks success and an error field marks failure, each carrying its value as the message.
 * An id field is stored as an Integer in data.
 */
package com.cydalia.foxcfgr.bundles;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class StoreServerResponse {
	private boolean ok;
	private String message;
	private Object data;
	public boolean isOk() {
		return ok;
	}
	public void setOk(boolean ok) {
		this.ok = ok;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}

	public static StoreServerResponse fromJson(byte[] bytes) {
		if (bytes == null) return null;
		StoreServerResponse r = new StoreServerResponse();
		
		JsonFactory factory = new JsonFactory();
		
		try { 
			
			JsonParser jp = factory.createParser(bytes);
			jp.nextToken();
			
			// If both ok and error appear, the one read last decides the flag and the message.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				 // move from field name to field value
				jp.nextToken();
				String currentName = jp.getCurrentName();
				if (currentName.equals("ok")) {
					r.setOk(true);
					r.setMessage(jp.getValueAsString());
				}
				else
				if (currentName.equals("error")) {
					r.setOk(false);
					r.setMessage(jp.getValueAsString());
				}
				else
				if (currentName.equals("id")) {
					r.setData(jp.getValueAsInt());
				}
			}
			jp.close();
			return r;
		}
		catch (Exception e) {
			return null;
		}
	}
}
