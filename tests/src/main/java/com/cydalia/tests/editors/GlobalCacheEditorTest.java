package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.GlobalCacheEditorPart;
import com.cydalia.foxcfgr.editors.globalcache.GlobalCacheDevices;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.tests.Fox;

/**
 * A device added in its dialog and saved is in the node's config and listed again on reopening; a deleted IR code
 * or device leaves its port's list.
 */
class GlobalCacheEditorTest {

	@Test
	void addDevice() {
		GlobalCacheEditorPart e = AvEditors.open("fox.globalcache.gc100", GlobalCacheEditorPart.class);
		int before = AvEditors.rows(e, 0);
		Fox.async(() -> Ed.invoke(e, "addDevice"));
		Fox.shot("globalcache-add");
		AvEditors.fillAndOk(Fox.dialog(null, 5000), "Beamer");
		assertEquals(before + 1, AvEditors.rows(e, 0));
		// a port and two IR codes on it; the first code deleted
		Fox.async(() -> Ed.invoke(e, "editPorts"));
		Shell ports = Fox.dialog("Edit ports", 5000);
		assertNotNull(ports, "no ports dialog");
		Fox.async(() -> {
			ImageButton add = Fox.first(Fox.controls(ports, ImageButton.class), b -> b.getToolTipText() != null && b.getToolTipText().startsWith("Add"));
			add.notifyListeners(SWT.MouseDown, new Event());
		});
		AvEditors.fillAndOk(Fox.dialog("Add port", 5000));
		Fox.press(ports, "OK");
		code(e, "Power");
		code(e, "Input");
		TableViewer codes = Ed.get(e, "deviceFunctionsTreeViewer");
		Fox.ui(() -> codes.setSelection(new StructuredSelection(codes.getElementAt(0))));
		Ed.call(e, "removeDeviceFunction");
		AvEditors.save(e);
		AvEditors.expectProp("fox.globalcache.gc100", "config", "Beamer");
		AvEditors.expectProp("fox.globalcache.gc100", "config", "\"port\":\"1:1\",\"cmds\":\"1\"}");
		AvEditors.close(e);
		GlobalCacheEditorPart again = AvEditors.open("fox.globalcache.gc100", GlobalCacheEditorPart.class);
		assertEquals(before + 1, AvEditors.rows(again, 0));
		// the device deleted with its code
		GlobalCacheDevices devices = Ed.get(again, "globalCacheDevices");
		TableViewer list = Ed.get(again, "deviceTreeViewer");
		Fox.ui(() -> list.setSelection(new StructuredSelection(Fox.first(devices.getGlobalCacheDevices(), d -> "Beamer".equals(d.getName())))));
		Ed.call(again, "removeDevice");
		AvEditors.save(again);
		AvEditors.expectProp("fox.globalcache.gc100", "config", "\"port\":\"1:1\",\"cmds\":\"\"}");
		AvEditors.close(again);
	}

	/**
	 * The address typed back to its stored value, or set to it by the controller's update, clears the dirty mark only
	 * while no device is changed.
	 */
	@Test
	void addressTypedBackKeepsUnsavedDevices() {
		GlobalCacheEditorPart e = AvEditors.open("fox.globalcache.gc100", GlobalCacheEditorPart.class);
		FoxNode n = Fox.node("fox.globalcache.gc100");
		Text ip = Ed.get(e, "ipAddressText");
		String stored = Fox.ui(() -> ip.getText());
		Fox.ui(() -> ip.setText(stored + "9"));
		Fox.ui(() -> ip.setText(stored));
		assertFalse(Fox.ui(() -> e.getMPart().isDirty()), "clean again without changes");
		Fox.async(() -> Ed.invoke(e, "addDevice"));
		AvEditors.fillAndOk(Fox.dialog(null, 5000), "Radio");
		Fox.ui(() -> ip.setText(stored + "9"));
		Fox.ui(() -> ip.setText(stored));
		assertTrue(Fox.ui(() -> e.getMPart().isDirty()), "the unsaved device is no longer marked");
		try {
			Ed.setProp(n, "ipaddress", stored + "9");
			assertTrue(Fox.ui(() -> e.getMPart().isDirty()), "the address update unmarked the unsaved device");
		} finally {
			Ed.setProp(n, "ipaddress", stored);
			AvEditors.close(e);
		}
	}

	/** A config set by another client replaces the devices shown, and the codes of the device selected before leave. */
	@Test
	void configOfAnotherClientIsShown() {
		GlobalCacheEditorPart e = AvEditors.open("fox.globalcache.gc100", GlobalCacheEditorPart.class);
		FoxNode n = Fox.node("fox.globalcache.gc100");
		String old = Ed.prop(n, "config");
		try {
			Ed.setProp(n, "config", "{\"devices\":[{\"id\":0,\"name\":\"TV\",\"codes\":[{\"id\":0,\"name\":\"Power\",\"code\":\"A1\"}]}],\"ports\":[]}");
			TableViewer list = Ed.get(e, "deviceTreeViewer");
			Fox.ui(() -> list.setSelection(new StructuredSelection(list.getElementAt(0))));
			assertEquals(1, AvEditors.rows(e, 1));
			Ed.setProp(n, "config", "{\"devices\":[{\"id\":0,\"name\":\"Radio\",\"codes\":[]}],\"ports\":[]}");
			Fox.sleep(300);
			assertEquals("Radio", Fox.ui(() -> AvEditors.table(e, 0).getItem(0).getText()));
			assertEquals(0, AvEditors.rows(e, 1), "the old device's codes are still shown");
		} finally {
			Ed.setProp(n, "config", old == null ? "" : old);
			AvEditors.close(e);
		}
	}

	/** Adds an IR code to the selected device in its dialog (on the first port). */
	private static void code(GlobalCacheEditorPart e, String name) {
		Fox.async(() -> Ed.invoke(e, "addDeviceFunction", (Object) null));
		AvEditors.fillAndOk(Fox.dialog("Add IR code", 5000), name, "0000 0048");
	}
}
