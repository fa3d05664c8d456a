/*
 * Parses a store server's login reply, held as JSON bytes, into session, timestamp, user name,
 * company and rights fields. readLoginDataFromJson is the only path that fills the rights, handing
 * the nested rights object to JsonHelper. The setters let callers change the other fields
 * afterwards.
 */
package com.cydalia.foxcfgr.bundles;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.rights.model.JsonHelper;
import com.cydalia.rights.model.UserRights;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class StoreLoginData {
	
	private String sessionId;
	private long timeStamp;
	private String firstname;
	private String surename;
	private String company;
	private UserRights myRights;
	
	/**
	 * Returns null for null or empty input, on an IOException, and for any result without a
	 * session id.
	 */
	public static StoreLoginData readLoginDataFromJson(byte[] jsonData) {
		if ((jsonData == null) || (jsonData.length == 0)) return null;

		StoreLoginData ld = new StoreLoginData();
		JsonFactory factory = new JsonFactory();
		try {
			System.out.println("JSON DATA = "+new String(jsonData, StandardCharsets.UTF_8));
			JsonParser jp = factory.createParser(jsonData);
			// Steps past the opening brace of the top-level object, so the loop stops at that
			// object's closing brace.
			jp.nextToken();

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				// Fields are matched by the parser's current name rather than by token type.
				if (jp.getCurrentName().equals("sessionId")) {
					ld.setSessionId(jp.getValueAsString());
				}
				else if (jp.getCurrentName().equals("timestamp")) {
					ld.setTimeStamp(jp.getValueAsLong());
				}
				else if (jp.getCurrentName().equals("name")) {
					ld.setFirstname(jp.getValueAsString());
				}
				else if (jp.getCurrentName().equals("surname")) {
					ld.setSurename(jp.getValueAsString());
				}
				else if (jp.getCurrentName().equals("company")) {
					ld.setCompany(jp.getValueAsString());
				}
				else if (jp.getCurrentName().equals("rights")) {
					ld.myRights = new UserRights();
					// Moves onto the rights value so JsonHelper starts reading at the nested
					// object.
					jp.nextToken();
					JsonHelper.readUserRightsFromJson(jp, ld.myRights);
				}
				else {
					// For an unmatched field whose value is an object or array, skipChildren
					// passes over the whole value, so names inside it are not taken as top-level
					// fields.
					jp.skipChildren();
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// A reply without a session id is treated as a failed login and gives null, even if other
		// fields were read.
		return ld.getSessionId() != null ? ld : null;		
	}
	
	public UserRights getRights() {
		return myRights;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getSurename() {
		return surename;
	}

	public void setSurename(String surename) {
		this.surename = surename;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}
}
