/*
 * Keeps an in-memory model of the zone group configuration, which is stored as a JSON string in a
 * FoxNode's "config" property. The model is four lists: user groups, custom switches, device
 * switches and device settings. The constructor loads them at once via readJson, which walks the
 * JSON token by token with Jackson's streaming parser and resolves device ids to FoxNodes through
 * FoxService. Callers change the lists through the add/remove methods or the live references the
 * getters return. writeUserGroupsToJson then serializes all four lists into a string, but this
 * class never stores that string back on the node.
 */
package com.cydalia.foxcfgr.editors.zonegroup;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

public class UserGroups {

	/**
	 * Used only during parsing, to turn device id strings into FoxNode objects.
	 */
	private FoxService foxService;
	private FoxNode node;

	/**
	 * All four lists start empty and are cleared in place at the start of each readJson; the
	 * getters return these same list objects, not copies.
	 */
	private List<UserGroup> userGroups = new LinkedList<UserGroup>();
	private List<CustomSwitch> customSwitches = new LinkedList<CustomSwitch>();
	private List<DeviceSwitch> devSwitches = new LinkedList<DeviceSwitch>();
	private List<DeviceSetting> devSettings =  new LinkedList<DeviceSetting>();
	

	public UserGroups(FoxService foxService, FoxNode node) {
		this.foxService = foxService;
		this.node = node;
		
		// Both fields must be assigned before this call, because parsing reads node's config and
		// looks devices up through foxService.
		readJson();
	}

	public void addUserGroup(UserGroup userGroup) {
		userGroups.add(userGroup);
	}

	public void removeUserGroup(UserGroup userGroup) {
		userGroups.remove(userGroup);
	}

	public List<UserGroup> getUserGroups() {
		return userGroups;
	}
	
	public void addDeviceSwitch(DeviceSwitch ds){
		devSwitches.add(ds);
	}
	
	public void removeDeviceSwitch(DeviceSwitch ds){
		devSwitches.remove(ds);
	}
	
	public void addDeviceSetting(DeviceSetting ds){
		devSettings.add(ds);
	}
	
	public void removeDeviceSetting(DeviceSetting ds){
		devSettings.remove(ds);
	}
	
	public void addCustomSwitch(CustomSwitch cs){
		customSwitches.add(cs);
	}
	
	public void removeCustomSwitch(CustomSwitch cs){
		customSwitches.remove(cs);
	}
	
	/**
	 * Replaces the list reference, so a later readJson clears and refills the caller's own list
	 * object.
	 */
	public void setCustomSwitches(List<CustomSwitch> customSwitches) {
		this.customSwitches = customSwitches;
	}

	public List<CustomSwitch> getCustomSwitches() {
		return customSwitches;
	}

	public void setDeviceSwitches(List<DeviceSwitch> devSwitches) {
		this.devSwitches = devSwitches;
	}

	public List<DeviceSwitch> getDeviceSwitches() {
		return devSwitches;
	}

	public void setDeviceSettings(List<DeviceSetting> devSettings) {
		this.devSettings = devSettings;
	}

	public List<DeviceSetting> getDeviceSettings() {
		return devSettings;
	}

