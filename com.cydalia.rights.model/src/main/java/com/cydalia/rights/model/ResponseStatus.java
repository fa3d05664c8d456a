package com.cydalia.rights.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * The Class ResponseStatus.
 */
public class ResponseStatus {
	
	/** The ok. */
	private boolean ok = true;
	
	/** The msg. */
	private String msg;
	
	/** The ids. */
	private String ids = null;
	
	/** The user. */
	private User user = null;
	
	/** The company. */
	private Company company = null;
	
	/** The user rights. */
	private UserRights userRights = null;

	/**
	 * Instantiates a new response status.
	 */
	public ResponseStatus() {
	}
	
	/**
	 * Instantiates a new response status.
	 *
	 * @param msg
	 *            the msg
	 */
	public ResponseStatus(String msg) {
		// ok keeps its default of true, so this constructor reports success.
		this.msg = msg;
	}
	
	/**
	 * Instantiates a new response status.
	 *
	 * @param ok
	 *            the ok
	 * @param msg
	 *            the msg
	 */
	public ResponseStatus(boolean ok, String msg) {
		this.ok = ok;
		this.msg = msg;
	}
	
	/**
	 * Instantiates a new response status.
	 *
	 * @param ok
	 *            the ok
	 * @param msg
	 *            the msg
	 * @param ids
	 *            the ids
	 */
	public ResponseStatus(boolean ok, String msg, String ids) {
		this.ok = ok;
		this.msg = msg;
		this.ids = ids;
	}

	/**
	 * Instantiates a new response status.
	 *
	 * @param ok
	 *            the ok
	 * @param msg
	 *            the msg
	 * @param user
	 *            the user
	 */
	public ResponseStatus(boolean ok, String msg, User user) {
		this.ok = ok;
		this.msg = msg;
		this.user = user;
	}

	/**
	 * Instantiates a new response status.
	 *
	 * @param ok
	 *            the ok
	 * @param msg
	 *            the msg
	 * @param company
	 *            the company
	 */
	public ResponseStatus(boolean ok, String msg, Company company) {
		this.ok = ok;
		this.msg = msg;
		this.company = company;
	}
	
	/**
	 * From json.
	 *
	 * @param json
	 *            the json
	 * @return the response status
	 */
	public static ResponseStatus fromJson(String json) {
		// A null input returns a default status with ok true and every other field null.
		ResponseStatus rs = new ResponseStatus();
		if (json != null) {
			System.out.println("ResponseStatusFromJson=" + json);
			JsonFactory factory = new JsonFactory();
			try {
				JsonParser jp = factory.createParser(json);
				// The input must start with an object, because the first token is consumed without
				// being checked.
				jp.nextToken(); // start object
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String cn = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					// Only the exact value "ok" sets success. A missing status key leaves ok at
					// its default of true.
					if (cn.equals("status"))
						rs.setOk("ok".equals(jp.getValueAsString()));
					else if (cn.equals("msg"))
						rs.setMsg(jp.getValueAsString());
					else if (cn.equals("ids"))
						rs.setIds(jp.getValueAsString());
					else if (cn.equals("user"))
						rs.setUser(JsonHelper.readUserFromJson(jp));
					else if (cn.equals("company"))
						rs.setCompany(JsonHelper.readCompanyFromJson(jp));
					else if (cn.equals("rights")) {
						UserRights ur = new UserRights();
						rs.setUserRights(ur);
						// Each pass lands on a field name, and the next call steps to its value,
						// so getCurrentName still returns that name. Scalar values under other
						// keys are passed over.
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							jp.nextToken();
							if (jp.getCurrentName().equals("id")) {
								ur.setId(jp.getValueAsInt());
							} else if (jp.getCurrentName().equals("name")) {
								ur.setName(jp.getValueAsString());
							} else if (jp.getCurrentName().equals("grp")) {
								// Any positive number marks a group. Zero or a negative value does
								// not.
								ur.setGroup(jp.getValueAsInt() > 0);
							} else if (jp.getCurrentName().equals("r")) {
								// The helper must leave the parser on the end of the r value so
								// that this loop resumes at the next field.
								JsonHelper.readUserRightsFromJson(jp, ur);
							}
						}
					}
				}
			} catch (IOException e) {
				// On a parse error, the partly filled status is still returned, marked as failed.
				e.printStackTrace();
				rs.setOk(false);
			}
		}
		return rs;
	}
	
	/**
	 * Checks if is ok.
	 *
	 * @return true, if is ok
	 */
	public boolean isOk() {
		return ok;
	}
	
	/**
	 * Sets the ok.
	 *
	 * @param ok
	 *            the new ok
	 */
	public void setOk(boolean ok) {
		this.ok = ok;
	}
	
	/**
	 * Gets the msg.
	 *
	 * @return the msg
	 */
	public String getMsg() {
		return msg;
	}
	
	/**
	 * Sets the msg.
	 *
	 * @param msg
	 *            the new msg
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	/**
	 * Sets the ids.
	 *
	 * @param ids
	 *            the new ids
	 */
	public void setIds(String ids) {
		this.ids = ids;
	}
	
	/**
	 * Gets the ids.
	 *
	 * @return the ids
	 */
	public String getIds() {
		return ids;
	}
	
	/**
	 * Write response status.
	 *
	 * @param writer
	 *            the writer
	 */
	public void writeResponseStatus(Writer writer) {
		JsonFactory jFactory = new JsonFactory();
		try {
			JsonGenerator jg = jFactory.createGenerator(writer);
			jg.writeStartObject();
			// status is always written, as "ok" or "failed", which matches what fromJson reads
			// back. The other fields appear only when they are non-null.
			jg.writeStringField("status", ok ? "ok" : "failed");
			if (msg != null)
				jg.writeStringField("msg", msg);
			if (ids != null)
				jg.writeStringField("ids", ids);
			if (user != null) {
				jg.writeFieldName("user");
				JsonHelper.writeUserAsJson(jg, user);
			}
			if (userRights != null) {
				jg.writeFieldName("rights");
				// Passes true here, while LoginData passes false to the same helper.
				JsonHelper.writeUserRightsAsJson(jg, userRights, true);
			}
			if (company != null) {
				jg.writeFieldName("company");
				JsonHelper.writeCompanyAsJson(jg, company, true, true);
			}
			jg.writeEndObject();
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Gets the company.
	 *
	 * @return the company
	 */
	public Company getCompany() {
		return company;
	}

	/**
	 * Sets the company.
	 *
	 * @param company
	 *            the new company
	 */
	public void setCompany(Company company) {
		this.company = company;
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

	/**
	 * Gets the user rights.
	 *
	 * @return the user rights
	 */
	public UserRights getUserRights() {
		return userRights;
	}

	/**
	 * Sets the user rights.
	 *
	 * @param userRights
	 *            the new user rights
	 */
	public void setUserRights(UserRights userRights) {
		this.userRights = userRights;
	}
}
