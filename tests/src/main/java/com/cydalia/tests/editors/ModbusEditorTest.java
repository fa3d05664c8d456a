package com.cydalia.tests.editors;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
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
		select(ed, o -> !(o instanceof ModbusObject));
		dialog(ed, "add", "Pump");
		Ed.save(ed);
		Fox.expect("object saved", () -> String.valueOf(Ed.prop(n, "config")).contains("\"Pump\""));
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

	private static void select(Object ed, java.util.function.Predicate<Object> p) {
		ModbusObjects mos = Ed.get(ed, "modbusObjects");
		TreeViewer v = Ed.get(ed, "viewer");
		Fox.ui(() -> {
			for (AbstractModbusObject o : mos.getModbusObjects()) {
				if (p.test(o)) {
					v.setSelection(new StructuredSelection(o));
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