	public void readJson() {
		// A config value that is not a String throws ClassCastException here.
		String json = (String) node.getPropertyValues().get("config");
		
		// The clearing happens before the empty check, so re-reading a missing or empty config
		// also empties the switch and setting lists.
		userGroups.clear();
		customSwitches.clear();
		devSwitches.clear();
		devSettings.clear();
		// A missing or empty config leaves the user group list empty and parses nothing.
		if (json == null || json.isEmpty()) {
			return;
		}
		JsonFactory factory = new JsonFactory();
		JsonParser jp;
		try {
			jp = factory.createParser(json);
			// Steps onto the root START_OBJECT; the loop then takes one field name and its value
			// per pass until the root closes.
			jp.nextToken();
			while(jp.nextToken() != JsonToken.END_OBJECT){
				String field = jp.getCurrentName();
				// Moves onto the field's value, which for the list keys is START_ARRAY, so the
				// inner loop next reads the array's elements.
				jp.nextToken();
				if ("ugroups".equals(field)) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						// The group is created on its first field, so an empty object adds
						// nothing; for example, [{}, {"id":2}] yields a single group with id 2.
						// The switch, setting and device loops use the same pattern.
						UserGroup ugroup = null;
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							if (ugroup == null) {
								ugroup = new UserGroup();
								userGroups.add(ugroup);
							}
							String field2 = jp.getCurrentName();
							jp.nextToken();
							if ("id".equals(field2)) {
								ugroup.setId(jp.getValueAsInt());
							} else if ("name".equals(field2)) {
								ugroup.setName(jp.getValueAsString());
							} else if ("devices".equals(field2)) {
								// The list stays null for an empty array, and the writer then
								// omits the "devices" key for that group.
								List<Device> devices = null;
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									if (devices == null) {
										devices = new LinkedList<Device>();
										ugroup.setDevices(devices);
									}
									Device device = null;
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										if (device == null) {
											device = new Device();
											devices.add(device);
										}
										String field3 = jp.getCurrentName();
										jp.nextToken();
										if ("id".equals(field3)) {
											// Device ids are strings, and whatever getFoxNodeById
											// returns is stored as the device's node.
											device.setNode(foxService
													.getFoxNodeById(jp
															.getValueAsString()));
										} else if ("grp".equals(field3)) {
											// Only the value 1 counts as true; 0, 2 or a missing
											// key leave the flag false.
											device.setGroupable(jp.getValueAsInt() == 1);
										} else if ("hwgrp".equals(field3)) {
											device.setHwgroup(jp.getValueAsInt() == 1);
										}
									}
								}
							}
						}
					}
				} else if("cswitches".equals(field)){
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						CustomSwitch cswitch = null;
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							if (cswitch == null) {
								cswitch = new CustomSwitch();
								customSwitches.add(cswitch);
							}
							String field2 = jp.getCurrentName();
							jp.nextToken();
							if ("id".equals(field2)) {
								cswitch.setId(jp.getValueAsInt());
							} else if ("name".equals(field2)) {
								cswitch.setName(jp.getValueAsString());
							}  
						}
					}
				} else if("devswitches".equals(field)){
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						DeviceSwitch devSwitch = null;
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							if (devSwitch == null) {
								devSwitch = new DeviceSwitch();
								devSwitches.add(devSwitch);
							}
							String field2 = jp.getCurrentName();
							jp.nextToken();
							if ("id".equals(field2)) {
								devSwitch.setId(jp.getValueAsInt());
							} else if ("name".equals(field2)) {
								devSwitch.setName(jp.getValueAsString());
							} else if ("devices".equals(field2)) {
								List<Device> devices = null;
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									if (devices == null) {
										devices = new LinkedList<Device>();
										devSwitch.setDevices(devices);
									}
									Device device = null;
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										if (device == null) {
											device = new Device();
											devices.add(device);
										}
										String field3 = jp.getCurrentName();
										jp.nextToken();
										if ("id".equals(field3)) {
											device.setNode(foxService
													.getFoxNodeById(jp
															.getValueAsString()));
										}
									}
								}
							} else if ("onwait".equals(field2)) {
								// The waits are read as longs, matching the long values written
								// back as onwait and offwait.
								devSwitch.setOnWait(jp.getValueAsLong());
							} else if ("offwait".equals(field2)) {
								devSwitch.setOffWait(jp.getValueAsLong());
							}
						}
					}
				} else if("devsettings".equals(field)){
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						DeviceSetting devSetting = null;
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							if (devSetting == null) {
								devSetting = new DeviceSetting();
								devSettings.add(devSetting);
							}
							String field2 = jp.getCurrentName();
							jp.nextToken();
							if ("id".equals(field2)) {
								devSetting.setId(jp.getValueAsInt());
							} else if ("name".equals(field2)) {
								devSetting.setName(jp.getValueAsString());
							} else if("delay".equals(field2)){
								// Setting objects do not go through AddDlg's input fallback here;
								// the parsed long is stored unchanged.
								devSetting.setDelay(jp.getValueAsLong());
							} else if ("devices".equals(field2)) {
								List<Device> devices = null;
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									if (devices == null) {
										devices = new LinkedList<Device>();
										devSetting.setDevices(devices);
									}
									Device device = null;
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										if (device == null) {
											device = new Device();
											devices.add(device);
										}
										String field3 = jp.getCurrentName();
										jp.nextToken();
										if ("id".equals(field3)) {
											device.setNode(foxService
													.getFoxNodeById(jp
															.getValueAsString()));
										}
									}
								}
							} 
						}
					}
				}
			}
			jp.close();
		} catch (JsonParseException e) {
			System.out.println("Error on parsing ZoneGroup config:"
					+ e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the keys in the order ugroups, devswitches, devsettings, cswitches. readJson
	 * dispatches on names, so it accepts them in any order.
	 */
	public String writeUserGroupsToJson() {
		JsonFactory jFactory = new JsonFactory();

		Writer stringWriter = new StringWriter();
		try {
			JsonGenerator jg = jFactory.createGenerator(stringWriter);
			jg.writeStartObject();
			jg.writeFieldName("ugroups");
			jg.writeStartArray();
			for (UserGroup ug : getUserGroups()) {
				jg.writeStartObject();
				jg.writeNumberField("id", ug.getId());
				jg.writeStringField("name", ug.getName());
				if (ug.getDevices() != null) {
					jg.writeFieldName("devices");
					jg.writeStartArray();
					for (Device d : ug.getDevices()) {
						jg.writeStartObject();
						// A device without a node is written with id "", so the entry keeps its
						// place in the array.
						jg.writeStringField("id",
								d.getFoxNode() == null ? "" : d.getFoxNode()
										.getId());
						// The flags are written only when true, so a false flag is omitted; on
						// reload it comes back false because a new Device defaults both flags to
						// false.
						if(d.isGroupable()){
							jg.writeNumberField("grp", d.isGroupable() ? 1 : 0);
						}
						if(d.isHwgroup()){
							jg.writeNumberField("hwgrp", d.isHwgroup() ? 1 : 0);
						}
						jg.writeEndObject();
					}
					jg.writeEndArray();
				}
				jg.writeEndObject();
			}
			jg.writeEndArray();
			
			jg.writeFieldName("devswitches");
			jg.writeStartArray();
			for(DeviceSwitch ds : getDeviceSwitches()){
				jg.writeStartObject();
				jg.writeNumberField("id", ds.getId());
				jg.writeStringField("name", ds.getName());
				if (ds.getDevices() != null) {
					jg.writeFieldName("devices");
					jg.writeStartArray();
					for (Device d : ds.getDevices()) {
						jg.writeStartObject();
						jg.writeStringField("id",
								d.getFoxNode() == null ? "" : d.getFoxNode()
										.getId());
						jg.writeEndObject();
					}
					jg.writeEndArray();
				}
				// The waits are always written, even when zero, unlike the optional grp and hwgrp
				// flags.
				jg.writeNumberField("onwait", ds.getOnWait());
				jg.writeNumberField("offwait", ds.getOffWait());
				jg.writeEndObject();
			}
			jg.writeEndArray();

			jg.writeFieldName("devsettings");
			jg.writeStartArray();
			for(DeviceSetting ds : getDeviceSettings()){
				jg.writeStartObject();
				jg.writeNumberField("id", ds.getId());
				jg.writeStringField("name", ds.getName());
				jg.writeNumberField("delay", ds.getDelay());
				// A null device list produces no "devices" key, while an empty list writes
				// "devices":[].
				if (ds.getDevices() != null) {
					jg.writeFieldName("devices");
					jg.writeStartArray();
					for (Device d : ds.getDevices()) {
						jg.writeStartObject();
						jg.writeStringField("id",
								d.getFoxNode() == null ? "" : d.getFoxNode()
										.getId());
						jg.writeEndObject();
					}
					jg.writeEndArray();
				}
				jg.writeEndObject();
			}
			jg.writeEndArray();
			
			jg.writeFieldName("cswitches");
			jg.writeStartArray();
			for(CustomSwitch cs : getCustomSwitches()){
				jg.writeStartObject();
				jg.writeNumberField("id", cs.getId());
				jg.writeStringField("name", cs.getName());
				jg.writeEndObject();
			}
			jg.writeEndArray();
			jg.writeEndObject();
			jg.close();
		} catch (IOException e) {
			// On an IOException the method still returns what reached the writer, which may be
			// empty or incomplete JSON.
			e.printStackTrace();
		}
		return stringWriter.toString();
	}
}
