/*
 * Types an address into the DMX gateway editor's IP field and saves. The node's ipaddress property
 * must then hold it, and after reopening the new editor's field must show it again.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** DMX gateway: its IP address saved and shown again. */
class DMXGatewayEditorTest {

	@Test
	void ipAddressIsSavedAndShownAgain() {
		Fox.login();
		FoxNode n = Fox.node("fox.dmx.artnetgw");
		Object ed = Ed.open(n);
		Fox.shot("dmx-open");
		Text ip = Ed.get(ed, "gatewayIPText");
		Fox.ui(() -> ip.setText("127.0.0.12"));
		Ed.save(ed);
		Fox.expect("address kept", () -> "127.0.0.12".equals(Ed.prop(n, "ipaddress")));
		ed = Ed.reopen(ed, n);
		// The field is read from the reopened editor, so a value left only in the old widget
		// fails.
		Text again = Ed.get(ed, "gatewayIPText");
		assertEquals("127.0.0.12", Fox.ui(() -> again.getText()));
		Ed.close(ed);
	}
}
