/*
 * Holds the live, mutable list of zone groups. Groups are added or removed by equality, and
 * duplicate ids can be detected.
 */
package com.cydalia.foxcfgr.editors.zonematrix;

import java.util.LinkedList;
import java.util.List;

public class ZoneGroupContainer {

	private List<ZoneGroupData> zoneGroupDatas = new LinkedList<>();

	public List<ZoneGroupData> getZoneGroups() {
		// Returns the internal list itself, so callers see and share later changes to it.
		return zoneGroupDatas;
	}

	public void addZoneGroupData(ZoneGroupData zoneGroupData) {
		zoneGroupDatas.add(zoneGroupData);
	}

	public void removeZoneGroupData(ZoneGroupData zoneGroupData) {
		zoneGroupDatas.remove(zoneGroupData);
	}
	
	/**
	 * Ignores the entry equal to data and reports whether any other entry has the same id. For
	 * example, with ids 1, 2 and 2, checking one of the id-2 entries returns true. An empty list
	 * returns false.
	 */
	public boolean isIdDoubleExist(ZoneGroupData data) {
		for (ZoneGroupData zgd : zoneGroupDatas) {
			if (!zgd.equals(data)) {
				if (zgd.getId() == data.getId()) {
					return true;
				}
			}
		}
		return false;
	}
}
