/*
 * Holds fixed catalogues of value types, priorities, visibility levels and measurement units, each
 * pairing a code or symbol with a display text, plus a static conversion between the Java value
 * classes for those types. A shared instance is created when the class loads and is reached
 * through getInstance. Its constructor fills every list once, and the getters hand out those live
 * lists. Lookups scan a list in order and return null when nothing matches. getValueAsType
 * branches first on the runtime class of the input and then on the target type code, and the getAs
 * helpers wrap it for single types.
 */
package com.cydalia.access;

import java.util.ArrayList;
import java.util.List;

public class Common {
	
	/**
	 * Created eagerly, so getInstance never returns null; the constructor is public, so other code
	 * can still build separate instances with their own lists.
	 */
	private static Common instance = new Common();
	
	public static Common getInstance() {
		return instance;
	}
	
	/**
	 * getPrio(int) matches only these exact values, so a priority of 100 yields null rather than
	 * the nearest level.
	 */
	public static final int PRIO_HIGH = 255;
	public static final int PRIO_MEDIUM = 127;
	public static final int PRIO_LOW = 0;
	
	/**
	 * Levels climb from 0 to 255 in steps of about 64; getVisibility(int) also matches exact
	 * values only.
	 */
	public static final int VISIBILITY_TRACE = 0;
	public static final int VISIBILITY_DEBUG = 63;
	public static final int VISIBILITY_INFO = 127;
	public static final int VISIBILITY_WARNING = 191;
	public static final int VISIBILITY_ALARM = 255;
	
	/**
	 * These codes are the targetType values of getValueAsType and the keys of Type entries;
	 * TYPE_TRIGGER has no conversion branch and appears only in the list that includes trigger.
	 */
	public static final int TYPE_TRIGGER = 0;
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_DOUBLE = 3;
	public static final int TYPE_STRING = 4;
	public static final int TYPE_ENUMERATION = 5;
	public static final int TYPE_BYTES = 6;
	public static final int TYPE_LONG = 7;
	public static final int TYPE_FLOAT = 8;
	public static final int TYPE_TRISTATE = 9;
	
	/**
	 * Each flag is a single bit, so several combine with | and are tested with &; the same bit
	 * means different things in different groups (0x01 is HIDDEN for node descriptions but STATUS
	 * for inputs), so test a flag against its own group's constants.
	 */
	public static final int FLAG_NONE = 0;
	public static final int FLAGNDESC_HIDDEN = 0x01;
	public static final int FLAGNDESC_AUTONUM = 0x02;
	public static final int FLAGNDESC_CONTAINER = 0x04;
	public static final int FLAGNDESC_STYLE = 0x08;

	public static final int FLAGPROP_HIDDEN = 0x01;							
	public static final int FLAGPROP_ADMIN = 0x02;
	public static final int FLAGPROP_MANDATORY = 0x04;
	public static final int FLAGPROP_READONLY = 0x08;
	public static final int FLAGPROP_PASSWORD = 0x10;

	public static final int FLAGINP_STATUS = 0x01;
	public static final int FLAGINP_QUICKCMD = 0x02;
	public static final int FLAGINP_VISU = 0x04;
	public static final int FLAGINP_HIDDEN = 0x08;
	public static final int FLAGINP_ADMIN = 0x10;

	public static final int FLAGOUTP_STATUS = 0x01;
	public static final int FLAGOUTP_QUICKST = 0x02;
	public static final int FLAGOUTP_VISU = 0x04;
	public static final int FLAGOUTP_HIDDEN = 0x08;
	public static final int FLAGOUTP_ADMIN = 0x10;
 	
	/**
	 * Inner, non-static class, so creating one needs an enclosing Common instance; toString yields
	 * the display text alone.
	 */
	public class Type {
		public int type;
		public String text;
		public Type(int _type, String _text) {
			this.type = _type;
			this.text = _text;
		}
		@Override
		public String toString() {
			return text;
		}
	}	
	
	public class Prio {
		public int prio;
		public String text;
		public Prio(int _prio, String _text) {
			this.prio = _prio;
			this.text = _text;
		}
		@Override
		public String toString() {
			return text;
		}
	}	
	
	public class Visibility {
		public int visibility;
		public String text;
		public Visibility(int _visibility, String _text) {
			this.visibility = _visibility;
			this.text = _text;
		}
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * toString joins text and symbol, e.g. "Voltage [V]".
	 */
	public class Unit {
		public String unit;
		public String text;
		public Unit(String _unit, String _text) {
			this.unit = _unit;
			this.text = _text;
		}
		@Override
		public String toString() {
			return text+" ["+unit+"]";
		}
	}

