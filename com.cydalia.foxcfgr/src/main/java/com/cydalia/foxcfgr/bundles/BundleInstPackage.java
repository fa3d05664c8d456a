package com.cydalia.foxcfgr.bundles;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Install package as the configurator sees it: the store model plus the group flag (shared in the
 * company) and the JSON sent with "addinstpkg".
 */
public class BundleInstPackage extends com.cydalia.rights.model.BundleInstPackage
{
	private boolean group;

	public boolean isGroup() { return group; }
	public void setGroup(boolean group) { this.group = group; }

	/**
	 * Same keys as the store replies: id (only when > 0), name, isGroup (1/0), bundleIds.
	 */
	public String toJson()
	{
		StringWriter sw = new StringWriter();
		try
		{
			JsonGenerator jg = new JsonFactory().createGenerator(sw);
			jg.writeStartObject();
			if (getId() > 0) jg.writeNumberField("id", getId());
			jg.writeStringField("name", getName());
			jg.writeNumberField("isGroup", group ? 1 : 0);
			jg.writeArrayFieldStart("bundleIds");
			if (getBundleIds() != null)
			{
				for (String id : getBundleIds()) jg.writeString(id);
			}
			jg.writeEndArray();
			jg.writeEndObject();
			jg.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return sw.toString();
	}
}
