package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.VpnServerEditorPart;
import com.cydalia.foxcfgr.editors.vpnserver.ClientInfo;
import com.cydalia.tests.Fox;

/** The VPN accounts show the controller's live data; deactivating one turns the account off on the controller; an added account is listed on reopening. */
class VpnServerEditorTest {

	@Test
	void liveDataAndDeactivate() {
		VpnServerEditorPart e = AvEditors.open("fox.service.vpn", VpnServerEditorPart.class);
		Fox.shot("vpn-accounts");
		List<ClientInfo> rows = Ed.get(e, "clientList");
		ClientInfo ci = Fox.first(rows, c -> "vpnuser".equals(c.getKeyName()));
		assertEquals(2048, ci.getBytesReceived());
		assertEquals("127.0.0.1", ci.getIpReal());
		TableViewer v = Ed.get(e, "tableViewer");
		Fox.ui(() -> v.setSelection(new StructuredSelection(ci)));
		Ed.call(e, "disableAccount");
		FoxNode user = Fox.node("fox.vpn.user");
		Fox.expect("account off", () -> "0".equals(Ed.prop(user, "enabled")));
		Ed.setProp(user, "enabled", "1");
		// an account added here gets its key name from the controller; the editor opens again with it
		AvEditors.clickAsync(e, "Add VPN client");
		AvEditors.fillAndOk(Fox.dialog(null, 5000), "New account");
		Fox.expect("account not added", () -> Fox.first(rows, c -> "New account".equals(c.getName())) != null);
		AvEditors.close(e);
		VpnServerEditorPart again = AvEditors.open("fox.service.vpn", VpnServerEditorPart.class);
		Fox.shot("vpn-added");
		List<ClientInfo> rows2 = Ed.get(again, "clientList");
		assertNotNull(Fox.ui(() -> Fox.first(rows2, c -> "new_account".equals(c.getKeyName()) && "New account".equals(c.getName()))), "added account not listed");
		AvEditors.close(again);
	}
}