	private List<Type> types = new ArrayList<Type> ();
	/**
	 * Same Type objects as types, not copies, with the trigger entry placed first.
	 */
	private List<Type> typesT = new ArrayList<Type> ();
	private List<Prio> prios = new ArrayList<Prio> ();
	private List<Visibility> visibilities = new ArrayList<Visibility> ();
	private List<Unit> units = new ArrayList<Unit> ();
	
	/**
	 * List order here is the order the getters return and the order lookups scan.
	 */
	public Common () {
		types.add (new Type(TYPE_BOOLEAN, "boolean"));
		types.add (new Type(TYPE_INT, "int"));
		types.add (new Type(TYPE_DOUBLE, "double"));
		types.add (new Type(TYPE_STRING, "String"));
		types.add (new Type(TYPE_ENUMERATION, "Enumeration"));
		types.add (new Type(TYPE_BYTES, "bytes"));
		types.add (new Type(TYPE_LONG, "long"));
		types.add (new Type(TYPE_FLOAT, "float"));
		types.add (new Type(TYPE_TRISTATE, "tristate"));
		// Trigger goes in before the loop so it leads typesT, and the shared entries follow in the
		// same order as in types.
		typesT.add (new Type(TYPE_TRIGGER, "trigger"));
		for (Type t : types) {
			typesT.add (t);
		}
		prios.add (new Prio(PRIO_LOW, "low"));
		prios.add (new Prio(PRIO_MEDIUM, "medium"));
		prios.add (new Prio(PRIO_HIGH, "high"));
		visibilities.add (new Visibility(VISIBILITY_TRACE, "trace"));
		visibilities.add (new Visibility(VISIBILITY_DEBUG, "debug"));
		visibilities.add (new Visibility(VISIBILITY_INFO, "info"));
		visibilities.add (new Visibility(VISIBILITY_WARNING, "warning"));
		visibilities.add (new Visibility(VISIBILITY_ALARM, "alarm"));
		
		units.add(new Unit("%", "Percent"));
		units.add(new Unit("K", "Temperature"));
		units.add(new Unit("+K", "Temperature (relative)"));
		units.add(new Unit("V", "Voltage"));
		units.add(new Unit("A", "Electrical Current"));
		units.add(new Unit("W", "Power"));
		units.add(new Unit("Wh", "Energy"));
		units.add(new Unit("VAh", "Apparant Energy"));
		units.add(new Unit("VARh", "Reactive Energy"));
		units.add(new Unit("Pa", "Pressure"));
		units.add(new Unit("lx", "Illuminance"));
		units.add(new Unit("m/s", "Velocity"));
		units.add(new Unit("Hz", "Frequency"));
		units.add(new Unit("ms", "Duration (ms)"));
		units.add(new Unit("s", "Duration (s)"));
		units.add(new Unit("ts", "Timestamp"));
		units.add(new Unit("cd", "Luminous Intensity"));
		units.add(new Unit("m/s2", "Acceleration"));
		units.add(new Unit("m3/s", "Volumetric flow rate"));
		units.add(new Unit("ppm", "Parts per million"));
	}
		
	/**
	 * Returns the live list, so changes made by a caller are seen by every user of this instance.
	 */
	public List<Type> getTypes() {
		return types;
	}
	
	public List<Type> getTypesWithTrigger() {
		return typesT;
	}
	
	/**
	 * Searches typesT, so "trigger" is found although getTypes omits it; the match is exact and
	 * case-sensitive, so "Boolean" returns null.
	 */
	public Type getType(String type) {
		for (Type t : typesT)
			if (t.text.equals(type))
				return t;
		return null;
	}
	
	public Type getType(int type) {
		for (Type t : typesT)
			if (t.type == type)
				return t;
		return null;
	}
	
	public List<Prio> getPrios() {
		return prios;
	}
	
	/**
	 * Exact, case-sensitive text match; "High" returns null.
	 */
	public Prio getPrio(String prio) {
		for (Prio p : prios)
			if (p.text.equals(prio))
				return p;
		return null;
	}
	
	public Prio getPrio(int prio) {
		for (Prio p : prios)
			if (p.prio == prio)
				return p;
		return null;
	}
	
	public List<Visibility> getVisibilities() {
		return visibilities;
	}
	
	public Visibility getVisibility(String visibility) {
		for (Visibility v : visibilities)
			if (v.text.equals(visibility))
				return v;
		return null;
	}
	
	public Visibility getVisibility(int visibility) {
		for (Visibility v : visibilities)
			if (v.visibility == visibility)
				return v;
		return null;
	}
	public List<Unit> getUnits() {
		return units;
	}
	
	/**
	 * Matches the display text, such as "Power", whereas getUnit matches the symbol, such as "W".
	 */
	public Unit getUnitByText(String text) {
		for (Unit u : units)
			if (u.text.equals(text))
				return u;
		return null;
	}
	
