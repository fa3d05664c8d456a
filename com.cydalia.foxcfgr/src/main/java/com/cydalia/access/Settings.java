/*
 * Keeps a flat map of string properties in memory and persists it as a JSON object of the form
 * {"properties":{key:value,...}}. The constructor loads that shape from the given file if the file
 * exists. save writes the whole map back to the file, and toJson renders the same shape as a
 * string. Typed setters store values as text, and typed getters parse them back, returning null
 * when a value is missing or unparsable. Password properties and the static text helpers pass
 * values through FoxCrypt with an AES key built from the shared static key bytes.
 */
package com.cydalia.access;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * saving a small set of properties in json file 
 * 
 *
 */
public class Settings {



	/**
	 * Shared by every encrypt and decrypt helper below, so text encrypted through one instance or
	 * static method decrypts through any other.
	 */
	private static byte[] aeskey = FoxUtils.fromHexString("0x00000000000000000000000000000000");


	/**
	 * A HashMap, so save and toJson write keys in no fixed order.
	 */
	private Map<String, String> properties;
	
	/**
	 * Target of save; when null, save only prints a message and writes nothing.
	 */
	private File fileSettings = null;


	/**
	 * A null or missing file yields an empty map without error; load errors are printed and leave
	 * whatever was read so far.
	 */
	public Settings(File fileSettings) {
		this.fileSettings = fileSettings;
		properties = new HashMap<String, String>();
		if (fileSettings == null || !fileSettings.exists()) {
			return;
		}
		JsonFactory f = new JsonFactory();
		JsonParser jp = null;
		try {
			jp = f.createParser(fileSettings);
			jp.nextToken(); // will return JsonToken.START_OBJECT
			// hasCurrentToken turns false at end of input, so a truncated file ends the loop
			// instead of looping on a null token.
			while (jp.nextToken() != JsonToken.END_OBJECT && jp.hasCurrentToken()) {
				String field = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				// Only the properties object is copied into the map.
				if ("properties".equals(field)) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String key = jp.getCurrentName();
						jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
						// Scalar values are stored as their text, so a number such as 5 becomes
						// "5".
						String value = jp.getValueAsString();
						// If a key appears twice in the file, the later value replaces the earlier
						// one.
						properties.put(key,value);
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * save settings to json file 
	 */
	public void save() {
		if (fileSettings != null) {
			System.out.println("save Settings:"+fileSettings.getAbsolutePath());
			JsonFactory jFactory = new JsonFactory();
			JsonGenerator jg = null;
			try {
				// Overwrites the whole file with the current map, so keys removed from the map
				// disappear from the file.
				jg = jFactory.createGenerator(fileSettings, JsonEncoding.UTF8);
				jg.writeStartObject();
				jg.writeFieldName("properties");
				jg.writeStartObject();
				if (properties!=null) {
					for (String key : properties.keySet()) {
						String value = properties.get(key);
						jg.writeStringField(key, value);
					}
				}
				jg.writeEndObject();
				jg.writeEndObject();
				jg.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (jg != null) {
					try {
						jg.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			System.out.println("Settings could not be saved! file="+fileSettings);
		}
	}

	/**
	 * Replaces any earlier value under the same key.
	 */
	public void setProperty(String key, String value) {
		properties.put(key,value);
	}
	
	/**
	 * Each typed overload stores String.valueOf text, for example 7 gives "7", 2.5f gives "2.5"
	 * and true gives "true"; the typed getters parse it back.
	 */
	public void setProperty(String key, int value) {
		setProperty(key,String.valueOf(value));
	}
	
	public void setProperty(String key, long value) {
		setProperty(key,String.valueOf(value));
	}

	public void setProperty(String key, float value) {
		setProperty(key,String.valueOf(value));
	}
	
	public void setProperty(String key, double value) {
		setProperty(key,String.valueOf(value));
	}

	public void setProperty(String key, boolean value) {
		setProperty(key,String.valueOf(value));
	}

	/**
	 * Stores the encrypted text rather than the raw password; if encryption throws, the property
	 * keeps its previous value.
	 */
	public void setPasswordProperty(String key, String rawPassword) {
		try {
			SecretKey foxKey  = new SecretKeySpec(aeskey, "AES");
			FoxCrypt ec = new FoxCrypt(foxKey,"AES");
			String secret = ec.encrypt(rawPassword);
			setProperty(key,secret);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	public String getProperty(String key) {
		return properties.get(key);
	}
	
	/**
	 * Returns null both when the key is absent and when decryption fails.
	 */
	public String getPasswordProperty(String key) {
		String encrypted = properties.get(key);
		if (encrypted == null) {
			return null;
		}
		SecretKey foxKey;
		foxKey = new SecretKeySpec(aeskey, "AES");
		try {
			FoxCrypt ec = new FoxCrypt(foxKey,"AES");
			return ec.decrypt(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}

	
	/**
	 * On failure this returns "" rather than null, unlike getPasswordProperty.
	 */
	public static String getEncryptText(String text) {
		try {
			SecretKey foxKey  = new SecretKeySpec(aeskey, "AES");
			FoxCrypt ec = new FoxCrypt(foxKey,"AES");
			return ec.encrypt(text);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return "";
	}

	/**
	 * Returns "" for null input or a decryption failure.
	 */
	public static String getDecryptText(String text) {
		if (text != null) {
			SecretKey foxKey;
			foxKey = new SecretKeySpec(aeskey, "AES");
			try {
				FoxCrypt ec = new FoxCrypt(foxKey,"AES");
				return ec.decrypt(text);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return "";
	}

	/**
	 * Returns null for a missing key or non-integer text: "42" gives 42, while "12.5" and "abc"
	 * give null.
	 */
	public Integer getPropertyAsInt(String key) {
		try {
			String value = properties.get(key);
			if (value==null) {
				return null;
			}
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Long getPropertyAsLong(String key) {
		try {
			String value = properties.get(key);
			if (value==null) {
				return null;
			}
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Float getPropertyAsFloat(String key) {
		try {
			String value = properties.get(key);
			if (value==null) {
				return null;
			}
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Double getPropertyAsDouble(String key) {
		try {
			String value = properties.get(key);
			if (value==null) {
				return null;
			}
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Boolean.parseBoolean does not throw, and any text other than "true" in any letter case gives
	 * false, so "yes" returns false rather than null.
	 */
	public Boolean getPropertyAsBoolean(String key) {
		try {
			String value = properties.get(key);
			if (value==null) {
				return null;
			}
			return Boolean.parseBoolean(value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Produces the same JSON shape that save writes, using the current map.
	 */
	public String toJson() {
		JsonFactory jFactory = new JsonFactory();
		Writer stringWriter = new StringWriter ();

		try {
			JsonGenerator jg = jFactory.createGenerator(stringWriter);
			jg.writeStartObject();
			jg.writeFieldName("properties");
			jg.writeStartObject();
			if (properties!=null) {
				for (String key : properties.keySet()) {
					String value = properties.get(key);
					jg.writeStringField(key, value);
				}
			}
			jg.writeEndObject();
			jg.writeEndObject();
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return stringWriter.toString();
	}

	/**
	 * Uses a null file, so nothing is loaded and nothing could be saved; it only round-trips one
	 * password property through encryption and decryption.
	 */
	public static void main(String[] args) {
		System.out.println("TEST:");
		Settings s = new Settings(null);
		s.setPasswordProperty("test","hallo test");
		System.out.println("val="+s.getPasswordProperty("test"));
		
	}
}
