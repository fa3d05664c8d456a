/*
 * Adds a type code and a start offset to a named Modbus object. Type codes index typeStrings, so
 * valid codes run from 0 to 5 and anything else throws in getTypeString.
 */
package com.cydalia.foxcfgr.editors.modbus;

public class ModbusObject extends AbstractModbusObject {

	public ModbusObject(String name, int parentId) {
		super(name, parentId);
	}
	
	private static final String[] typeStrings = new String[]{"int16", "int32", "float32", "boolean", "int64", "float64"};
	private int type;
	private int offset;
	
	public void setType(int type) {
		Integer oldType = this.type;
		this.type = type;
		firePropertyChange("type", oldType, type);
	}
	
	public int getType() {
		// Parents 0 and 2 always report boolean (3), whatever type was set.
		if(isAlwaysBoolean(getParentId()))
			return 3;
		return type;
	}
	
	public void setOffset(int offset) {
		Integer oldOffset = this.offset;
		this.offset = offset;
		firePropertyChange("offset", oldOffset, offset);
	}
	
	public int getOffset() {
		return offset;
	}
	
	public String getTypeString() {
		return typeStrings[getType()];
	}
	
	public static String getTypeString(int type) {
		return typeStrings[type];
	}
	
	public static boolean isAlwaysBoolean(int parentId){
		if(parentId == 0 || parentId == 2)
			return true;
		return false;
	}
	
	public static String[] getTypeStrings() {
		return typeStrings;
	}
	
	public static int getIndexOfString(String typeString) {
		int index = 0;
		for (String ts : typeStrings) {
			if(ts.equals(typeString))
				return index;
			index++; 
		}		
		// An unknown string yields 0, the same as int16.
		return 0;
	}
	
	public int getOffsetLength() {
		// Reads the stored type field: int16 and boolean take 1 offset, int32 and float32 take 2,
		// and int64 and float64 take 4.
		if(type == 0 || type == 3) return 1;
		else if(type == 1 || type == 2) return 2;
		else return 4;
	}
	
	public int[] getNeededOffsets() {
		int[] neededOffsets = new int[getOffsetLength()];
		// Offset 10 with int32 gives {10, 11}.
		for (int i = 0; i < getOffsetLength(); i++) {
			neededOffsets[i] = offset + i; 
		}
		return neededOffsets;
	}
}
