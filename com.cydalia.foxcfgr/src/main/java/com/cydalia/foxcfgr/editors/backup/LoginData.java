/*
 * Holds a backup service login (session id, account and core identifiers) and converts it to and
 * from a small JSON object. readLoginDataFromJson builds an instance from a login reply and
 * returns null for empty or unparsable input; writeJson writes the session id, the current time
 * and the login name back out.
 */
package com.cydalia.foxcfgr.editors.backup;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.PrintWriter;

public class LoginData {

	private BackupAccount backupAccount;
	private String sessionId;
	/**
	 * Set only through setTimestamp; writeJson writes the current time instead and the reader
	 * ignores the timestamp field.
	 */
	private long timestamp;

	private String coreId = null;
	private String coreSerial = null;
	private long coreStartTs = 0;
	

	
	
	public LoginData(String sessionId) {
		this.setSessionId(sessionId);
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * write sessionId, timestamp and login name as json to stream
	 * 
	 * @param writer
	 */
	public void writeJson(PrintWriter writer) {
		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			jg.writeStartObject();
			jg.writeStringField("sessionId", getSessionId());
			jg.writeNumberField("timestamp", System.currentTimeMillis());
			// Needs a backup account to be set; without one getBackupAccount returns null and this
			// line throws a NullPointerException.
			jg.writeStringField("name", getBackupAccount().getLoginName());
			jg.writeEndObject();
			// Closing the generator flushes its output and, with Jackson's default settings, also
			// closes the writer.
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getCoreId() {
		return coreId;
	}

	public void setCoreId(String coreId) {
		this.coreId = coreId;
	}

	public String getCoreSerial() {
		return coreSerial;
	}

	public void setCoreSerial(String coreSerial) {
		this.coreSerial = coreSerial;
	}

	public long getCoreStartTs() {
		return coreStartTs;
	}

	public void setCoreStartTs(long coreStartTs) {
		this.coreStartTs = coreStartTs;
	}
	public BackupAccount getBackupAccount() {
		return backupAccount;
	}
	public void setBackupAccount(BackupAccount backupAccount) {
		this.backupAccount = backupAccount;
	}
	
	public static LoginData readLoginDataFromJson(byte[] jsonData) {
		if (jsonData != null && jsonData.length != 0) {
			// Starts with an empty session id, so the null check below returns null only when the
			// JSON gives sessionId a null value.
			LoginData ld = new LoginData("");
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(jsonData);
				jp.nextToken();
				// Values are not stepped over explicitly, so each field is visited at its name
				// token and again at its value token; getCurrentName names the field both times
				// and the value visit comes last, so its value is kept.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					if (jp.getCurrentName().equals("sessionId")) {
						ld.setSessionId(jp.getValueAsString());
					} else if (jp.getCurrentName().equals("timestamp")) {
						// timestamp is not read
					} else if (jp.getCurrentName().equals("name")) {
						BackupAccount ba = new BackupAccount();
						ba.setLoginName(jp.getValueAsString());
						ld.setBackupAccount(ba);
					} 
				}
			} catch (IOException e) {
				// An unparsable reply yields null rather than a partly filled instance.
				e.printStackTrace();
				return null;
			}
			if (ld.getSessionId() != null) {
				return ld;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

}
