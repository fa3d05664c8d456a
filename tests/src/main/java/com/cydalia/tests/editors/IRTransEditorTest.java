/*
 * Tests the IR gateway editor three ways. First, a device is added by dialog and a code is learned
 * through Scan, saved into the node's "conf" and counted again after reopening. Second, the dirty
 * mark is checked while the address is typed away and back. Third, "conf" is replaced behind the
 * open editor, and the original conf is restored in finally, written as an empty string when none
 * was stored.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.IRTransEditorPart;
import com.cydalia.tests.Fox;

/** A device added by its dialog gets a code learned by the gateway; saved, both are in the node's conf. */
class IRTransEditorTest {

	@Test
	void addDeviceAndLearnCode() {
		IRTransEditorPart e = AvEditors.open("fox.irtrans", IRTransEditorPart.class);
		// Row count of the first table before the add; the open editor and the reopened one must
		// each show exactly one more.
		int before = AvEditors.rows(e, 0);
		AvEditors.clickAsync(e, "Add device");
		AvEditors.fillAndOk(Fox.dialog(null, 5000), "Beamer");
		assertEquals(before + 1, AvEditors.rows(e, 0));
		AvEditors.click(e, "Scan");
		// Waits up to 10000 ms, twice the device dialog's wait, before naming the learned code
		// "Power".
		AvEditors.fillAndOk(Fox.dialog(null, 10000), "Power");
		AvEditors.save(e);
		AvEditors.expectProp("fox.irtrans", "conf", "\"Power\"");
		AvEditors.close(e);
		IRTransEditorPart again = AvEditors.open("fox.irtrans", IRTransEditorPart.class);
		Fox.shot("irtrans-learned");
		assertEquals(before + 1, AvEditors.rows(again, 0));
		AvEditors.close(again);
	}

	/** The address typed back to its stored value clears the dirty mark only while no device is changed. */
	@Test
	void addressTypedBackKeepsUnsavedDevices() {
		IRTransEditorPart e = AvEditors.open("fox.irtrans", IRTransEditorPart.class);
		Text ip = Ed.get(e, "ipAddressText");
		String stored = Fox.ui(() -> ip.getText());
		Fox.ui(() -> ip.setText(stored + "9"));
		Fox.ui(() -> ip.setText(stored));
		// One extra character and then the stored text must leave the part clean; after a device
		// is added, the same round trip must keep it dirty.
		assertFalse(Fox.ui(() -> e.getMPart().isDirty()), "clean again without changes");
		AvEditors.clickAsync(e, "Add device");
		AvEditors.fillAndOk(Fox.dialog(null, 5000), "Radio");
		Fox.ui(() -> ip.setText(stored + "9"));
		Fox.ui(() -> ip.setText(stored));
		assertTrue(Fox.ui(() -> e.getMPart().isDirty()), "the unsaved device is no longer marked");
		AvEditors.close(e);
	}

	/** A conf set by another client replaces the devices and codes shown. */
	@Test
	void confOfAnotherClientIsShown() {
		IRTransEditorPart e = AvEditors.open("fox.irtrans", IRTransEditorPart.class);
		FoxNode n = Fox.node("fox.irtrans");
		String old = Ed.prop(n, "conf");
		try {
			Ed.setProp(n, "conf", "{\"devices\":[{\"id\":0,\"name\":\"TV\",\"codes\":[{\"id\":0,\"name\":\"Power\",\"code\":\"A1\"}]}]}");
			Fox.ui(() -> {
				// Selecting the first device and firing Selection by hand makes the second table
				// list that device's codes, one here.
				AvEditors.table(e, 0).select(0);
				AvEditors.table(e, 0).notifyListeners(SWT.Selection, new Event());
			});
			assertEquals(1, AvEditors.rows(e, 1));
			Ed.setProp(n, "conf", "{\"devices\":[{\"id\":0,\"name\":\"Radio\",\"codes\":[]}]}");
			// No selection event is sent this time; the pause gives the editor time to take in the
			// new conf before its tables are read.
			Fox.sleep(300);
			assertEquals("Radio", Fox.ui(() -> AvEditors.table(e, 0).getItem(0).getText()));
			assertEquals(0, AvEditors.rows(e, 1), "the old device's codes are still shown");
		} finally {
			Ed.setProp(n, "conf", old == null ? "" : old);
			AvEditors.close(e);
		}
	}
}
