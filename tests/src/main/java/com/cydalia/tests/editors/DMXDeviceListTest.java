package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.TableViewer;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** DMX gateway: the device connected value→value to the gateway is listed when the editor opens. */
class DMXDeviceListTest {

	@Test
	void connectedDeviceIsListed() {
		Fox.login();
		FoxNode n = Fox.node("fox.dmx.artnetgw");
		Object ed = Ed.open(n);
		TableViewer v = Ed.get(ed, "tableViewer");
		Fox.expect("device listed", () -> Fox.ui(() -> v.getTable().getItemCount()) >= 1);
		Fox.shot("dmx-devices");
		assertTrue(Fox.ui(() -> v.getTable().getItem(0).getText(0) + v.getTable().getItem(0).getText(1)).contains("DMX Device"));
		Ed.close(ed);
	}
}
