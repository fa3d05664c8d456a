/*
 * Holds a fixed, ordered table that pairs integer generic codes with display names, built once in
 * a static initializer, and offers lookups in both directions. Callers use a list position as a
 * combo-box index and the integer as the stored value. getIdOfGenericCode maps a stored value to a
 * combo index, and getGenericCodes().get(index) maps it back. The codes are not contiguous: 26 is
 * followed by 32, and 40 by 48. Position and value are therefore equal only from 0 to 26.
 */
package com.cydalia.foxcfgr.editors.globalcache;

import java.util.LinkedList;
import java.util.List;

public class GlobalCacheConstants {

    /**
     * Scans the table in order and returns the name of the first entry whose code matches; a code
     * not in the table yields an empty string, e.g. 27 gives "" while 33 gives "PAUSE".
     */
    public static String getGenericCodeText(int genericCode) {

        for (GenericCode gCode : genericCodes) {
            if (gCode.genericCode == genericCode) {
                return gCode.genericCodeText;
            }
        }
        return "";
    }

    // Position of the generic code in the list, 0 if unknown
    public static int getIdOfGenericCode(int genericCode) {
        // Counts entries until the match, so code 32 returns position 27 because codes 27 to 31
        // are absent; the 0 returned for an unknown code is also the position of "--NONE--", so
        // callers cannot tell the two cases apart.
        int i = 0;
        for (GenericCode gCode : getGenericCodes()) {
            if (gCode.genericCode == genericCode) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Returns the shared list itself rather than a copy, so anything added to or removed from it
     * changes the table for every caller.
     */
    public static List<GenericCode> getGenericCodes() {
        return genericCodes;
    }

    /**
     * Java runs static initializers in textual order, so this field must stay above the static
     * block that fills it.
     */
    private static List<GenericCode> genericCodes = new LinkedList<GenericCode>();

    static {
        genericCodes.add(new GenericCode(0, "--NONE--"));
        genericCodes.add(new GenericCode(1, "CHANNEL_UP"));
        genericCodes.add(new GenericCode(2, "CHANNEL_DOWN"));
        genericCodes.add(new GenericCode(3, "ARROW_LEFT"));
        genericCodes.add(new GenericCode(4, "ARROW_RIGHT"));
        genericCodes.add(new GenericCode(5, "ARROW_UP"));
        genericCodes.add(new GenericCode(6, "ARROW_DOWN"));
        genericCodes.add(new GenericCode(7, "MENU"));
        genericCodes.add(new GenericCode(8, "EXIT"));
        genericCodes.add(new GenericCode(9, "ENTER"));
        genericCodes.add(new GenericCode(10, "AUDIO"));
        genericCodes.add(new GenericCode(11, "DISPLAY"));
        genericCodes.add(new GenericCode(12, "POWER"));
        genericCodes.add(new GenericCode(13, "VOLUME_UP"));
        genericCodes.add(new GenericCode(14, "VOLUME_DOWN"));
        genericCodes.add(new GenericCode(15, "MUTE"));
        genericCodes.add(new GenericCode(16, "DIGIT0"));
        genericCodes.add(new GenericCode(17, "DIGIT1"));
        genericCodes.add(new GenericCode(18, "DIGIT2"));
        genericCodes.add(new GenericCode(19, "DIGIT3"));
        genericCodes.add(new GenericCode(20, "DIGIT4"));
        genericCodes.add(new GenericCode(21, "DIGIT5"));
        genericCodes.add(new GenericCode(22, "DIGIT6"));
        genericCodes.add(new GenericCode(23, "DIGIT7"));
        genericCodes.add(new GenericCode(24, "DIGIT8"));
        genericCodes.add(new GenericCode(25, "DIGIT9"));
        genericCodes.add(new GenericCode(26, "SOURCE"));
        genericCodes.add(new GenericCode(32, "OPENCLOSE"));
        genericCodes.add(new GenericCode(33, "PAUSE"));
        genericCodes.add(new GenericCode(34, "PLAY"));
        genericCodes.add(new GenericCode(35, "STOP"));
        genericCodes.add(new GenericCode(36, "NEXT"));
        genericCodes.add(new GenericCode(37, "PREV"));
        genericCodes.add(new GenericCode(38, "RETURN"));
        genericCodes.add(new GenericCode(39, "REVERSE"));
        genericCodes.add(new GenericCode(40, "SUBTITLE"));
        genericCodes.add(new GenericCode(48, "TELETEXT"));
        genericCodes.add(new GenericCode(49, "TELETEXT_HOLD"));
        genericCodes.add(new GenericCode(50, "TELETEXT_SUBPAGE"));
        genericCodes.add(new GenericCode(51, "TELETEXT_INDEX"));
        genericCodes.add(new GenericCode(52, "TELETEXT_SIZE"));
    }

    /**
     * Pairs a code with its display text; the constructor is private, so only the enclosing class
     * creates entries, and the fields are package-visible so the editors in this package read them
     * directly.
     */
    public static class GenericCode {
        int genericCode;
        String genericCodeText;

        private GenericCode(int genericCode, String genericCodeText) {

            this.genericCode = genericCode;
            this.genericCodeText = genericCodeText;
        }
    }

}
