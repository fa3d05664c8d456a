package com.cydalia.foxcfgr.editors.alarmsystem;

/**
 * Live details of one area (JSON id/msgs).
 */
public class AreaInfo {
	private int id;
	private String messages;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getMessages() {
		return messages;
	}
	public void setMessages(String messages) {
		this.messages = messages;
	}
}
