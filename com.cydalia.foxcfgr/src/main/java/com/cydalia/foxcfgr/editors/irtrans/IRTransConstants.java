/*
 * Holds the fixed table of generic remote-control codes and looks entries up in it. The static
 * block fills one shared list in a set order. `getGenericCodes` exposes that list, and dialogs use
 * each entry's position as its combo index. `getIdOfGenericCode` and `getGenericCodeText` turn a
 * code value into that position or its label.
 */
package com.cydalia.foxcfgr.editors.irtrans;

import java.util.LinkedList;
import java.util.List;

public class IRTransConstants {

	/**
	 * The same list instance is returned by `getGenericCodes`, so any change a caller makes is
	 * seen by every later lookup.
	 */
	private static List<IRTransGenericCode> genericCodes;
	static {
		// The code values skip ranges (27–31 and 41–47), so a list position differs from its code
		// value from the entry for 32 onward.
		genericCodes = new LinkedList<>();
		genericCodes.add(new IRTransGenericCode(0,"--NONE--"));
		genericCodes.add(new IRTransGenericCode(1,"CHANNEL_UP"));
		genericCodes.add(new IRTransGenericCode(2,"CHANNEL_DOWN"));
		genericCodes.add(new IRTransGenericCode(3,"ARROW_LEFT"));
		genericCodes.add(new IRTransGenericCode(4,"ARROW_RIGHT"));
		genericCodes.add(new IRTransGenericCode(5,"ARROW_UP"));
		genericCodes.add(new IRTransGenericCode(6,"ARROW_DOWN"));
		genericCodes.add(new IRTransGenericCode(7,"MENU"));
		genericCodes.add(new IRTransGenericCode(8,"EXIT"));
		genericCodes.add(new IRTransGenericCode(9,"ENTER"));
		genericCodes.add(new IRTransGenericCode(10,"AUDIO"));
		genericCodes.add(new IRTransGenericCode(11,"DISPLAY"));
		genericCodes.add(new IRTransGenericCode(12,"POWER"));
		genericCodes.add(new IRTransGenericCode(13,"VOLUME_UP"));
		genericCodes.add(new IRTransGenericCode(14,"VOLUME_DOWN"));
		genericCodes.add(new IRTransGenericCode(15,"MUTE"));
		genericCodes.add(new IRTransGenericCode(16,"DIGIT0"));
		genericCodes.add(new IRTransGenericCode(17,"DIGIT1"));
		genericCodes.add(new IRTransGenericCode(18,"DIGIT2"));
		genericCodes.add(new IRTransGenericCode(19,"DIGIT3"));
		genericCodes.add(new IRTransGenericCode(20,"DIGIT4"));
		genericCodes.add(new IRTransGenericCode(21,"DIGIT5"));
		genericCodes.add(new IRTransGenericCode(22,"DIGIT6"));
		genericCodes.add(new IRTransGenericCode(23,"DIGIT7"));
		genericCodes.add(new IRTransGenericCode(24,"DIGIT8"));
		genericCodes.add(new IRTransGenericCode(25,"DIGIT9"));
		genericCodes.add(new IRTransGenericCode(26,"SOURCE"));
		genericCodes.add(new IRTransGenericCode(32,"OPENCLOSE"));
		genericCodes.add(new IRTransGenericCode(33,"PAUSE"));
		genericCodes.add(new IRTransGenericCode(34,"PLAY"));
		genericCodes.add(new IRTransGenericCode(35,"STOP"));
		genericCodes.add(new IRTransGenericCode(36,"NEXT"));
		genericCodes.add(new IRTransGenericCode(37,"PREV"));
		genericCodes.add(new IRTransGenericCode(38,"RETURN"));
		genericCodes.add(new IRTransGenericCode(39,"REVERSE"));
		genericCodes.add(new IRTransGenericCode(40,"SUBTITLE"));
		genericCodes.add(new IRTransGenericCode(48,"TELETEXT"));
		genericCodes.add(new IRTransGenericCode(49,"TELETEXT_HOLD"));
		genericCodes.add(new IRTransGenericCode(50,"TELETEXT_SUBPAGE"));
		genericCodes.add(new IRTransGenericCode(51,"TELETEXT_INDEX"));
		genericCodes.add(new IRTransGenericCode(52,"TELETEXT_SIZE"));
	}
	
	/**
	 * returns the text for a given genericCode id.
	 */
	public static String getGenericCodeText(int genericCode) {
		
		// Linear scan: a value not in the table, such as 27, yields an empty string rather than
		// null.
		for (IRTransGenericCode t : genericCodes) {
			if (t.getGenericCode() == genericCode) {
				return t.getGenericCodeText();
			}
		}
		return "";
	}

	public static List<IRTransGenericCode> getGenericCodes() {
		return genericCodes;
	}
	
	/**
	 * returns the list id of the the given generic code id.
	 */
	public static int getIdOfGenericCode(int genericCode) {
		// Counts positions while scanning: for example, code 32 sits at position 27, because 0–26
		// fill positions 0–26.
		int index=0;
		for (IRTransGenericCode t : getGenericCodes()) {
			if (t.getGenericCode() == genericCode) {
				return index;
			}
			index++;
		}
		// An unknown code maps to position 0, which is the `--NONE--` entry.
		return 0;
	}
}
