package com.cydalia.rights.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * The Class LoginData.
 */
public class LoginData {
	private int id;
	
	/** The session id. */
	private String sessionId;
	
	/** The timestamp. */
	private long timestamp;
	
	/** The last poll ts. */
	private long lastPollTs;
	private User user;
	
	private UserDetails userDetails;
	
	/** The user type. */
	private int userType;
	
	/** The from. */
	private String from;
	
	/**
	 * Instantiates a new login data.
	 *
	 * @param sessionId
	 *            the session id
	 */
	public LoginData(String sessionId) {
		setSessionId(sessionId);
		setTimestamp(System.currentTimeMillis());
	}

	/**
	 * Gets the session id.
	 *
	 * @return the session id
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Sets the session id.
	 *
	 * @param sessionId
	 *            the new session id
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets the timestamp.
	 *
	 * @param timestamp
	 *            the new timestamp
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Gets the last poll ts.
	 *
	 * @return the last poll ts
	 */
	public long getLastPollTs() {
		// Zero until set.
		return lastPollTs;
	}

	/**
	 * Sets the last poll ts.
	 *
	 * @param lastPollTs
	 *            the new last poll ts
	 */
	public void setLastPollTs(long lastPollTs) {
		this.lastPollTs = lastPollTs;
	}

	
	/**
	 * Gets the user type.
	 *
	 * @return the user type
	 */
	public int getUserType() {
		return userType;
	}

	/**
	 * Sets the user type.
	 *
	 * @param userType
	 *            the new user type
	 */
	public void setUserType(int userType) {
		this.userType = userType;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id
	 *            the new id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Gets the user details.
	 *
	 * @return the user details
	 */
	public UserDetails getUserDetails() {
		return userDetails;
	}

	/**
	 * Sets the user details.
	 *
	 * @param userDetails
	 *            the new user details
	 */
	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}

	/**
	 * Gets the from.
	 *
	 * @return the from
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * Sets the from.
	 *
	 * @param from
	 *            the new from
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Write login data.
	 *
	 * @param writer
	 *            the writer
	 * @param includeMyRights
	 *            the include my rights
	 */
	public void writeLoginDataJson(Writer writer, boolean includeMyRights) {
		// Writes without userDetails, so the groups, company names and download rights are not
		// needed.
		writeLoginDataJson(writer, includeMyRights, false, null, null, null);
	}

	/**
	 * Write login data.
	 *
	 * @param writer
	 *            the writer
	 * @param includeMyRights
	 *            the include my rights
	 * @param urGroups
	 *            the ur groups
	 * @param companyNames
	 *            the company names
	 * @param allDownloadRights
	 *            the all download rights
	 */
	public void writeLoginDataJson(Writer writer, boolean includeMyRights, List<UserRights> urGroups, Map<Integer, String> companyNames,
			List<DownloadRights> allDownloadRights) {
		// Always includes userDetails, built from the given groups, company names and download
		// rights.
		writeLoginDataJson(writer, includeMyRights, true, urGroups, companyNames, allDownloadRights);
	}

	/**
	 * Write login data json.
	 *
	 * @param writer
	 *            the writer
	 * @param includeMyRights
	 *            the include my rights
	 * @param includeUserDetails
	 *            the include user details
	 * @param urGroups
	 *            the ur groups
	 * @param companyNames
	 *            the company names
	 * @param allDownloadRights
	 *            the all download rights
	 */
	private void writeLoginDataJson(Writer writer, boolean includeMyRights, boolean includeUserDetails, List<UserRights> urGroups,
			Map<Integer, String> companyNames, List<DownloadRights> allDownloadRights) {
		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			jg.writeStartObject();
			jg.writeStringField("sessionId", getSessionId());
			// Uses the current clock, not the timestamp recorded when this object was created.
			jg.writeNumberField("timestamp", System.currentTimeMillis());
			// Requires user and its company to be set. A null user or company throws
			// NullPointerException, which the IOException handler does not catch.
			jg.writeNumberField("id", getUser().getId());
			// A null first name, surname or company name is left out rather than written as JSON
			// null.
			if (getUser().getFirstname() != null)
				jg.writeStringField("name", getUser().getFirstname());
			if (getUser().getSurname() != null)
				jg.writeStringField("surname", getUser().getSurname());
			if (getUser().getCompany().getCompanyName() != null)
				jg.writeStringField("company", getUser().getCompany().getCompanyName());
			if (includeMyRights) {
				jg.writeFieldName("rights");
				JsonHelper.writeUserRightsAsJson(jg, getUser().getUserRights(), false);
			}
			if (includeUserDetails) {
				jg.writeFieldName("userDetails");
				JsonHelper.writeUserDetailsAsJson(jg, user, urGroups, companyNames, allDownloadRights);
			}
			jg.writeEndObject();
			// With Jackson's default settings, close() flushes and also closes the caller's
			// writer, so nothing more can be written to it afterwards.
			jg.close();
		} catch (IOException e) {
			// On an I/O failure the error is printed and rethrown unchecked. close() is skipped, and
			// the writer may be left holding a partial object.
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Gets the user.
	 *
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Sets the user.
	 *
	 * @param user
	 *            the new user
	 */
	public void setUser(User user) {
		this.user = user;
	}
}
