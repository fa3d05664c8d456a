package com.cydalia.access;

import java.util.HashMap;
import java.util.Map;

/**
 * The FoxValue version as materialized datatype for simpler usage - including easy methods for conversions 
 * of different types
 *
 * Containing a clear name via the key attribute (and by default the value is hold by the # attribute)
 *  Other attributes of an Objects are simply part of the values and can be read from the values map - e.g. 
 *  a Fox Object modeled by the group Point2D and having the two attributes x and y (both double values!!) will 
 *  be modeled as 
 *   key=point1 will lead to two values in the Map values like values.put(x,&ltobject of double value&gt)
 *   values.put(y,&ltobject of double value&gt)
 *  in this case the key contains the name of the Object 
 */
public class FoxValue {
	
	private String key;
	private long timestamp;
	private Map<String,Object> values=new HashMap<String, Object>();
	
	public FoxValue(String key) {
		this.key=key;
	}
	
	/**
	 * The given map is used as is, not copied, so later changes are shared with the caller. A null
	 * map leaves values null, and put or get calls then fail.
	 */
	public FoxValue(String key,Map<String,Object> values) {
		this.key=key;
		this.values=values;
	}

	/**
	 * Stores the single value under the "#" subkey, which every no-argument accessor reads.
	 */
	public FoxValue(String key,Object value) {
		this.key=key;
		values.put("#", value);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public Map<String,Object> getValues() {
		return values;
	}
	
	public void setValue(String subKey,Object value) {
		values.put(subKey, value);
	}

	public void setValue(Object value) {
		values.put("#", value);
	}
	
	public Object getValue(String subKey) {
		return values.get(subKey);
	}

	public Object getValue() {
		return values.get("#");
	}
	
	public int asInt() {
		return asInt("#");
	}

	public long asLong() {
		return asLong("#");
	}
	
	public String asString() {
		return asString("#");
	}

	public byte[] asBytes() {
		return asBytes("#");
	}
	
	public double asDouble() {
		return asDouble("#");
	}

	public float asFloat() {
		return asFloat("#");
	}

	public boolean asBoolean() {
		return asBoolean("#");
	}
	
	/**
	 * Converts through Common.getValueAsType with a fixed type code. A missing subkey or a null
	 * conversion result yields 0 rather than null.
	 */
	public int asInt(String subKey) {
		Integer i=(Integer)Common.getValueAsType(values.get(subKey), Common.TYPE_INT);
		return i!=null?i:0;
	}

	public long asLong(String subKey) {
		Long l=(Long)Common.getValueAsType(values.get(subKey), Common.TYPE_LONG);
		return l!=null?l:0;
	}
	
	/**
	 * Unlike the numeric and boolean accessors, no default is substituted here, so the result may
	 * be null.
	 */
	public String asString(String subKey) {
		return (String)Common.getValueAsType(values.get(subKey), Common.TYPE_STRING);
	}

	public byte[] asBytes(String subKey) {
		return (byte[])Common.getValueAsType(values.get(subKey), Common.TYPE_BYTES);
	}
	
	public double asDouble(String subKey) {
		Double d=(Double)Common.getValueAsType(values.get(subKey), Common.TYPE_DOUBLE);
		return d!=null?d:0;
	}

	public float asFloat(String subKey) {
		Float f=(Float)Common.getValueAsType(values.get(subKey), Common.TYPE_FLOAT);
		return f!=null?f:0;
	}

	/**
	 * A missing subkey or a null conversion result yields false.
	 */
	public boolean asBoolean(String subKey) {
		Boolean b=(Boolean)Common.getValueAsType(values.get(subKey), Common.TYPE_BOOLEAN);
		return b!=null?b:false;
	}
	

	
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append("key:[");
		sb.append(key);
		sb.append("]");
		// Needed because the map constructor may leave values null.
		if (null!=values) {
			sb.append(values.toString());
		}
		return sb.toString();
		
	}


	public long getTimestamp() {
		return timestamp;
	}


	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
