/*
 * Holds a type and instance pair that can serve as a hash key, since equals and hashCode both use
 * the two fields.
 */
package com.cydalia.foxcfgr.editors.bacnetremote;

/**
 * A BACnet object identifier (type and instance), compared by value.
 */
public class ObjectIdentifier {
	private final int type;
	private final int instance;

	public ObjectIdentifier(int type, int instance) {
		this.type = type;
		this.instance = instance;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ObjectIdentifier))
			return false;
		ObjectIdentifier other = (ObjectIdentifier) obj;
		return type == other.type && instance == other.instance;
	}

	@Override
	public int hashCode() {
		// Type 2, instance 5 hashes to 31*2+5 = 67. Different pairs can share a hash, and equals
		// tells them apart.
		return 31 * type + instance;
	}
}
