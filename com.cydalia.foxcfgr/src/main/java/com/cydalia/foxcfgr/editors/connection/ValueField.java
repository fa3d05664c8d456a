/*
 * A draw2d label that formats a raw value for display and appends a unit. String and byte values
 * longer than 10 characters are cut, with the full text in a tooltip. Enumeration values are
 * mapped to their names through the enumeration of a command or status entry. Input fields are
 * drawn dark green and output fields blue.
 */
package com.cydalia.foxcfgr.editors.connection;

import com.cydalia.access.Common;
import com.cydalia.access.FoxEnumEntry;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.foxcfgr.status.FoxStatusEntry;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;

public class ValueField extends Label {

	private String unity;
	private int type = 0;
	private FoxStatusEntry statusEntry;
	private FoxCmdEntry cmdEntry;
	
	/**
	 * This constructor always uses the enumeration type. A true `in` casts `entry` to FoxCmdEntry,
	 * otherwise to FoxStatusEntry, and any other subclass throws ClassCastException.
	 */
	public ValueField(boolean in, String unity, AbstractModelObject entry) {
		super("");
		this.unity = unity;
		this.type = Common.TYPE_ENUMERATION;
		if (in) {
			cmdEntry = (FoxCmdEntry) entry;
		} else {
			statusEntry = (FoxStatusEntry) entry;
		}
		
		if (in) {
			setForegroundColor(ColorConstants.darkGreen);
		} else {
			setForegroundColor(ColorConstants.blue);
		}
	}
	
	public ValueField(boolean in, String unity, int type) {
		super("");
		this.unity = unity;
		this.type = type;
		if (in) {
			setForegroundColor(ColorConstants.darkGreen);
		} else {
			setForegroundColor(ColorConstants.blue);
		}
	}
	
	@Override
	public void setText(String txt) {
		// Clearing the tooltip first stops a tooltip left over from an earlier long value from
		// staying on a short one.
		setToolTip(null);
		if (type == Common.TYPE_STRING || type == Common.TYPE_BYTES) {
			// For example, "ABCDEFGHIJKL" (12 characters) is shown as "ABCDEFGHIJ..." and the full
			// text goes into the tooltip. Types other than string, bytes and enumeration skip this
			// step and only get the unit.
			if (txt.length() > 10) {
				setToolTip(new Label(txt));
				txt = txt.substring(0, 10) + "...";
			}
		} else if (type == Common.TYPE_ENUMERATION) {
			if (statusEntry != null) {
				for (FoxEnumEntry entry : statusEntry.getEnumeration().getEntries()) {
					try {
						// Text that is not an integer makes parseInt throw, which ends the loop
						// and keeps the raw text.
						if (entry.getKey() == Integer.parseInt(txt)) {
							txt = entry.getName();
							break;
						}
					} catch (Exception e) {
						break;
					}
				}
			} else if (cmdEntry != null) {
				for (FoxEnumEntry entry : cmdEntry.getEnumeration().getEntries()) {
					try {
						if (entry.getKey() == Integer.parseInt(txt)) {
							txt = entry.getName();
							break;
						}
					} catch (Exception e) {
						break;
					}
				}
			}
			
			// Enumeration names are cut the same way after mapping.
			if (txt.length() > 10) {
				setToolTip(new Label(txt));
				txt = txt.substring(0, 10) + "...";
			}
		}
		if (unity != null) {
			// Empty text gets no unit, so a blank field does not show the unit alone.
			txt = txt.length() > 0 ? txt + " " + unity : txt;
		}
		super.setText(txt);
	}

}
