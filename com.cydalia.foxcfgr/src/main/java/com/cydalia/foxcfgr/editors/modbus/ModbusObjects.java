/*
 * Keeps one flat list that holds four parent group entries (coils, holding registers, discrete
 * inputs, input registers) and the ModbusObject children that point to a group through a parent
 * id. refreshObjects rebuilds that list from JSON text and swaps it in only after the whole text
 * has parsed. Each list change is announced as a "modbusObjects" property change. The lookup by
 * parent id feeds the offset checks: isOffsetAllowed tests a range against the offsets every other
 * child of the same group needs, and getNextFreeOffset scans upward with it for the first free
 * two-slot range.
 */
package com.cydalia.foxcfgr.editors.modbus;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcfgr.models.AbstractModelObject;
import com.cydalia.i18n.Loc;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * This object contains the Modbus parent and child objects. They can be
 * updated and they fire change events if modbusObjects is set.
 */
public class ModbusObjects extends AbstractModelObject {

	/**
	 * Parent ids; the constructor and refreshObjects create the groups in this order, and children
	 * refer to a group by this id.
	 */
	public final static int PARENT_COILS = 0; // discrete outputs
	public final static int PARENT_HOL_REG = 1; // holding register
	public final static int PARENT_INP_DIS = 2; // discrete inputs
	public final static int PARENT_INP_REG = 3; // input register

	private final static String PARENT_COILS_STRING = Loc.get("coils");
	private final static String PARENT_HOL_REG_STRING = Loc.get("holding_registers");
	private final static String PARENT_INP_DIS_STRING = Loc.get("input_descretes");
	private final static String PARENT_INP_REG_STRING = Loc.get("input_registers");

	// keys of the parent groups in the json text
	public final static String PARENT_KEY_COILS = "coils"; // discrete outputs
	public final static String PARENT_KEY_HOL_REG = "hregs"; // holding register
	public final static String PARENT_KEY_INP_DIS = "indiscretes"; // discrete inputs
	public final static String PARENT_KEY_INP_REG = "iregs"; // input register

	/**
	 * Parents are plain AbstractModbusObject instances and children are ModbusObject instances;
	 * lookups tell them apart by type, not by position.
	 */
	private List<AbstractModbusObject> modbusObjects = new LinkedList<AbstractModbusObject>();

	public ModbusObjects() {
		this.addModbusObject(new AbstractModbusObject(PARENT_COILS_STRING, PARENT_COILS));
		this.addModbusObject(new AbstractModbusObject(PARENT_HOL_REG_STRING, PARENT_HOL_REG));
		this.addModbusObject(new AbstractModbusObject(PARENT_INP_DIS_STRING, PARENT_INP_DIS));
		this.addModbusObject(new AbstractModbusObject(PARENT_INP_REG_STRING, PARENT_INP_REG));
	}

	public void addModbusObject(AbstractModbusObject modbusObject) {
		modbusObjects.add(modbusObject);
		firePropertyChange("modbusObjects", modbusObjects, modbusObjects); //$NON-NLS-1$
	}

	public void removeModbusObject(AbstractModbusObject modbusObject) {
		modbusObjects.remove(modbusObject);
		firePropertyChange("modbusObjects", modbusObjects, modbusObjects); //$NON-NLS-1$
	}

	/**
	 * Replaces the list reference itself, so a caller still holding the old list no longer sees
	 * later changes.
	 */
	public void setModbusObjects(List<AbstractModbusObject> modbusObjects) {
		this.modbusObjects = modbusObjects;
		firePropertyChange("modbusObjects", null, modbusObjects);			 //$NON-NLS-1$
	}

	public List<AbstractModbusObject> getModbusObjects() {
		return modbusObjects;
	}

