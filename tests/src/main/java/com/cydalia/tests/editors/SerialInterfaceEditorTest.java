/*
 * Drives the serial port editor against the controller: a device is linked through the editor's
 * "add" action, the editor is reopened to check that its text field shows the device's name, and
 * then "delete" must remove the link, clear the port's incoming connections and blank the field.
 * The linked helper decides what counts as a link.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** Serial interface: a serial device picked, shown, kept after reopening, and taken away again. */
class SerialInterfaceEditorTest {

	@Test
	void serialDeviceIsPickedAndRemoved() {
		Fox.login();
		FoxNode port = Fox.node("fox.serial.port");
		FoxNode dev = Fox.node("fox.serial.device");
		Object ed = Ed.open(port);
		Ed.pickObject(ed, "add", "Select", dev);
		Fox.expect("serdata link to the device", () -> linked(port, dev));
		// The reopened editor replaces ed, and t is read from it, so the later checks see the
		// reopened editor's field.
		ed = Ed.reopen(ed, port);
		Text t = Ed.get(ed, "serialDevicesTextField");
		Fox.expect("device shown", () -> dev.getName().equals(Fox.ui(() -> t.getText())));
		Fox.shot("serial-port");
		Ed.call(ed, "delete");
		Fox.expect("links removed", () -> !linked(port, dev) && Fox.ui(() -> port.getInConns().isEmpty()));
		assertEquals("", Fox.ui(() -> t.getText()));
		Ed.close(ed);
	}

	/**
	 * True when any outgoing connection of the port leaves from key "serdata" and targets the
	 * device's id; a connection from another key or to another node does not count.
	 */
	private static boolean linked(FoxNode port, FoxNode dev) {
		return Fox.ui(() -> {
			for (FoxConnection c : port.getOutConns()) {
				if ("serdata".equals(c.getSourceOutKey()) && dev.getId().equals(c.getTargetId())) {
					return true;
				}
			}
			return false;
		});
	}
}
