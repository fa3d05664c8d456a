package com.cydalia.tests.multicore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.Diagnostics;
import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;
import com.cydalia.tests.access.Use;

/**
 * An extra controller core (the stand-in's second core, local id 1) is connected from the tree's context menu,
 * by "Connect all controllers" or by its Multicore menu item (which also disconnects it); its nodes then show in
 * the tree and the core in the Cores view.
 */
class MulticoreTest {

	@BeforeEach
	void freshLogin() {
		Use.logout();
		Use.relogin();
	}

	@AfterEach
	void loginAgain() {
		Use.relogin();
	}

	@Test
	void connectFromTheTreesContextMenu() {
		FoxNode controller = Fox.node("fox.controller");
		Fox.ui(() -> Fox.tree(false).expandToLevel(2));
		TreeViewer v = Fox.select(controller);
		Fox.ui(() -> {
			Menu menu = v.getTree().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem connect = Fox.first(java.util.List.of(menu.getItems()), i -> i.getText().contains("Connect to multi-core system"));
			assertNotNull(connect, "no connect entry");
			connect.notifyListeners(SWT.Selection, new Event());
			menu.notifyListeners(SWT.Hide, new Event());
		});
		expectSecondCore();
	}

	@Test
	void connectAllControllers() {
		Use.menu("com.cydalia.foxcfgr.handledmenuitem.connectallcontrollers");
		expectSecondCore();
	}

	/** Ticked, the item connects the second core; unticked, it disconnects it (core 0 keeps its session); ticked again, it connects anew. */
	@Test
	void connectFromTheMulticoreMenu() {
		clickSecondCoreItem();
		expectSecondCore();
		clickSecondCoreItem();
		Fox.expect("second core still connected", () -> !Fox.fox().isMulticoreLoggedIn(1) && Fox.fox().getFoxNodeById("2@1") == null
				&& Fox.fox().getFoxNodeById("4@1") == null && Fox.fox().getFoxNodeById("1@1") == null);
		Fox.shot("tree-second-core-disconnected");
		assertTrue(Fox.loggedIn(), "core 0 logged out");
		clickSecondCoreItem();
		expectSecondCore();
	}

	/** The second core is logged in as the user who logged in to core 0, not as a built-in account. */
	@Test
	void secondCoreLogsInAsTheUserOfCore0() {
		Use.logout();
		Use.typeLogin("127.0.0.1", "installer", "installer", Fox.port());
		Use.confirm("licen", 20000);
		Fox.expect("not logged in as installer", Fox::loggedIn);
		clickSecondCoreItem();
		expectSecondCore();
		int seen = Fox.events("getDiagnostics").size();
		Fox.command("com.cydalia.foxcfgr.command.diagnostics", null);
		Shell dlg = Fox.dialog("Refresh", 10000);
		assertNotNull(dlg, "no diagnostics");
		Diagnostics diag = (Diagnostics) Fox.events("getDiagnostics").get(seen);
		Fox.press(dlg, "Close");
		String sid = Fox.ui(() -> Fox.fox().getLoginData(1).getSessionId());
		assertEquals("installer", diag.getActiveCfgrSessions().stream().filter(s -> sid.equals(s.getSessionId())).findFirst().get().getUser(),
				"user of the second core's session");
		Use.logout();
	}

	/** A connection made between two nodes of the second core links them, not a core-0 node with the same id. */
	@Test
	void connectionOnTheSecondCore() {
		Use.menu("com.cydalia.foxcfgr.handledmenuitem.connectallcontrollers");
		expectSecondCore();
		FoxNode socket = Fox.fox().getFoxNodeById("3@1");
		Fox.ui(() -> Fox.fox().sendAddConnection("2@1", "sw", "3@1", "sw"));
		Fox.expect("connection not at the second core's socket", () -> Fox.ui(() -> socket.getInConns().size() == 1
				&& Fox.fox().getFoxNodeById("2@1").getOutConns().size() == 1));
	}