	/**
	 * Symbols differ by exact string, so "K" gives the absolute temperature and "+K" the relative
	 * one.
	 */
	public Unit getUnit(String unit) {
		for (Unit u : units)
			if (u.unit.equals(unit))
				return u;
		return null;
	}
	
	/**
	 * Converts val to the Java representation of type targetType. Supported inputs are Integer, Long,
	 * Double, Float, String, byte[] and Boolean. Any other class, TYPE_TRIGGER or an unknown targetType
	 * yields null.
	 */
	public static Object getValueAsType(Object val, int targetType) {
		// A null input gives the zero value of the target type, while String and bytes stay null;
		// TYPE_TRIGGER or an unknown code falls out of the switch to the final return null.
		if (val == null) {
			switch (targetType) {
			case TYPE_BOOLEAN:
				return false;
			case TYPE_INT:
				return 0;
			case TYPE_DOUBLE:
				return 0.0;
			case TYPE_STRING:
				return null;
			case TYPE_ENUMERATION:
				return 0;
			case TYPE_BYTES:
				return null;
			case TYPE_LONG:
				return 0L;
			case TYPE_FLOAT:
				return 0.0f;
			case TYPE_TRISTATE:
				return 0;
			}
		} else {

			if (val instanceof Integer) {
				int i = ((Integer) val).intValue();
				try {
					switch (targetType) {
					case TYPE_BOOLEAN:
						// Only positive numbers count as true, so -1 converts to false.
						return i > 0 ? true : false;
					case TYPE_INT:
						return i;
					case TYPE_DOUBLE:
						return (double) i;
					case TYPE_STRING:
						return String.valueOf(i);
					case TYPE_ENUMERATION:
						return i;
					case TYPE_BYTES: {
						// Least significant byte first: 0x12345678 becomes {0x78, 0x56, 0x34,
						// 0x12}.
						byte[] b = new byte[4];
						b[0] = (byte)(i & 0xFF);
						b[1] = (byte)((i >> 8) & 0xFF);
						b[2] = (byte)((i >> 16) & 0xFF);
						b[3] = (byte)((i >> 24) & 0xFF);
						return b;
					}
					case TYPE_LONG:
						return (long)i;
					case TYPE_FLOAT:
						return (float)i;
					case TYPE_TRISTATE:
						return i;
					}
				} catch (NumberFormatException e) {
					return 0;
				}
			} else if (val instanceof Long) {
				long i = ((Long) val).longValue();
				switch (targetType) {
				case TYPE_BOOLEAN:
					return i > 0 ? true : false;
				case TYPE_INT:
					// A narrowing cast keeps the low 32 bits, so 4294967297L becomes 1.
					return (int) i;
				case TYPE_DOUBLE:
					return (double) i;
				case TYPE_STRING:
					return String.valueOf(i);
				case TYPE_ENUMERATION:
					return (int) i;
				case TYPE_BYTES: {
					// Eight bytes, least significant first, same order as the Integer case.
					byte[] b = new byte[8];
					b[0] = (byte)(i & 0xFF);
					b[1] = (byte)((i >> 8) & 0xFF);
					b[2] = (byte)((i >> 16) & 0xFF);
					b[3] = (byte)((i >> 24) & 0xFF);
					b[4] = (byte)((i >> 32) & 0xFF);
					b[5] = (byte)((i >> 40) & 0xFF);
					b[6] = (byte)((i >> 48) & 0xFF);
					b[7] = (byte)((i >> 56) & 0xFF);
					return b;
				}
				case TYPE_LONG:
					return i;
				case TYPE_FLOAT:
					return (float)i;
				case TYPE_TRISTATE:
					return (int) i;
				}
			} else if (val instanceof Double) {
				double i = ((Double) val).doubleValue();
				switch (targetType) {
				case TYPE_BOOLEAN:
					return i > 0 ? true : false;
				case TYPE_INT:
					// The Java cast truncates toward zero (2.9 gives 2, -2.9 gives -2), maps NaN
					// to 0 and clamps out-of-range values to the int limits.
					return (int) i;
				case TYPE_DOUBLE:
					return i;
				case TYPE_STRING:
					return String.valueOf(i);
				case TYPE_ENUMERATION:
					return (int) i;
				case TYPE_BYTES: {
					return new byte[8];
				}
				case TYPE_LONG:
					return (long) i;
				case TYPE_FLOAT:
					return (float)i;
				case TYPE_TRISTATE:
					return (int) i;
				}
			} else if (val instanceof Float) {
				float i = ((Float) val).floatValue();
				switch (targetType) {
				case TYPE_BOOLEAN:
					return i > 0 ? true : false;
				case TYPE_INT:
					return (int) i;
				case TYPE_DOUBLE:
					return (double) i;
				case TYPE_STRING:
					return String.valueOf(i);
				case TYPE_ENUMERATION:
					return (int) i;
				case TYPE_BYTES: {
					return new byte[8];
				}
				case TYPE_LONG:
					return (long) i;
				case TYPE_FLOAT:
					return i;
				case TYPE_TRISTATE:
					return (int) i;
				}
			} else if (val instanceof String) {
				String str = (String) val;
				try {
					switch (targetType) {
					case TYPE_BOOLEAN: {
						// Only "1" or "true" in any letter case give true; "yes", "2" or an empty
						// string give false.
						if (str.equals("1") || str.equalsIgnoreCase("true"))
							return true;
						return false;
					}
					case TYPE_INT:
						return Integer.parseInt(str);
					case TYPE_DOUBLE:
						return Double.parseDouble(str);
					case TYPE_STRING:
						return str;
					case TYPE_ENUMERATION:
						return Integer.parseInt(str);
					case TYPE_BYTES: {
						byte[] bytes = null;
						try {
							// If the call throws, the message is printed and null is returned for
							// the bytes.
							bytes = FoxUtils.fromHexString(str);
						} catch (Exception e) {
							System.out.println("HEX error:"+e.getMessage());
						}
						return bytes;
					}
					case TYPE_LONG:
						return Long.parseLong(str);
					case TYPE_FLOAT:
						return Float.parseFloat(str);
					case TYPE_TRISTATE:
						return Integer.parseInt(str);
					}			
				} catch (NumberFormatException e) {
					// A parse failure, such as "abc" for TYPE_INT, returns the null-input default
					// for the target, here 0.
					return getValueAsType(null, targetType);
				}
			} else if (val instanceof byte[]) {
				byte[] b = (byte[]) val;
				switch (targetType) {
				// For bytes, boolean and tristate look only at the first byte, and every numeric
				// target yields zero whatever the contents.
				case TYPE_BOOLEAN:
					if (b.length > 0 && b[0] != 0)
						return true;
					return false;
				case TYPE_INT:
					return 0;
				case TYPE_DOUBLE:
					return 0.0;
				case TYPE_STRING:
					return FoxUtils.toHexString(b);
				case TYPE_ENUMERATION:
					return 0;
				case TYPE_BYTES:
					return b;
				case TYPE_LONG:
					return 0L;
				case TYPE_FLOAT:
					return 0.0f;
				case TYPE_TRISTATE:
					if (b.length > 0 && b[0] != 0)
						return 1;
					return 0;
				}
			} else if (val instanceof Boolean) {
				boolean b = (Boolean) val;
				switch (targetType) {
				case TYPE_BOOLEAN:
					return b;
				case TYPE_INT:
					return b ? 1 : 0;
				case TYPE_DOUBLE:
					return b ? 1.0 : 0.0;
				case TYPE_STRING:
					// Writes "1" or "0", which the String branch reads back as the same boolean.
					return b ? "1" : "0";
				case TYPE_ENUMERATION:
					return b ? 1 : 0;
				case TYPE_BYTES:
					// One byte, 1 for true and 0 for false, which the byte[] boolean branch reads
					// back unchanged.
					return b ? new byte[] { 1 } : new byte[1];
				case TYPE_LONG:
					return b ? 1L : 0L;
				case TYPE_FLOAT:
					return b ? 1.0f : 0.0f;
				case TYPE_TRISTATE:
					return b ? 1 : 0;
				}
			}
		}
		// Reached for an input class not handled above or for a target code that no switch covers.
		return null;
	}
	
