/*
 * Logs out, logs in again through the login screen, and checks what the first screen shows. This
 * covers the licence dialog, the standard perspective, the timezone and a ticking server time in
 * the trim, then selects a node in each tree and checks that every top-level item has an icon. The
 * test leaves the session logged in, and loginAgain logs in only if it finds it logged out.
 */
package com.cydalia.tests.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.cydalia.tests.Fox;

/** After login: the licence notice, the standard perspective, the server time ticking in the trim, both trees with icons. */
class StandardPerspectiveTest {

	@AfterEach
	void loginAgain() {
		Use.relogin();
	}

	@Test
	void loginShowsLicenceNoticeServerTimeAndBothTrees() {
		// Logging out first makes the next login go through the login screen, so the licence
		// notice can appear.
		Use.logout();
		Use.typeLogin("127.0.0.1", "admin", "1234", Fox.port());
		assertNotNull(Fox.dialog("developer licence", 20000), "no licence notice");
		Fox.shot("licence-notice");
		Use.confirm("developer licence", 1000);
		Fox.expect("not logged in", () -> Fox.fox().getLoginData() != null && Fox.fox().getFoxConf().getConfig() != null);
		Fox.expect("no conns loaded", () -> Use.trim("com.cydalia.foxcfgr.loginstatus").startsWith("Logged in to"));
		assertEquals("com.cydalia.foxcfgr.perspective.standard", Use.perspective());
		assertTrue(Use.trim("com.cydalia.foxcfgr.timezone").contains("Europe/Berlin"), Use.trim("com.cydalia.foxcfgr.timezone"));
		String t1 = Use.trim("com.cydalia.foxcfgr.servertime");
		assertTrue(t1 != null && t1.matches(".*\\d\\d:\\d\\d:\\d\\d.*"), "server time: " + t1);
		// t1 is captured once; expect polls until the trim text differs, which shows the clock
		// advances.
		Fox.expect("server time does not tick", () -> !t1.equals(Use.trim("com.cydalia.foxcfgr.servertime")));

		// The first pass (false) checks the object tree and the second (true) checks the system
		// tree, each shown by selecting a node of its own.
		for (boolean system : new boolean[] { false, true }) {
			Fox.select(Fox.node(system ? "fox.system" : "fox.controller"));
			TreeViewer v = Fox.tree(system);
			Fox.ui(() -> v.expandToLevel(2));
			TreeItem[] items = Fox.ui(() -> v.getTree().getItems());
			assertTrue(items.length > 0, (system ? "system" : "object") + " tree is empty");
			// Only the root items returned by getItems are checked, even though the tree is
			// expanded to level 2.
			assertTrue(Fox.ui(() -> Arrays.stream(items).allMatch(i -> i.getImage() != null)), "node without icon");
			Fox.shot(system ? "system-tree" : "object-tree");
		}
	}
}
