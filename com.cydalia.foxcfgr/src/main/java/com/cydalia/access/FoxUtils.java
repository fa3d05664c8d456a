/*
 * Static helpers for working with untyped configuration values and raw bytes. The get* converters
 * turn any object into an int, long, double, boolean, string or byte array, and fall back to a
 * caller-supplied default when conversion fails. getByteArray hands strings on to the hex parser
 * or the escape decoder. The bit and byte helpers (isSet, getByte, asUInt, asByte) are reused by
 * the packing, checksum and hex-formatting methods, which all use big-endian order. The only
 * shared state is one StringBuilder and one Calendar, and each is locked while in use. The rest
 * covers ByteBuffer scanning, sub-key map encoding, and text formatting of sizes and durations.
 */
package com.cydalia.access;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FoxUtils {
	/**
	 * Shared buffer for concat; it is only touched inside a synchronized block and is emptied
	 * after every use.
	 */
	private final static StringBuilder sb = new StringBuilder();
	/**
	 * Shared Calendar in the default time zone; resetTime locks it because Calendar is mutable.
	 */
	private final static Calendar cal = Calendar.getInstance();

	/**
	 * Tries the boxed types first, then parses toString() as a double and truncates it, so "12.9"
	 * gives 12.
	 */
	public static final int getInt(Object object, int defaultValue) {
		if (null == object)
			return defaultValue;
		if (object instanceof Integer)
			return (Integer) object;
		if (object instanceof Short)
			return ((Short) object).intValue();
		if (object instanceof Double)
			return ((Double) object).intValue();
		if (object instanceof Float)
			return ((Float) object).intValue();
		if (object instanceof Boolean)
			return ((Boolean) object) ? 1 : 0;
		try {
			// A Long takes this path too, and values outside int range are clamped by the cast.
			return (int) Double.parseDouble(object.toString());
		} catch (Exception e) {
			try {
				// Reached only when the text is not numeric, so "true" gives 1. The cast throws
				// for non-String objects, and the inner catch turns that into the default.
				return Boolean.parseBoolean((String) object) ? 1 : defaultValue;
			} catch (Exception e1) {
				return defaultValue;
			}
		}
	}

	/**
	 * Round double value to specified fraction digits
	 * 
	 * @param value
	 * @param fractionDigits
	 * @return rounded double
	 */

	public static final double round(final double value, final int fractionDigits) {
		// Scales, rounds to the nearest long, then scales back; round(3.14159, 2) gives 314.159,
		// then 314, then 3.14.
		return Math.round(value * Math.pow(10, fractionDigits)) / Math.pow(10, fractionDigits);
	}

	public static final float getFloat(Object object, float defaultValue) {
		// Delegates to getDouble, so the float result follows the same parsing and NaN rules.
		return (float) getDouble(object, (double) defaultValue);
	}

	public static final double getDouble(Object object, double defaultValue) {
		// NaN marks "no value yet". Any input that stays NaN, including an actual Double NaN,
		// returns the default.
		double val = Double.NaN;
		if (null != object) {
			if (object instanceof Double)
				val = ((Double) object);
			else if (object instanceof Float)
				val = ((Float) object);
			else if (object instanceof Integer)
				val = ((Integer) object);
			else if (object instanceof Boolean)
				val = (((Boolean) object) ? 1 : 0);
			else {
				try {
					// Long and Short also take this path, through their decimal toString().
					val = Double.parseDouble(object.toString());
				} catch (Exception e) {
				}
			}
		}
		return isNaN(val) ? defaultValue : val;
	}

	public static final long getLong(Object object, long defaultValue) {
		if (null == object)
			return defaultValue;
		// Same idea as getInt but widened to long; text such as "7.8" is parsed as a double and
		// truncated to 7.
		if (object instanceof Long)
			return (Long) object;
		if (object instanceof Integer)
			return ((Integer) object);
		if (object instanceof Boolean)
			return ((Boolean) object) ? 1 : 0;
		if (object instanceof Short)
			return ((Short) object);
		if (object instanceof Float)
			return ((Float) object).longValue();
		if (object instanceof Double)
			return ((Double) object).longValue();
		try {
			return (long) Double.parseDouble(object.toString());
		} catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * Accepts byte arrays as they are and wraps a single Byte. Any other value is treated as a
	 * String: a 0x/0X prefix means hex, otherwise backslash escapes are decoded.
	 */
	public static final byte[] getByteArray(Object object, byte[] defaultValue) {
		if (null == object)
			return defaultValue;
		if (object instanceof byte[])
			return (byte[]) object;
		if (object instanceof Boolean)
			return defaultValue;
		if (object instanceof Byte)
			return new byte[] { (Byte) object };

		String data = (String) object;
		if (data.startsWith("0x") || data.startsWith("0X")) {
			try {
				// fromHexString throws on odd length or non-hex digits; the catch then falls
				// through to return the default.
				return FoxUtils.fromHexString(data);
			} catch (Exception e) {
			}
		} else {
			return FoxUtils.fromStringWithHex(data);
		}
		return defaultValue;
	}

	public static final boolean getBoolean(Object object, boolean defaultValue) {
		if (null == object)
			return defaultValue;
		// Only the integer part counts, so 0.5 truncates to 0 and gives false.
		if (object instanceof Number)
			return ((Number) object).intValue() != 0;
		if (object instanceof byte[]) {
			byte[] x = (byte[]) object;
			if (x.length >= 1)
				return x[0] != (byte) 0x00;
			return defaultValue;
		}
		if (object instanceof Boolean)
			return (Boolean) object;

		String x = object.toString();
		if ("true".equalsIgnoreCase(x))
			return true;
		if ("false".equalsIgnoreCase(x))
			return false;
		try {
			// Numeric text other than true/false counts as true when non-zero: "2" is true, "0" is
			// false, and "abc" gives the default.
			return Integer.valueOf((String) object) != 0;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static final String getString(Object object, String defaultValue) {
		if (null == object)
			return defaultValue;
		if (object instanceof String)
			return (String) object;
		try {
			return object.toString();
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Add an object to a given position of a list. Checks the list size and
	 * appends the object at the end if index is greater than current (start with
	 * 0) size
	 * 
	 * @param <T>
	 * @param index
	 * @param o
	 * @param l
	 * @return the position at which the object was added
	 */
	public static <T> int addToList(final int index, final T o, final List<T> l) {
		return addToList(index, o, l, true);
	}

	/**
	 * With allowDouble false, an element already equal (by equals) to o is not inserted again, and
	 * its existing index is returned instead. Negative indexes insert at the front; indexes at or
	 * past the size append.
	 */
	public static <T> int addToList(final int index, final T o, final List<T> l, boolean allowDouble) {
		if (!allowDouble) {
			final int pos = l.indexOf(o);
			if (pos > -1)
				return pos;
		}
		if (index < 0) {
			l.add(0, o);
			return 0;
		} else if (index < l.size()) {
			l.add(index, o);
			return index;
		}
		l.add(o);
		// Appending puts the element at the last index, which is size minus one once it is added.
		return l.size() - 1;
	}

	public static final String getVersionString(int version) {
		// Layout is 8 bits major, 16 bits minor, 8 bits patch; 0x01020304 gives "1.515.4". The
		// unsigned shift keeps major in 0..255.
		int major = (version & 0xFF000000) >>> 24;
		int minor = (version & 0x00FFFF00) >> 8;
		int patch = (version & 0x000000FF);
		return concat(major, ".", minor, ".", patch);
	}

	public static final String concat(final Object... strings) {
		// The lock serialises callers on the shared builder. The finally block clears it even if
		// an element's toString throws, so no text leaks into the next call.
		synchronized (sb) {
			try {
				for (int i = 0; i < strings.length; i++) {
					if (null == strings[i])
						sb.append("null");
					else
						sb.append(strings[i].toString());
				}
				return sb.toString();
			} finally {
				sb.setLength(0);
			}
		}
	}

	public static Collection<String> createCollection(String... args) {
		final Collection<String> res = new LinkedList<String>();
		for (String s : args)
			res.add(s);
		return res;
	}

	public static String serialize(Collection<String> data, String separator) {
		final StringBuilder res = new StringBuilder();
		// The separator is written only when another element follows, so there is no trailing
		// separator and an empty collection gives "".
		for (final Iterator<String> strIt = data.iterator(); strIt.hasNext();) {
			res.append(strIt.next());
			if (strIt.hasNext())
				res.append(separator);
		}
		return res.toString();

	}

	public static Collection<String> deserialize(String data, String separator) {
		// The separator is a regular expression, and split drops trailing empty parts. The
		// returned list has a fixed size, so add and remove throw.
		return Arrays.asList(data.split(separator));
	}

	public static Map<String, String> mapOneEntry(String key, String value) {
		final Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		return map;
	}

	/** resets the time component of the given value */
	public static final long resetTime(long time) {
		// Keeps the date in the default time zone and zeroes the hour, minute, second and
		// millisecond, which gives local midnight of the same day.
		synchronized (cal) {
			cal.setTimeInMillis(time);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTimeInMillis();
		}
	}

	public static final boolean isNaN(final double value) {
		return new Double(value).isNaN();
	}

	public static void reverse(int[] b) {
		// Swaps pairs from both ends toward the middle; an odd-length array leaves its centre
		// element in place.
		int right = b.length - 1;

		for (int left = 0; left < right; left++, right--) {
			// exchange the first and last
			int temp = b[left];
			b[left] = b[right];
			b[right] = temp;
		}
	}

	public static int asUInt(int i) {
		// Meant for signed byte values: -1 becomes 255 and -128 becomes 128, while non-negative
		// input is returned unchanged.
		return (i >= 0) ? i : (i + 256);
	}

	public static int asUIntFromShort(short s) {
		// Same mapping for shorts: -1 becomes 65535.
		return (s >= 0) ? (int) s : (s + 65536);
	}

	public static byte asByte(int i) {
		// The cast keeps only the low 8 bits, so 200 and -56 both give the byte -56.
		return (byte) ((i >= 0) ? i : (i - 256));
	}

	public static short asShort(int i) {
		return (short) ((i >= 0) ? i : (i - 65536));
	}

	public static int asInt(byte highest, byte hi, byte lo, byte lowest) {
		// Big-endian assembly: 0x12, 0x34, 0x56, 0x78 gives 0x12345678. Masking with 0xff stops
		// sign extension from touching the higher bytes.
		int result = (highest & 0xff) << 24;
		result += (hi & 0xff) << 16;
		result += (lo & 0xff) << 8;
		return result + asUInt(lowest);
	}

	public static int asUInt(byte hi, byte lo) {
		// hi is masked and shifted into bits 8-15, then lo is added unsigned; 0x12, 0x34 gives
		// 0x1234.
		int result = (hi & 0xff) << 8;
		result += asUInt(lo);
		return result;
	}

	public static byte[] getBytes(long val) {
		// Big-endian, so index 0 holds the most significant byte.
		byte[] res = new byte[8];
		res[0] = getByte(val, 7); // highest
		res[1] = getByte(val, 6); // hi
		res[2] = getByte(val, 5); // hi
		res[3] = getByte(val, 4); // hi
		res[4] = getByte(val, 3); // midhi
		res[5] = getByte(val, 2); // midlow
		res[6] = getByte(val, 1); // low
		res[7] = getByte(val, 0); // lowest
		return res;
	}

	public static byte[] getBytes(int val) {
		// Big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
		byte[] res = new byte[4];
		res[0] = getByte(val, 3);
		res[1] = getByte(val, 2);
		res[2] = getByte(val, 1);
		res[3] = getByte(val, 0);
		return res;
	}

	public static byte[] reverse(byte[] data, boolean createNew) {
		// true returns a reversed copy and leaves data untouched; false reverses in place and
		// returns the same array.
		if (createNew) {
			byte[] rev = new byte[data.length];
			for (int i = 0; i < data.length; i++)
				rev[i] = data[data.length - 1 - i];
			return rev;
		} else {
			for (int l = 0, r = data.length - 1; l < r; l++, r--) {
				// exchange the first and last
				byte temp = data[l];
				data[l] = data[r];
				data[r] = temp;
			}
			return data;
		}
	}

	/*
	 * @param val
	 * 
	 * @param bytePos 7 is highest byte and 0 is lowest
	 */
	public static byte getByte(long val, int bytePos) {
		if (bytePos > 7)
			throw new IllegalArgumentException("BytePos must be in the range of 0-7");
		// Shifts the wanted byte to the bottom and masks it; getByte(0x1234, 1) gives 0x12.
		val = val >> (bytePos * 8);
		return asByte((int) val & 255);
	}

	public static byte getHiByte(int val) {
		// Returns bits 8-15 of val.
		return getByte(val, 1);
	}

	/*
	 * bitIndex: 0-31
	 */
	public static boolean isSet(int bitIndex, int value) {
		if (bitIndex > 31) {
			throw new IllegalArgumentException("bitIndex can only be in the range from 0 to 31");
		}
		// Tests a single-bit mask; for example isSet(3, 8) is true.
		if ((1 << bitIndex & value) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static int setBit(int bitIndex, int val) {
		// Shift binds tighter than |, so this ORs val with the single-bit mask.
		return val | 1 << bitIndex;
	}

	public static int unsetBit(int bitIndex, int val) {
		final int mask = ~(1 << bitIndex); // mask has a 0 at bitIndex
		return val & mask;
	}

	public static byte getLoByte(int val) {
		// Returns bits 0-7 of val.
		return getByte(val, 0);
	}

	public static int countSetBits(int val) {
		int cnt = 0;
		// Checks all 32 positions in turn, so negative values count their sign bit too.
		for (int i = 0; i < 32; i++) {
			if (isSet(i, val))
				cnt++;
		}
		return cnt;
	}

	public static long asLong(byte highest, byte veryhi, byte hi, byte midhi, byte midlo, byte lo, byte verylo, byte lowest) {
		long result = 0;
		// The upper five bytes are widened to long before shifting. An int shift by 24 or more
		// would reach the sign bit or wrap the shift count.
		result += ((long) asUInt(highest)) << 56;
		result += ((long) asUInt(veryhi)) << 48;
		result += ((long) asUInt(hi)) << 40;
		result += ((long) asUInt(midhi)) << 32;
		result += ((long) asUInt(midlo)) << 24;
		// These three shifts stay below bit 24 and so fit in a positive int.
		result += asUInt(lo) << 16;
		result += asUInt(verylo) << 8;
		result += asUInt(lowest);
		return result;
	}

	public static int getLowestSetBit(int val) {
		// Scans upward from bit 0; zero has no set bit and gives -1.
		for (int i = 0; i < 32; i++) {
			if (isSet(i, val))
				return i;
		}
		return -1;
	}

	public static int getHighestSetBit(int val) {
		// Scans downward from bit 31; a negative value gives 31.
		for (int i = 31; i >= 0; i--) {
			if (isSet(i, val))
				return i;
		}
		return -1;
	}

	/**
	 * 
	 * @param val
	 * @param bitPosLimit Maximum bit position - highest bits maybe irrelevant
	 * @return
	 */
	public static String toBinaryString(int val, int bitPosLimit) {
		if (bitPosLimit > 31)
			throw new IllegalArgumentException("bitCount can only be in the range from 0 to 31");
		StringBuffer tmpBuf = new StringBuffer();
		// Writes bits bitPosLimit down to 0, most significant first; val 5 with limit 3 gives
		// "0101".
		for (int i = 31; i >= 0; i--) {
			if (i <= bitPosLimit) {
				if (FoxUtils.isSet(i, val))
					tmpBuf.append(1);
				else
					tmpBuf.append(0);
			}
		}
		return tmpBuf.toString();
	}

	/**
	 * Decodes text into bytes. It handles \xHH, named control escapes such as \<lf> or \<nul>, and
	 * single-letter escapes \\ \a \b \t \n \f \r; every other character is written as its low 8
	 * bits. For example "A\x41\<lf>" gives 0x41, 0x41, 0x0A.
	 */
	public static byte[] fromStringWithHex(String data) {
		if (data == null || data.length() == 0) {
			return new byte[0];
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < data.length(); i++) {
			if (data.charAt(i) == '\\') {
				// Needs both hex digits present; if either one is not hex, decoding moves on to
				// the later escape forms.
				if (i + 3 < data.length() && data.charAt(i + 1) == 'x') {
					int hd1 = Character.digit(data.charAt(i + 2), 16);
					int hd2 = Character.digit(data.charAt(i + 3), 16);
					if (hd1 < 0 || hd2 < 0) {
						// Backslash hat keinen witeren hex-Nibble
						// Fehler
					} else {
						int val = hd2;
						val += hd1 << 4;
						// High nibble first: "\x4F" writes 0x4F. The skip of 3 plus the loop
						// increment consumes all four characters.
						baos.write(val);
						i += 3;
						continue;
					}
				}
				// Two-letter names in angle brackets take five characters in total; an unmatched
				// name falls through to the three-letter and single-letter checks.
				if (i + 4 < data.length() && data.charAt(i + 1) == '<' && data.charAt(i + 4) == '>') {
					String st = data.substring(i + 2, i + 4);
					if ("bs".equals(st)) {
						baos.write((byte) 0x08);
						i += 4;
						continue;
					}
					if ("lf".equals(st)) {
						baos.write((byte) 0x0A);
						i += 4;
						continue;
					}
					if ("vt".equals(st)) {
						baos.write((byte) 0x0B);
						i += 4;
						continue;
					}
					if ("ff".equals(st)) {
						baos.write((byte) 0x0C);
						i += 4;
						continue;
					}
					if ("cr".equals(st)) {
						baos.write((byte) 0x0D);
						i += 4;
						continue;
					}
					if ("so".equals(st)) {
						baos.write((byte) 0x0E);
						i += 4;
						continue;
					}
					if ("si".equals(st)) {
						baos.write((byte) 0x0F);
						i += 4;
						continue;
					}
					if ("em".equals(st)) {
						baos.write((byte) 0x19);
						i += 4;
						continue;
					}
					if ("fs".equals(st)) {
						baos.write((byte) 0x1C);
						i += 4;
						continue;
					}
					if ("gs".equals(st)) {
						baos.write((byte) 0x1D);
						i += 4;
						continue;
					}
					if ("rs".equals(st)) {
						baos.write((byte) 0x1E);
						i += 4;
						continue;
					}
					if ("us".equals(st)) {
						baos.write((byte) 0x1F);
						i += 4;
						continue;
					}
				}
				// Three-letter names in angle brackets take six characters in total.
				if (i + 5 < data.length() && data.charAt(i + 1) == '<' && data.charAt(i + 5) == '>') {
					String st = data.substring(i + 2, i + 5);
					if ("nul".equals(st)) {
						baos.write((byte) 0x00);
						i += 5;
						continue;
					}
					if ("soh".equals(st)) {
						baos.write((byte) 0x01);
						i += 5;
						continue;
					}
					if ("stx".equals(st)) {
						baos.write((byte) 0x02);
						i += 5;
						continue;
					}
					if ("etx".equals(st)) {
						baos.write((byte) 0x03);
						i += 5;
						continue;
					}
					if ("eot".equals(st)) {
						baos.write((byte) 0x04);
						i += 5;
						continue;
					}
					if ("enq".equals(st)) {
						baos.write((byte) 0x05);
						i += 5;
						continue;
					}
					if ("ack".equals(st)) {
						baos.write((byte) 0x06);
						i += 5;
						continue;
					}
					if ("bel".equals(st)) {
						baos.write((byte) 0x07);
						i += 5;
						continue;
					}
					if ("tab".equals(st)) {
						baos.write((byte) 0x09);
						i += 5;
						continue;
					}
					if ("dle".equals(st)) {
						baos.write((byte) 0x10);
						i += 5;
						continue;
					}
					if ("dc1".equals(st)) {
						baos.write((byte) 0x11);
						i += 5;
						continue;
					}
					if ("dc2".equals(st)) {
						baos.write((byte) 0x12);
						i += 5;
						continue;
					}
					if ("dc3".equals(st)) {
						baos.write((byte) 0x13);
						i += 5;
						continue;
					}
					if ("dc4".equals(st)) {
						baos.write((byte) 0x14);
						i += 5;
						continue;
					}
					if ("nak".equals(st)) {
						baos.write((byte) 0x15);
						i += 5;
						continue;
					}
					if ("syn".equals(st)) {
						baos.write((byte) 0x16);
						i += 5;
						continue;
					}
					if ("etb".equals(st)) {
						baos.write((byte) 0x17);
						i += 5;
						continue;
					}
					if ("can".equals(st)) {
						baos.write((byte) 0x18);
						i += 5;
						continue;
					}
					if ("sub".equals(st)) {
						baos.write((byte) 0x1A);
						i += 5;
						continue;
					}
					if ("esc".equals(st)) {
						baos.write((byte) 0x1B);
						i += 5;
						continue;
					}
					if ("del".equals(st)) {
						baos.write((byte) 0x7F);
						i += 5;
						continue;
					}
				}
				// If no escape form matches, control reaches the literal write below. So an
				// unknown sequence such as "\q" keeps the backslash, and the next character is
				// handled in the following iteration.
				if (i + 1 >= data.length()) {
					// Fehler: Backslash kommt am Ende
					// nur mal als Backslash
				} else {
					char ch2 = data.charAt(i + 1);
					if (ch2 == '\\') {
						baos.write((byte) 0x5C);
						// Skips only the escape letter; the loop increment then skips past it.
						i += 1;
						continue;
					} else if (ch2 == 'a') {
						baos.write((byte) 0x07);
						i += 1;
						continue;
					} else if (ch2 == 'b') {
						baos.write((byte) 0x08);
						i += 1;
						continue;
					} else if (ch2 == 't') {
						baos.write((byte) 0x09);
						i += 1;
						continue;
					} else if (ch2 == 'n') {
						baos.write((byte) 0x0A);
						i += 1;
						continue;
					} else if (ch2 == 'f') {
						baos.write((byte) 0x0C);
						i += 1;
						continue;
					} else if (ch2 == 'r') {
						baos.write((byte) 0x0D);
						i += 1;
						continue;
					}
				}
			}
			// nehmen das Zeichen wie es ist
			baos.write(data.charAt(i));
		}
		// An input without backslashes comes back as the low byte of each character.
		return baos.toByteArray();
	}

	public static byte[] fromHexString(String data) {
		if (data == null || data.length() == 0) {
			return new byte[0];
		}
		String tmpData;
		tmpData = data;
		// All prefixes and the separators space , ; : - are removed before decoding; "0x12 0xAB"
		// becomes "12AB" and then {0x12, 0xAB}.
		tmpData = tmpData.replaceAll("0x", "");
		tmpData = tmpData.replaceAll("0X", "");
		tmpData = tmpData.replaceAll(" ", "");
		tmpData = tmpData.replaceAll(",", "");
		tmpData = tmpData.replaceAll(";", "");
		tmpData = tmpData.replaceAll(":", "");
		tmpData = tmpData.replaceAll("-", "");
		// Length is checked after stripping, so each byte always takes exactly two digits.
		if (tmpData.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd character count");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < tmpData.length(); i += 2) {
			int hd1 = Character.digit(tmpData.charAt(i), 16);
			int hd2 = Character.digit(tmpData.charAt(i + 1), 16);
			if (hd1 < 0 || hd2 < 0) {
				// Fehler
				throw new IllegalArgumentException("Invalid hex digit");
			} else {
				int val = hd2;
				val += hd1 << 4;
				baos.write(val);
			}
		}
		return baos.toByteArray();
	}

	public static String toHexString(byte data) {
		byte[] arr = new byte[1];
		arr[0] = data;
		return toHexString(arr, 0, 1);
	}

	public static String toHexString(byte[] data) {
		return toHexString(data, data.length);
	}

	public static String toHexString(byte[] data, int len) {
		return toHexString(data, 0, len);
	}

	public static String toHexString(byte[] data, int offset, int len) {
		// One "0x" prefix for the whole run, then two lowercase digits per byte; {0x0A, 0xFF}
		// gives "0x0aff".
		StringBuffer sb = new StringBuffer("0x");
		for (int i = offset; i < offset + len; i++) {
			String val = Integer.toHexString(asUInt(data[i]));
			// Pads single-digit values such as 0xA to "0a" so every byte takes two characters.
			if (val.length() == 1)
				sb.append("0");
			sb.append(val);
		}
		return sb.toString();
	}

	/** Returns the lowest byte of the addition of all bytes */
	public static byte getAdditionCheckSumByte(byte[] data, int offset, int len) {
		int sum = 0;
		for (int i = offset; i < offset + len; i++) {
			// Bytes are added signed, but only the low 8 bits are kept at the end, so the result
			// equals the low byte of the unsigned sum; 0xFF plus 0x02 gives 0x01.
			sum += data[i];
		}
		return asByte(sum % 256);
	}

	public static byte getXorCheckSumByte(byte[] data, int offset, int len) {
		int sum = 0;
		for (int i = offset; i < offset + len; i++) {
			// Sign extension only affects the upper bits, which asByte drops, so the result is the
			// XOR of the raw bytes.
			sum = sum ^ data[i];
		}
		return asByte(sum);
	}

	/**
	 * Reads with absolute get, so the buffer's position is not moved. The end is limited to both
	 * limit and bb.limit(). It accepts an optional leading '-' and then consecutive digits; "-42x"
	 * gives "-42".
	 */
	public static String parseIntChars(ByteBuffer bb, int position, int limit) {
		final StringBuffer sbuff = new StringBuffer();
		int pos = position;
		int lim = limit;
		final int hlim = bb.limit();
		if (lim > hlim)
			lim = hlim;
		if (pos < lim) {
			if ((char) bb.get(pos) == '-') {
				sbuff.append((char) bb.get(pos));
				pos++;
			}
		}
		for (; pos < lim; pos++)
			if (Character.isDigit((char) bb.get(pos)))
				sbuff.append((char) bb.get(pos));
			else
				break;
		return sbuff.toString();
	}

	public static String parseCharsToDelimiter(ByteBuffer bb, String delimiter, int position, int limit) {
		final StringBuffer sbuff = new StringBuffer();
		int pos = position;
		int lim = limit;
		final int hlim = bb.limit();
		if (lim > hlim)
			lim = hlim;
		// Copies bytes as chars until one of them appears in delimiter or the end is reached; a
		// delimiter at position gives "".
		for (; pos < lim; pos++)
			if (delimiter.indexOf((char) bb.get(pos)) == -1)
				sbuff.append((char) bb.get(pos));
			else
				break;
		return sbuff.toString();
	}

	/**
	 * Empty or null counts as invalid; otherwise every char must be below 128.
	 */
	public static boolean isValidASCII(String value) {
		if (value == null || value.length() == 0)
			return false;
		for (char c : value.toCharArray()) {
			if (c >= 128)
				return false;
		}
		return true;
	}

	public static boolean isValidHex(String value) {
		if (value == null || value.length() == 0)
			return false;
		final String val;
		// Only a lowercase "0x" prefix is stripped, and "0x" alone leaves an empty string, which
		// counts as valid.
		if (value.startsWith("0x"))
			val = value.substring(2);
		else
			val = value;
		try {
			// An odd digit count is rejected because two digits form one byte, so "0xABC" is
			// false.
			if (val.length() % 2 != 0)
				return false;
			final byte[] bytes;
			if ((bytes = val.toUpperCase().getBytes()).length == 0)
				return true;
			for (final byte c : bytes)
				if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F'))
					return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses comma-separated key:value pairs, where keys or values may be double-quoted to hold
	 * commas or colons. A value with no key gets the key "#". A leading ":" or a ",:" inside the
	 * text marks such a value. Pass ':5,a:1' and you get {#=5, a=1}.
	 */
	public static Map<String, String> decodeSubKey(String subKey) {
		if (subKey != null) {
			final List<String> result = new ArrayList<String>();
			if (subKey.startsWith(":"))
				result.add("#");
			else
				subKey = subKey.replace(",:", ",#:");
			// Each match is either a quoted token (group 2, without quotes) or a run free of
			// comma, quote and colon (group 3). Colons are skipped between matches, so the tokens
			// alternate key, value.
			final Matcher mat = Pattern.compile("(\"(.*?)\"|([^,\":]+)),?").matcher(subKey);
			while (mat.find())
				result.add(mat.group(2) == null ? mat.group(3) : mat.group(2));
			final String[] array = result.toArray(new String[result.size()]);
			// An odd token count cannot form pairs; a message is printed and the method returns
			// null, as it also does for null input.
			if (array == null || (array.length % 2) != 0)
				System.out.println("decoding problem (modula2), subKey=" + subKey);
			else {
				final Map<String, String> values = new HashMap<String, String>();
				for (int i = 0; i < array.length; i += 2)
					values.put(array[i], array[i + 1]);
				return values;
			}
		}
		return null;
	}

	/**
	 * Produces the format decodeSubKey reads: the "#" entry comes first as ":value", then the
	 * others as key:value in map iteration order. {#=5, a=1} gives ":5,a:1"; values are not
	 * quoted.
	 */
	public static String encodeSubKey(Map<String, String> subKeyVals) {
		final StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		if (subKeyVals != null) {
			for (String key : subKeyVals.keySet())
				if (key.equals("#")) {
					if (isFirst)
						isFirst = false;
					else
						sb.append(",");
					sb.append(":");
					sb.append(subKeyVals.get(key));
					break;
				}
			for (String key : subKeyVals.keySet())
				if (!key.equals("#")) {
					if (isFirst)
						isFirst = false;
					else
						sb.append(",");
					sb.append(key);
					sb.append(":");
					sb.append(subKeyVals.get(key));
				}
		}
		return sb.toString();
	}
	
	public static boolean isWindows() {   
		// Case-insensitive substring match on the os.name system property.
		String os = System.getProperty("os.name").toLowerCase();
		// windows
		if (os.indexOf("win") >= 0) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Uses decimal units with strict thresholds and integer division, then adds one to any
	 * non-zero count. So 1500 gives "2 KB", 0 gives "0 bytes", and a negative size gives
	 * "unknown".
	 */
	public static String getFormattedSizeWithUnit(long size) {
	    if(size < 0)
	      return "unknown";
	    String unit = " bytes";
	    if(size > 1000000000) {
	      size = (size / 1000000000);
	      unit = " GB";
	    } else if(size > 1000000) {
	      size = (size / 1000000);
	      unit = " MB"; 
	    } else if(size > 1000) {
	      size = (size / 1000);
	      unit = " KB"; 
	    }
	    if(size > 0)
	      size += 1;
	    return size + unit;
	}
	
	public static String getDurationAsTextFromSecond(long durationInSec) {
		// Converts seconds to milliseconds; one hour (3600) gives "1h".
		return getDurationAsText(durationInSec * 1000);
	}
	
	public static String getDurationAsText(long duration) {
		
		int years = 0;
		int days = 0;
		int hours = 0;
		int min = 0;
		int sec = 0;
		// A year is a fixed 365 days. This constant is long because it does not fit in an int; the
		// smaller constants do.
		while (duration >= 1000L * 60 * 60 * 24 * 365) {
			years++;
			duration = duration - (1000L * 60 * 60 * 24 * 365);
		}
		while (duration >= 1000 * 60 * 60 * 24) {
			days++;
			duration = duration - (1000 * 60 * 60 * 24);
		}
		while (duration >= 1000 * 60 * 60) {
			hours++;
			duration = duration - (1000 * 60 * 60);
		}
		while (duration >= 1000 * 60) {
			min++;
			duration = duration - (1000 * 60);
		}
		while (duration >= 1000) {
			sec++;
			duration = duration - 1000;
		}
		
		// Zero parts are left out, and parts are joined by single spaces. So 90061001 ms gives "1d
		// 1h 1m 1s 1ms", and 0 gives an empty string.
		final StringBuffer sb = new StringBuffer();
		boolean space = false;
		if (years > 0) {
			sb.append(years);
			sb.append("y");
			space = true;
		}
		if (days > 0) {
			if (space)
				sb.append(" ");
			space = true;
			sb.append(days);
			sb.append("d");
		}
		if (hours > 0) {
			if (space)
				sb.append(" ");
			space = true;
			sb.append(hours);
			sb.append("h");
		}
		if (min > 0) {
			if (space)
				sb.append(" ");
			space = true;
			sb.append(min);
			sb.append("m");
		}
		if (sec > 0) {
			if (space)
				sb.append(" ");
			space = true;
			sb.append(sec);
			sb.append("s");
		}
		if (duration > 0) {
			if (space)
				sb.append(" ");
			sb.append(duration);
			sb.append("ms");
		}
		return sb.toString();
    }
}