	public static boolean getAsBoolean (Object val) {
		return (Boolean)getValueAsType(val, TYPE_BOOLEAN);
	}
	
	/**
	 * A null result, from an input class the conversion does not handle, becomes 0.
	 */
	public static int getAsInteger (Object val) {
		Integer b = (Integer)getValueAsType(val, TYPE_INT);
		return b != null ? b.intValue() : 0;
	}
	
	public static long getAsLong (Object val) {
		Long b = (Long)getValueAsType(val, TYPE_LONG);
		return b != null ? b.longValue() : 0;
	}
	
	public static double getAsDouble (Object val) {
		Double b = (Double)getValueAsType(val, TYPE_DOUBLE);
		return b != null ? b.doubleValue() : 0.0;
	}
	
	public static float getAsFloat (Object val) {
		Float b = (Float)getValueAsType(val, TYPE_FLOAT);
		return b != null ? b.floatValue() : 0.0f;
	}
	
	/**
	 * May return null, for a null input or an input class the conversion does not handle.
	 */
	public static String getAsString (Object val) {
		return (String)getValueAsType(val, TYPE_STRING);
	}
	
	/**
	 * May return null for a null input, an unhandled class, or a hex string whose conversion
	 * threw.
	 */
	public static byte[] getAsBytes (Object val) {
		return (byte[])getValueAsType(val, TYPE_BYTES);
	}
}
