/*
 * Zone group entry with only the inherited id, name and devices.
 */
package com.cydalia.foxcfgr.editors.zonegroup;

public class CustomSwitch extends ZoneGroupEntry {
}
