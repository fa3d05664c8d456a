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
		Object ed = Ed12.open(n);
		Ed12.shot("dmx-open");
		Text ip = Ed12.get(ed, "gatewayIPText");
		Fox.ui(() -> ip.setText("127.0.0.12"));
		Ed12.save(ed);
		Fox.expect("address kept", () -> "127.0.0.12".equals(Ed12.prop(n, "ipaddress")));
		ed = Ed12.reopen(ed, n);
		Text again = Ed12.get(ed, "gatewayIPText");
		assertEquals("127.0.0.12", Fox.ui(() -> again.getText()));
		Ed12.close(ed);
	}
}
