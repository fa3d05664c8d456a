package com.cydalia.access;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Status of a controller reply: JSON {"c":int,"m":text}. Code 0 is ok, 2 means the session
 * expired, any other code of 1 or more is an error whose text is shown.
 */
public class Status {
	private int code;
	private String statusText;

	public Status() {
	}

	/**
	 * Parses a reply body. Only a JSON object with a numeric "c" sets a code. Any other body
	 * (plain text, other keys, broken JSON) gives code 0, with the body kept as status text.
	 */
	public Status(byte[] body) {
		if (body == null) {
			return;
		}
		int c = 0;
		String m = null;
		boolean haveCode = false;
		try {
			JsonParser jp = new JsonFactory().createParser(body);
			if (jp.nextToken() == JsonToken.START_OBJECT) {
				JsonToken t;
				while ((t = jp.nextToken()) == JsonToken.FIELD_NAME) {
					String field = jp.getCurrentName();
					JsonToken v = jp.nextToken();
					if ("c".equals(field) && v == JsonToken.VALUE_NUMBER_INT) {
						c = jp.getIntValue();
						haveCode = true;
					} else if ("m".equals(field) && v.isScalarValue()) {
						m = jp.getValueAsString();
					} else {
						jp.skipChildren();
					}
				}
				if (t != JsonToken.END_OBJECT) {
					haveCode = false;
				}
			}
			jp.close();
		} catch (IOException e) {
			haveCode = false;
		}
		if (haveCode) {
			code = c;
			statusText = m;
		} else {
			code = 0;
			statusText = new String(body);
		}
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
}
