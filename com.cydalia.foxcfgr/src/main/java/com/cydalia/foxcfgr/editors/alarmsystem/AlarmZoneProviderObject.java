package com.cydalia.foxcfgr.editors.alarmsystem;

/**
 * Tree row of the zone editor: a label and either an AlarmZone or a camera URL. Camera rows link
 * to their zone row as parent.
 */
public class AlarmZoneProviderObject {
	private String name;
	private Object object;
	private AlarmZoneProviderObject parent;

	public AlarmZoneProviderObject(String name, Object object) {
		this.name = name;
		this.object = object;
	}

	public String getName() {
		return name;
	}
	public Object getObject() {
		return object;
	}
	public AlarmZoneProviderObject getParent() {
		return parent;
	}
	public void setParent(AlarmZoneProviderObject parent) {
		this.parent = parent;
	}
}
