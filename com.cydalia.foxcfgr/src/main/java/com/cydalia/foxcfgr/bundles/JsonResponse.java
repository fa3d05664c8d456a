/*
 * Result of a server reply: whether it succeeded, a message, and optional data. fromBytes builds
 * one from raw JSON bytes.
 */
package com.cydalia.foxcfgr.bundles;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class JsonResponse
{
	private boolean ok;
	private String message;
	private Object data;
	public boolean isOk()
	{
		return ok;
	}
	public void setOk(boolean ok)
	{
		this.ok = ok;
	}
	public String getMessage()
	{
		return message;
	}
	public void setMessage(String message)
	{
		this.message = message;
	}
	public Object getData()
	{
		return data;
	}
	public void setData(Object data)
	{
		this.data = data;
	}
	
	/**
	 * Reads a flat JSON object token by token; for each field, the second nextToken moves onto the
	 * value, and its field name decides the action. "ok" sets success with its message, "error"
	 * sets failure with its message, and "id" is stored as an Integer in data. Other keys are
	 * ignored, and a later ok or error overrides an earlier one. Input not starting with '{', such
	 * as input with leading whitespace, returns null, as does any parse failure.
	 */
	public static JsonResponse fromBytes(byte[] recvBytes)
	{
		if (recvBytes == null || recvBytes.length == 0 || recvBytes[0] != '{')
		{
			return null;
		}
	
		JsonFactory factory = new JsonFactory();
		try
		{
			JsonResponse jr = new JsonResponse();
			JsonParser jp = factory.createParser(recvBytes);
			jp.nextToken(); // {
			while (jp.nextToken() != JsonToken.END_OBJECT)
			{	
				jp.nextToken();
				String currentName = jp.getCurrentName();
				if (currentName.equals("ok"))
				{
					jr.setOk(true);
					jr.setMessage(jp.getValueAsString());
				}
				else if (currentName.equals("error"))
				{
					jr.setOk(false);
					jr.setMessage(jp.getValueAsString());
				}
				else if (currentName.equals("id"))
				{
					jr.setData(jp.getValueAsInt());
				}
			}
			return jr;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