	public void refreshObjects(String jsonText) {
		// Null or empty text leaves the current objects untouched.
		if (jsonText == null || jsonText.equals("")) return;

		JsonFactory f = new JsonFactory();
		try {
			// parsing json
			List<AbstractModbusObject> modbusObjects = new LinkedList<AbstractModbusObject>();
			// Fresh group entries are needed because the new list replaces the old one wholesale.
			modbusObjects.add(new AbstractModbusObject(PARENT_COILS_STRING, PARENT_COILS));
			modbusObjects.add(new AbstractModbusObject(PARENT_HOL_REG_STRING, PARENT_HOL_REG));
			modbusObjects.add(new AbstractModbusObject(PARENT_INP_DIS_STRING, PARENT_INP_DIS));
			modbusObjects.add(new AbstractModbusObject(PARENT_INP_REG_STRING, PARENT_INP_REG));

			JsonParser jp = f.createParser(jsonText);
			jp.nextToken(); // skips the opening START_OBJECT

			// Each pass consumes one group key, and the following nextToken moves onto its array,
			// where getCurrentName still returns that key.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				jp.nextToken();

				// A key other than the four known ones keeps -1, so its entries match no group and
				// never show up as children.
				int parentId = -1;

				if(jp.getCurrentName().equals(PARENT_KEY_COILS)) {
					parentId = PARENT_COILS;
				} else if(jp.getCurrentName().equals(PARENT_KEY_HOL_REG)) {
					parentId = PARENT_HOL_REG;
				} else if(jp.getCurrentName().equals(PARENT_KEY_INP_DIS)) {
					parentId = PARENT_INP_DIS;
				} else if(jp.getCurrentName().equals(PARENT_KEY_INP_REG)) {
					parentId = PARENT_INP_REG;
				}

				// Each step lands on an entry's START_OBJECT, until END_ARRAY closes the group.
				while (jp.nextToken() != JsonToken.END_ARRAY) {

					ModbusObject mo = new ModbusObject("", -1);
					mo.setParentId(parentId);

					// The name is read before advancing to its value, and unknown keys are
					// skipped; e.g. {"i":4,"n":"pump","t":1} gives offset 4, name pump, type 1.
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String currentName = jp.getCurrentName();
						jp.nextToken();

						if(currentName.equals("i")) { //$NON-NLS-1$
							mo.setOffset(jp.getValueAsInt());
						} else if(currentName.equals("n")) { //$NON-NLS-1$
							mo.setName(jp.getValueAsString());
						} else if(currentName.equals("t")) { //$NON-NLS-1$
							mo.setType(jp.getValueAsInt());
						}

					}

					modbusObjects.add(mo);
				}
			}

			// only on success set the objects
			this.setModbusObjects(modbusObjects);

		} catch (JsonParseException e) {
			// On a parse or read failure the new list is dropped and the previous objects stay.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new list with the children of one group; group entries themselves are left out.
	 */
	public List<ModbusObject> getModbusObjectByParentId(int parentId) {
		List<ModbusObject> childrenObjects = new LinkedList<ModbusObject>();
		for (AbstractModbusObject amo : this.getModbusObjects()) {
			if(amo instanceof ModbusObject) {
				if(amo.getParentId() == parentId) {
					ModbusObject mo = (ModbusObject)amo;
					childrenObjects.add(mo);
				}
			}
		}

		return childrenObjects;
	}

	/**
	 * Overload for an existing child, which is skipped so it does not collide with its own current
	 * offsets.
	 */
	public boolean isOffsetAllowed(ModbusObject mo, int offset, int length) {
		return isOffsetAllowed(mo, mo.getParentId(), offset, length);
	}

	/**
	 * Overload for a new child: no object is skipped.
	 */
	public boolean isOffsetAllowed(int parentId, int offset, int length) {
		return isOffsetAllowed(null, parentId, offset, length);
	}

	/**
	 * Rejects when any offset from offset to offset+length-1 is needed by another child of the
	 * same group; e.g. offset 10 with length 2 tests 10 and 11, and a child needing 11 makes the
	 * result false.
	 */
	private boolean isOffsetAllowed(ModbusObject mo, int parentId, int offset, int length) {
		List<ModbusObject> modbusObjectByParentId = getModbusObjectByParentId(parentId);
		boolean isPossible = true;

		for (ModbusObject moByParentId : modbusObjectByParentId) {
			if(mo == null || !mo.equals(moByParentId)) {
				for (int neededOffset : moByParentId.getNeededOffsets()) {
					for (int k = 0; k < length; k++) {
						if(neededOffset == (offset + k)) {
							isPossible = false;
							break;
						}
					}
					// The breaks only leave the inner loops; once false, the result cannot turn
					// true again.
					if(!isPossible)
						break;
				}
			}
		}

		return isPossible;
	}

	/**
	 * Probes each start from 0 to 65535 with a width of two and returns the first fit, or -1; e.g.
	 * if children need offsets 0 to 3, the result is 4.
	 */
	public int getNextFreeOffset(int parentId) {
		for (int i = 0; i < 65536; i++) {
			if(isOffsetAllowed(parentId, i, 2))
				return i;
		}

		return -1;
	}

}
