/*
 * Holds one backup account and serialises it to JSON with Jackson's streaming generator. Optional
 * fields are left out of the JSON when they are unset: id and numControllers when not positive,
 * description when null or empty, and coreSerials when null. getCoreSerialsFlat joins the serial
 * list into a single comma-separated string.
 */
package com.cydalia.foxcfgr.editors.backup;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

public class BackupAccount {

	private int id;
	private String loginName;
	private String password;
	
	private String description;
	private int numControllers;
	private List<String> coreSerials;
	
	private long creationTs;
	private int creatorId;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getNumControllers() {
		return numControllers;
	}

	public void setNumControllers(int numControllers) {
		this.numControllers = numControllers;
	}

	public List<String> getCoreSerials() {
		return coreSerials;
	}

	public void setCoreSerials(List<String> coreSerials) {
		this.coreSerials = coreSerials;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCoreSerials(String string) {
	}

	public long getCreationTs() {
		return creationTs;
	}

	public void setCreationTs(long creationTs) {
		this.creationTs = creationTs;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}

	/**
	 * Example: ["A","B"] gives "A,B" and an empty list gives "". A null list returns null rather
	 * than "".
	 */
	public String getCoreSerialsFlat() {
		if (coreSerials != null) {
			StringBuffer sb = new StringBuffer();
			
			boolean first = true;
			for (String s : coreSerials) {
				if (first) first = false;
				else sb.append(",");
				sb.append(s);
			}
			
			return sb.toString();
		} else {
			return null;
		}
	}

	public String toJson() {
		StringWriter writer = new StringWriter();
		
		JsonFactory jFactory = new JsonFactory();

		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			
			jg.writeStartObject();
			
			// Only positive ids are written, so an account with the default id 0 is serialised
			// without one. Example: login "a", password "p" and serials ["X"] give
			// {"login":"a","password":"p","coreSerials":["X"]}.
			if (getId() > 0) {
				jg.writeNumberField("id", getId());
			}
			
			jg.writeStringField("login", getLoginName());
			jg.writeStringField("password", getPassword());
			if (getDescription() != null && !getDescription().isEmpty()) {
				jg.writeStringField("description", getDescription());
			}

			if (getNumControllers() > 0) {
				jg.writeNumberField("numControllers", getNumControllers());
			}
			
			if (getCoreSerials() != null) {
				// A non-null empty list is still written, as "coreSerials":[].
				jg.writeArrayFieldStart("coreSerials");
				
				for (String ser : getCoreSerials()) {
					jg.writeString(ser);
				}
				
				jg.writeEndArray();
			}
			
			jg.writeEndObject();
			
			// Closing flushes the generator into the writer; without it, toString could return
			// incomplete JSON.
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException while generating yields null instead of partial JSON.
			return null;
		}
		
		return writer.toString();
	}
	
}
