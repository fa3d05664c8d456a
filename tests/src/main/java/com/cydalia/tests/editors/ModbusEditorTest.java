/*
 * Two tests on the Modbus TCP master editor. The first adds an object named "Pump" under a
 * top-level entry, renames it to "Valve", then deletes it. It saves and reopens after each step
 * and checks the node's "config" text. The second writes a config holding one object at offset 150
 * under "hregs", opens its edit dialog and checks that offset and type survive OK, restoring the
 * old config in finally.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.modbus.AbstractModbusObject;
import com.cydalia.foxcfgr.editors.modbus.ModbusObject;
import com.cydalia.foxcfgr.editors.modbus.ModbusObjects;
import com.cydalia.tests.Fox;

/** Modbus master: an object added in its group through ModbusObjectDlg, renamed by editing, deleted; each saved. */
class ModbusEditorTest {

	@Test
	void objectIsAddedEditedAndDeleted() {
		Fox.login();
		FoxNode n = Fox.node("fox.modbus.tcp.master");
		Object ed = Ed.open(n);
		// The first top-level entry that is not a ModbusObject is selected, so the add dialog
		// works on that entry.
		select(ed, o -> !(o instanceof ModbusObject));
		dialog(ed, "add", "Pump");
		Ed.save(ed);
		Fox.expect("object saved", () -> String.valueOf(Ed.prop(n, "config")).contains("\"Pump\""));
		// Reopening yields a new editor instance that replaces ed; the old one is not used again.
		ed = Ed.reopen(ed, n);
		select(ed, o -> o instanceof ModbusObject && "Pump".equals(((ModbusObject) o).getName()));
		dialog(ed, "edit", "Valve");
		Fox.shot("modbus");
		Ed.save(ed);
		Fox.expect("object renamed", () -> String.valueOf(Ed.prop(n, "config")).contains("\"Valve\""));
		ed = Ed.reopen(ed, n);
		select(ed, o -> o instanceof ModbusObject && "Valve".equals(((ModbusObject) o).getName()));
		Ed.call(ed, "delete");
		Ed.save(ed);
		Fox.expect("object deleted", () -> !String.valueOf(Ed.prop(n, "config")).contains("\"Valve\""));
		Ed.close(ed);
	}

	/** An int64 object at offset 150 opens in the edit form with its offset; OK keeps its type and offset. */
	@Test
	void int64ObjectAboveOffset100IsEdited() {
		Fox.login();
		FoxNode n = Fox.node("fox.modbus.tcp.master");
		String old = Ed.prop(n, "config");
		Ed.setProp(n, "config", "{\"hregs\":[{\"i\":150,\"n\":\"Meter\",\"t\":4}]}");
		Object ed = Ed.open(n);
		try {
			select(ed, o -> o instanceof ModbusObject && "Meter".equals(((ModbusObject) o).getName()));
			Fox.async(() -> Ed.invoke(ed, "edit"));
			Shell dlg = Fox.dialog(null, 5000);
			assertNotNull(dlg, "no object dialog");
			// The dialog's first Spinner must show 150, the offset stored under "i".
			assertEquals(150, (int) Fox.ui(() -> Fox.controls(dlg, Spinner.class).get(0).getSelection()), "offset shown");
			Fox.press(dlg, "OK");
			ModbusObjects mos = Ed.get(ed, "modbusObjects");
			assertEquals("int64 150", Fox.ui(() -> {
				// The object is read back from the holding register entries, where the stored
				// "hregs" object is expected, and its type and offset are joined, for example
				// "int64 150".
				ModbusObject mo = mos.getModbusObjectByParentId(ModbusObjects.PARENT_HOL_REG).get(0);
				return mo.getTypeString() + " " + mo.getOffset();
			}));
		} finally {
			Ed.close(ed);
			Ed.setProp(n, "config", old);
		}
	}

	private static void select(Object ed, java.util.function.Predicate<Object> p) {
		ModbusObjects mos = Ed.get(ed, "modbusObjects");
		TreeViewer v = Ed.get(ed, "viewer");
		Fox.ui(() -> {
			// Top-level entries are tried first; only when none matches are the children under
			// each top-level entry's parent id searched.
			for (AbstractModbusObject o : mos.getModbusObjects()) {
				if (p.test(o)) {
					v.setSelection(new StructuredSelection(o));
					// Returning null leaves the lambda once a selection is made, so the
					// AssertionError below is thrown only when nothing matched.
					return null;
				}
			}
			for (AbstractModbusObject g : mos.getModbusObjects()) {
				for (ModbusObject o : mos.getModbusObjectByParentId(g.getParentId())) {
					if (p.test(o)) {
						v.setSelection(new StructuredSelection(o));
						return null;
					}
				}
			}
			throw new AssertionError("nothing to select");
		});
	}

	private static void dialog(Object ed, String method, String name) {
		Fox.async(() -> Ed.invoke(ed, method));
		Shell dlg = Fox.dialog(null, 5000);
		if (dlg == null) {
			throw new AssertionError("no object dialog");
		}
		Fox.ui(() -> Fox.controls(dlg, Text.class).get(0).setText(name));
		Fox.press(dlg, "OK");
	}
}
