/*
 * License record holding a serial, licensee, name, end time, timestamp, object limit and a list of
 * per-node restrictions, with JSON conversion. toJson writes the whole record.
 * getRestrictionsAsJson writes only the restrictions, wrapped in an object under "restr".
 * setRestrictionsFromJson rebuilds the list from a bare array of the same entry objects. Each
 * entry carries maxObjs, an optional name and an ids array of node description ids.
 */
package com.cydalia.foxcfgr.bundles;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxValidNode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

public class LicenseData
{
	
	private String serial;
	private String licensee;
	private String name;
	/**
	 * Zero means no end time, and toJson then omits it; it omits maxObjects the same way when that
	 * is zero.
	 */
	private long endTime = 0;
	/**
	 * Not written by toJson or by any other serialization here.
	 */
	private long ts = 0;
	private int maxObjects = 0;
	/**
	 * Null means no restrictions, and both writers then omit the "restr" key.
	 */
	private List<FoxValidNode> restrictions = null;
	
	public String getSerial()
	{
		return serial;
	}

	public void setSerial(String serial)
	{
		this.serial = serial;
	}

	public String getLicensee()
	{
		return licensee;
	}

	public void setLicensee(String licensee)
	{
		this.licensee = licensee;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getTimestamp()
	{
		return ts;
	}

	public void setTimestamp(long ts)
	{
		this.ts = ts;
	}

	public int getMaxObjects()
	{
		return maxObjects;
	}

	public void setMaxObjects(int maxObjects)
	{
		this.maxObjects = maxObjects;
	}

	public List<FoxValidNode> getRestrictions() {
		return restrictions;
	}

	public void setRestrictions(List<FoxValidNode> restrictions) {
		this.restrictions = restrictions;
	}

	/**
	 * Returns {} when there are no restrictions, and null only when the generator throws. A null
	 * ids list still produces an empty "ids" array, so every entry has an ids key.
	 */
	public String getRestrictionsAsJson()
	{
		StringWriter sw = new StringWriter();
		JsonFactory jFactory = new JsonFactory();
		JsonGenerator jg;
		try
		{
			jg = jFactory.createGenerator(sw);
		
			jg.writeStartObject();
			
			if ( getRestrictions() != null )
			{
				jg.writeArrayFieldStart("restr");

				for (FoxValidNode vn:getRestrictions())
				{
					jg.writeStartObject();
					jg.writeNumberField("maxObjs", vn.getMaxObjects());
					if (vn.getName() != null)
						jg.writeStringField("name", vn.getName());
	
					
					jg.writeArrayFieldStart("ids");
					if (vn.getNodeDescIds() != null)
					{
						for (String nodeDescId : vn.getNodeDescIds())
						{
							jg.writeString(nodeDescId);
						}
					}
					jg.writeEndArray();
					jg.writeEndObject();
				}
				jg.writeEndArray();	
			}
			
			jg.writeEndObject();

			jg.flush();
			jg.close();
			return sw.toString();	
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null; 
	}

	
	/**
	 * Clears the list first, so null or empty input leaves it null, while "[]" gives an empty
	 * list. The input must begin with an array of entry objects. Within an entry, the field name
	 * is captured before nextToken moves onto the value, and ids are read string by string until
	 * the array ends. Parse errors propagate to the caller.
	 */
	public void setRestrictionsFromJson(String json) 
			throws JsonParseException, IOException
	{
		restrictions = null;
		if ( json == null || json.isEmpty()) return;
		
		JsonFactory factory = new JsonFactory();
		JsonParser jp = factory.createParser(json);
		
		jp.nextToken(); // [
		
		restrictions = new LinkedList<FoxValidNode>();
		
		while (jp.nextToken() != JsonToken.END_ARRAY)
		{
			FoxValidNode vn = new FoxValidNode();		
			restrictions.add(vn);
			
			while (jp.nextToken() != JsonToken.END_OBJECT)
			{
				String fieldName = jp.getCurrentName();
				// Moves onto the value, so a scalar value of an unknown field is passed over by
				// the next loop step.
				jp.nextToken();
				if ("maxObjs".equals(fieldName))
				{
					vn.setMaxObjects(jp.getValueAsInt());
				}
				else if ("name".equals(fieldName))
				{
					vn.setName(jp.getValueAsString());
				}
				else if ("ids".equals(fieldName))
				{
					List<String> nodeDescIds = new LinkedList<String>();
					vn.setNodeDescIds( nodeDescIds  );
									
					while (jp.nextToken() != JsonToken.END_ARRAY)
					{
						String nDescId = jp.getValueAsString();
						nodeDescIds.add(nDescId);
					}
				}
			}
		}
		
		jp.close();
		
	}

	/**
	 * serial and licensee are always written, while name, endTime and maxObjs are optional, and
	 * the timestamp is left out. On an IOException it prints the trace and still returns whatever
	 * text had been written, not null.
	 */
	public String toJson()
	{
		StringWriter sw = new StringWriter();
		JsonFactory jFactory = new JsonFactory();
		JsonGenerator jg;
		try
		{
			jg = jFactory.createGenerator(sw);
		
			jg.writeStartObject();
			jg.writeStringField("serial", serial);
			if ( name != null ) 
				jg.writeStringField("name", name);
			jg.writeStringField("licensee", licensee);
			if (endTime > 0) jg.writeNumberField("endTime", endTime);
			if (maxObjects > 0) jg.writeNumberField("maxObjs", maxObjects);
			
			if ( getRestrictions() != null )
			{
				jg.writeArrayFieldStart("restr");

				for (FoxValidNode vn:getRestrictions())
				{
					jg.writeStartObject();
					jg.writeNumberField("maxObjs", vn.getMaxObjects());
					if (vn.getName() != null)
						jg.writeStringField("name", vn.getName());
	
					
					jg.writeArrayFieldStart("ids");
					if (vn.getNodeDescIds() != null)
					{
						for (String nodeDescId : vn.getNodeDescIds())
						{
							jg.writeString(nodeDescId);
						}
					}
					jg.writeEndArray();
					jg.writeEndObject();
				}
				jg.writeEndArray();	
			}
			
			jg.writeEndObject();

			jg.flush();
			jg.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		String lic = sw.toString();
		
		return lic;
	
	}

}
