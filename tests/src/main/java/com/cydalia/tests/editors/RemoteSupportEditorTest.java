/*
 * Sets a VPN client config on the remote support node from the test and waits until the controller
 * holds it and the editor's first Text shows the localized installed text. It then deletes the
 * config, expects it to be gone and expects the select certificate text.
 */
package com.cydalia.tests.editors;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.i18n.Loc;
import com.cydalia.foxcfgr.editors.RemoteSupportPart;
import com.cydalia.tests.Fox;

/** A certificate stored in the node's config shows as installed; removing it clears the config on the controller. */
class RemoteSupportEditorTest {

	@Test
	void removeCertificate() {
		RemoteSupportPart e = AvEditors.open("fox.remotesupport", RemoteSupportPart.class);
		Fox.ui(() -> Fox.fox().sendUpdateProperty("config", "client\nremote 127.0.0.1 1194\n", Fox.node("fox.remotesupport").getId()));
		AvEditors.expectProp("fox.remotesupport", "config", "remote 127.0.0.1");
		Fox.expect("shown installed", () -> Loc.get("vpn_installed").equals(Fox.ui(() -> Fox.controls(AvEditors.widget(e), Text.class).get(0).getText())));
		Fox.shot("remotesupport-installed");
		Ed.call(e, "delete");
		// Gone means the property is either null or empty; both are accepted.
		Fox.expect("config removed", () -> AvEditors.prop("fox.remotesupport", "config") == null
				|| AvEditors.prop("fox.remotesupport", "config").isEmpty());
		Fox.expect("shown not installed", () -> Loc.get("vpn_select_certificate").equals(Fox.ui(() -> Fox.controls(AvEditors.widget(e), Text.class).get(0).getText())));
		AvEditors.close(e);
	}
}
