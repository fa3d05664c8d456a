/*
 * Holds the editable state of one zone-group node for a table row. The id comes from the node's
 * "id" property, and the user groups and custom switches are parsed from its "config" JSON
 * property; both are read in the constructor and can be re-read later. Selectable devices are
 * parsed separately from a JSON array string passed to setSelectableDevices. The current user id,
 * device node, volume and mute are set from outside. The index helpers turn the current user and
 * device into positions within the lists that the editing support shows as combo boxes.
 */
package com.cydalia.foxcfgr.editors.zonematrix;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.editors.zonegroup.CustomSwitch;
import com.cydalia.foxcfgr.editors.zonegroup.Device;
import com.cydalia.foxcfgr.editors.zonegroup.UserGroup;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ZoneGroupData {

	/**
	 * Used only to turn device id strings from the JSON into FoxNode objects.
	 */
	private FoxService foxService;
	
	private FoxNode node;
	private int id;
	/**
	 * Starts at 0, which getActiveUser treats as a real user id, unlike negative values.
	 */
	private int userId = 0;
	private FoxNode deviceNode;
	private int volume = -1; // negative = not set, shown as empty string
	private boolean mute = false;
	private List<UserGroup> availableUsers = new LinkedList<UserGroup>();
	private List<CustomSwitch> availableSwitches = new LinkedList<CustomSwitch>();
	private List<Device> selectableDevices = new LinkedList<Device>();
	

	
	/**
	 * node must be assigned before refreshId and readJson, because both read its properties. The
	 * selectable devices stay empty until setSelectableDevices is called.
	 */
	public ZoneGroupData(FoxService foxService, FoxNode node) {
		super();
		this.foxService = foxService;
		this.node = node;
		
		refreshId();
		readJson();
	}
	
	public FoxNode getNode() {
		return node;
	}
	
	/**
	 * A String id is parsed and an Integer is taken as is. Any other type, or a missing id, leaves
	 * the previous value (0 at first). A non-numeric string makes parseInt throw
	 * NumberFormatException to the caller.
	 */
	public void refreshId() {
		Object idObject = node.getPropertyValues().get("id");
		if (idObject instanceof String) {
			this.id = Integer.parseInt((String) node.getPropertyValues().get("id"));
		} else if (idObject instanceof Integer) {
			this.id = (Integer) node.getPropertyValues().get("id");
		}
	}
	
	public int getId() {
		return id;
	}
	
	public void setMute(boolean mute) {
		this.mute = mute;
	}
	
	public boolean isMute() {
		return mute;
	}
	
	public void setVolume(int volume) {
		this.volume = volume;
	}
	
	public int getVolume() {
		return volume;
	}
	
	public void setCurrentDevice(FoxNode currentDeviceNode) {
		this.deviceNode = currentDeviceNode;
	}
	
	public FoxNode getCurrentDeviceNode() {
		return deviceNode;
	}
	
	public void setUserId(int id) {
		this.userId = id;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void addUser(int id, String name) {
		UserGroup user = new UserGroup();
		user.setId(id);
		user.setName(name);
		availableUsers.add(user);
	}
	
	/**
	 * Keeps the given list itself, so a later readJson clears and refills that same list.
	 */
	public void setUsers(List<UserGroup> users) { 
		availableUsers = users;
	}
	
	public List<UserGroup> getUsers() {
		return availableUsers;
	}
	
	/**
	 * Expects an array of objects. Only "id" is used, and it is resolved to a node through
	 * foxService. The list is cleared first, so each call replaces the previous devices.
	 */
	public void setSelectableDevices(String jsonDevices) {
		
		selectableDevices.clear();
		
		JsonFactory factory = new JsonFactory();

		try {
			
			JsonParser jp = factory.createParser(jsonDevices);
			jp.nextToken(); // will return JsonToken.START_ARRAY

			// Continue until we reach the end
			while (jp.nextToken() != JsonToken.END_ARRAY) {

				Device device = null;
				
				// in array are objects
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					
					// The Device is created at the object's first field, so an empty object {}
					// adds nothing.
					if (device == null) {
						device = new Device();
						selectableDevices.add(device);
					}
					
					// The parser sits on the field name here; nextToken then moves it to the
					// value.
					String field2 = jp.getCurrentName();
					jp.nextToken();

					if ("id".equals(field2)) {
						device.setNode(foxService.getFoxNodeById(jp.getValueAsString()));
						
					} else if ("groupable".equals(field2)) {
						
						// ignored here
						
					} 
				}
			}

			jp.close();
			
		} catch (JsonParseException e) {
			System.out.println("Error on parsing Devices:" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public List<Device> getSelectableDevices() {
		return selectableDevices;
	}
	
	public void addCSwitch(int id, String name) {
		CustomSwitch cswitch = new CustomSwitch();
		cswitch.setId(id);
		cswitch.setName(name);
		availableSwitches.add(cswitch);
	}
	
	public void setCSwitches(List<CustomSwitch> cswitches) {
		this.availableSwitches = cswitches;
	}
	
	public List<CustomSwitch> getCSwitches() {
		return availableSwitches;
	}
	
	/**
	 * Returns the first user whose id equals userId, or null if userId is negative or no user
	 * matches.
	 */
	public UserGroup getActiveUser() {
		
		if (userId < 0) return null; // 0 is allowed!
		
		for (UserGroup ug: availableUsers) {
			if (ug.getId() == userId) {
				return ug;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns "" when there is no active user, and the label provider shows that text for column
	 * 2.
	 */
	public String getUserNameById() {
		
		UserGroup ug = getActiveUser();
		if (ug == null) return "";
		
		return ug.getName();
	}
	
	/**
	 * This is the position of the first user whose id equals userId, or -1. For example, with user
	 * ids [5, 0, 3] and userId 0 the result is 1.
	 */
	public int getIndexOfUser() {
		if (availableUsers.size() == 0) return -1;
		
		int index = 0;
		for (UserGroup user: availableUsers) {
			if (user.getId() == userId) return index;
			index++;
		}
		
		return -1;
	}
	
	/**
	 * Returns -1 when there is no active user, even if deviceNode is set. Devices without a node
	 * are skipped, and nodes are compared with equals.
	 */
	public int getIndexOfDevice() {
		if (getActiveUser() == null) return -1;
		
		int index = 0;
		for (Device device: selectableDevices) {
			if (device.getFoxNode() != null && device.getFoxNode().equals(deviceNode)) return index;
			index++;
		}
		
		return -1;
	}

	/**
	 * Clears users and switches first, so a missing or empty "config" leaves both lists empty. For
	 * example,
	 * {"ugroups":[{"id":2,"name":"Kids","devices":[{"id":"n7","grp":1}]}],"cswitches":[{"id":1,"name":"A"}]}
	 * yields user group 2 "Kids" with one groupable device, plus switch 1 "A".
	 */
	public void readJson() {
		
		availableUsers.clear();
		availableSwitches.clear();
		
		String json = (String) node.getPropertyValues().get("config");
		if (json == null || json.isEmpty()) return;
		 
		JsonFactory factory = new JsonFactory();

		try {
			
			JsonParser jp = factory.createParser(json);
			jp.nextToken(); // will return JsonToken.START_OBJECT

			// Continue until we reach the end
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String field = jp.getCurrentName();
				// For "ugroups" and "cswitches" this lands on START_ARRAY. Each nextToken of the
				// array loop then reaches either an object start or the array end.
				jp.nextToken();

				if ("ugroups".equals(field)) {
					// an array
					
					 while (jp.nextToken() != JsonToken.END_ARRAY) { // until end array

						 UserGroup ugroup = null;

							// in array are objects
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								

								if (ugroup == null) {
									ugroup = new UserGroup();
									availableUsers.add(ugroup);
								}
								
								String field2 = jp.getCurrentName();
								jp.nextToken();

								if ("id".equals(field2)) {
									
									ugroup.setId(jp.getValueAsInt());
									
								} else 	if ("name".equals(field2)) {
									
									ugroup.setName(jp.getValueAsString());
									
								} else 	if ("devices".equals(field2)) {
									
									// The list is created only on the first element, so an empty
									// "devices" array leaves the group's devices unset.
									List<Device> devices = null;
									
					                while (jp.nextToken() != JsonToken.END_ARRAY) {
					                	
					                	if (devices == null) {
					                		devices = new LinkedList<Device>();
					                		ugroup.setDevices(devices);
					                	}
					                	
					    				Device device = null;
										
										// in array are objects
										while (jp.nextToken() != JsonToken.END_OBJECT) {
											
											if (device == null) {
												device = new Device();
												devices.add(device);
											}

											String field3 = jp.getCurrentName();
											jp.nextToken();
											
											if ("id".equals(field3)) {
												device.setNode(foxService.getFoxNodeById(jp.getValueAsString()));
												
											} else if ("grp".equals(field3)) {

												// Only the value 1 makes the device groupable; any
												// other number gives false.
												device.setGroupable(jp.getValueAsInt() == 1 ? true : false);
											}
										}

					                }
								}
							}

					 }
					
				} else if ("cswitches".equals(field)) {
					// an array
					
					 while (jp.nextToken() != JsonToken.END_ARRAY) { // until end array	

							CustomSwitch cswitch = null;
			
							// in array are objects
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								
								if (cswitch == null) {
									cswitch = new CustomSwitch();
									availableSwitches.add(cswitch);
								}

								String field2 = jp.getCurrentName();
								jp.nextToken();

								if ("id".equals(field2)) {
									
									cswitch.setId(jp.getValueAsInt());
									
								} else 	if ("name".equals(field2)) {
									
									cswitch.setName(jp.getValueAsString());
								} 
								
							} // end object
			
					} // end array
				
				}
				
			} // end object
			jp.close();
			
		}  catch (JsonParseException e) {
			// Parsing stops at the first syntax error. Entries added before it stay in the lists.
			System.out.println("Error on parsing ZoneGroup config:" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
