package com.cydalia.foxcfgr.editors.beckhoff;

/**
 * A member of an ADS structure: name, type, byte offset and size in bits.
 */
public class AdsSymDef {
	private String name;
	private String type;
	private int offset;
	private int bitSize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getBitSize() {
		return bitSize;
	}

	public void setBitSize(int bitSize) {
		this.bitSize = bitSize;
	}
}