	/** However many logins there were, the Multicore menu has one "Connect with" item per controller. */
	@Test
	void oneConnectItemPerController() {
		Use.logout();
		Use.relogin();
		int controllers = Fox.ui(() -> Fox.fox().getFoxNodesWithDescId("fox.controller").size());
		assertEquals(controllers, (long) Fox.ui(() -> {
			Menu m = multicoreMenu();
			m.notifyListeners(SWT.Show, new Event());
			long n = java.util.Arrays.stream(m.getItems()).filter(i -> i.getText().startsWith("Connect with")).count();
			m.notifyListeners(SWT.Hide, new Event());
			return n;
		}));
	}

	/** The Cores view lists the connected cores and follows the second core's connect and disconnect. */
	@Test
	void coresView() {
		Use.menu("com.cydalia.foxcfgr.handledmenuitem.showview.multicore");
		Fox.expect("no Cores view", () -> Fox.partObject(com.cydalia.foxcfgr.parts.MultiCorePart.class) != null);
		Table table = Fox.ui(() -> Fox.controls((Composite) Fox.partOf(Fox.partObject(com.cydalia.foxcfgr.parts.MultiCorePart.class)).getWidget(),
				Table.class).get(0));
		Fox.expect("core 0 not listed", () -> table.getItemCount() == 1 && "0".equals(table.getItem(0).getText(0)));
		clickSecondCoreItem();
		Fox.expect("second core not listed", () -> table.getItemCount() == 2 && "1".equals(table.getItem(1).getText(0))
				&& "Running".equals(table.getItem(1).getText(2)));
		Fox.shot("cores-view");
		clickSecondCoreItem();
		Fox.expect("second core still listed", () -> table.getItemCount() == 1);
	}

	/** A lost server with a second core connected ends at the login screen at once, with one message. */
	@Test
	void lostServerWithASecondCore() throws Exception {
		Use.logout();
		try (Use.Line line = new Use.Line(Fox.port())) {
			Use.login(line.port());
			clickSecondCoreItem();
			Fox.expect("second core not logged in", () -> Fox.fox().getFoxNodeById("2@1") != null);
			long cut = System.currentTimeMillis();
			line.close();
			assertNotNull(Fox.dialog("Server disconnected", 10000), "no server-disconnected message");
			assertTrue(System.currentTimeMillis() - cut < 10000, "the window hung");
			Fox.sleep(2000);
			assertEquals(1L, (long) Fox.ui(() -> java.util.Arrays.stream(Fox.display().getShells())
					.filter(d -> d.isVisible() && "Connection".equals(d.getText())).count()), "server-disconnected messages");
			Use.confirm("Server disconnected", 1000);
		}
		assertEquals("com.cydalia.foxcfgr.perspective.login", Use.perspective());
	}

	private static Menu multicoreMenu() {
		Menu bar = ((org.eclipse.swt.widgets.Shell) Fox.application().getChildren().get(0).getWidget()).getMenuBar();
		return Fox.first(java.util.List.of(bar.getItems()), i -> i.getText().replace("&", "").equals("Multicore")).getMenu();
	}

	private static void clickSecondCoreItem() {
		Fox.ui(() -> {
			Menu m = multicoreMenu();
			m.notifyListeners(SWT.Show, new Event());
			MenuItem item = Fox.first(java.util.List.of(m.getItems()), i -> i.getText().contains("Connect with 'Second core'"));
			assertNotNull(item, "no menu item for the second core");
			// a click ticks or unticks the check item, then runs its handler
			item.setSelection(!item.getSelection());
			item.notifyListeners(SWT.Selection, new Event());
			m.notifyListeners(SWT.Hide, new Event());
		});
	}

	private static void expectSecondCore() {
		Fox.expect("second core not logged in", () -> Fox.fox().isMulticoreLoggedIn(1));
		Fox.expect("no node of the second core in the tree", () -> {
			FoxNode light = Fox.fox().getFoxNodeById("2@1");
			return light != null && "Light (core 2)".equals(light.getName());
		});
		// its folder shows at the top of the object tree (only nodes with a system tag go under the controller)
		Fox.shot("tree-two-cores");
		TreeViewer v = Fox.tree(false);
		assertTrue(Fox.ui(() -> java.util.Arrays.stream(v.getTree().getItems()).anyMatch(i -> i.getData() == Fox.fox().getFoxNodeById("4@1"))),
				"second core's folder not shown");
	}
}
