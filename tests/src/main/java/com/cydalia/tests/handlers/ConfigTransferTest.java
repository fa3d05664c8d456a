/*
 * Checks configuration export and import, part-configuration export and import, and ICS import by
 * calling the service's sendExportCmd and sendImportCmd with the parameters the menu handlers pass
 * after their file dialog. Each test logs in, writes or builds a zip, changes or selects something
 * in the tree, imports the bytes back and then polls with Fox.expect until the node tree shows the
 * result. Tests that add nodes delete them again. Tests that reactivate a configuration wait in
 * Run.reloaded, so the next test starts on a loaded tree.
 */
package com.cydalia.tests.handlers;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/**
 * File > Export configuration / Import configuration, Export / Import part configuration and Import ICS. The handlers open a native file dialog;
 * the test calls the service methods they call with the chosen file, with the same parameters.
 */
class ConfigTransferTest {

	@Test
	void exportedConfigurationImportsBackWhenActivated() throws Exception {
		Fox.login();
		FoxNode cal = Fox.node("fox.calendar");
		assertNotNull(cal);
		// The name is captured before the rename, so the activated import can be checked by its
		// return.
		String name = Fox.ui(() -> cal.getName());
		File zip = File.createTempFile("conf", ".zip");
		// createTempFile leaves an empty file. Deleting it means a length above zero can only come
		// from the export, because File.length reports 0 for a missing file.
		zip.delete();
		Fox.ui(() -> Fox.fox().sendExportCmd("conf", new HashMap<>(), zip));
		assertTrue(Fox.waitFor(() -> zip.length() > 0, 10000), "no export written");
		try (ZipFile z = new ZipFile(zip)) {
			// Only the first zip entry is read and decoded as UTF-8; the test relies on it holding
			// the configuration text that names the calendar.
			assertTrue(new String(z.getInputStream(z.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8).contains(name));
		}
		// The rename happens after the export, so getting the old name back proves the import took
		// effect.
		Fox.ui(() -> Fox.fox().sendRenameNode(cal.getId(), "changed after export", ""));
		// Run.nameOf yields null instead of throwing while the tree is replaced, so the poll keeps
		// trying during a reload.
		Fox.expect("renamed", () -> "changed after export".equals(Run.nameOf("fox.calendar")));

		Map<String, String> params = new HashMap<>();
		// The final name check relies on activate=yes making the imported configuration the
		// running one.
		params.put("activate", "yes");
		params.put("name", zip.getName());
		byte[] data = Files.readAllBytes(zip.toPath());
		Fox.ui(() -> Fox.fox().sendImportCmd("conf", params, data));
		Fox.expect("the imported configuration is active again", () -> name.equals(Run.nameOf("fox.calendar")));
		// Waits until login state reads again, plus 500 ms, so the following test does not start
		// during the reload caused by the activation.
		Run.reloaded();
		zip.delete();
	}

	/** An export whose file cannot be written says so (here its folder does not exist). */
	@Test
	void exportThatCannotBeWrittenSaysSo() throws Exception {
		Fox.login();
		// The "gone" subfolder is never created inside the fresh temp directory, so the zip cannot
		// be written there.
		File zip = new File(Files.createTempDirectory("conf").toFile(), "gone/conf-not-written.zip");
		Fox.ui(() -> Fox.fox().sendExportCmd("conf", new HashMap<>(), zip));
		Shell message = Fox.dialog("conf-not-written.zip", 10000);
		assertNotNull(message, "no message that the export was not written");
		Fox.press(message, "OK");
	}

	@Test
	void icsEventsJoinTheSelectedCalendar() {
		Fox.login();
		FoxNode cal = Fox.node("fox.calendar");
		Fox.select(cal);
		Fox.expect("calendar selected", () -> Fox.fox().getSelectedFoxNode() == cal);
		assertTrue(Fox.canRun("com.cydalia.foxcfgr.command.importics"), "import ICS not offered for a calendar");
		// A minimal calendar with one all-day event, with CRLF line ends. Its date and summary
		// must reappear in the calendar's data property as "20301224:Test eve".
		String ics = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART;VALUE=DATE:20301224\r\nSUMMARY:Test eve\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		Map<String, String> params = new HashMap<>();
		params.put("calnodeid", cal.getId());
		Fox.ui(() -> Fox.fox().sendImportCmd("ics", params, ics.getBytes(StandardCharsets.UTF_8)));
		Fox.expect("calendar entry arrives in the program", () -> {
			// The node is looked up again on each poll, and its data property is read as text.
			Object d = Fox.node("fox.calendar").getProperty("data");
			return d != null && d.toString().contains("20301224:Test eve");
		});
	}

	@Test
	void selectedNodesExportedImportUnderTheChosenNode() throws Exception {
		Fox.login();
		FoxNode scene = Fox.node("fox.scene");
		FoxNode cal = Fox.node("fox.calendar");
		FoxNode parent = Fox.ui(() -> Fox.node("fox.httpserver").getParent());
		TreeViewer v = Fox.select(scene);
		// Two nodes are selected at once, so the export carries more than one object.
		Fox.ui(() -> v.setSelection(new StructuredSelection(new Object[] { scene, cal }), true));
		assertTrue(Fox.canRun("com.cydalia.foxcfgr.command.exportpartconfig"), "export part configuration not offered");
		// as the handler: the ids of the tree's selection joined with ';' under "objs"
		String objs = Fox.ui(() -> {
			StringBuilder sb = new StringBuilder();
			for (Iterator<?> i = Fox.fox().getSelection().iterator(); i.hasNext();) {
				// The separator is added only when something is already in the buffer. Two ids
				// therefore give "a;b", with no leading or trailing ';'.
				sb.append(sb.length() > 0 ? ";" : "").append(((FoxNode) i.next()).getId());
			}
			return sb.toString();
		});
		File zip = File.createTempFile("part", ".zip");
		zip.delete();
		Map<String, String> ex = new HashMap<>();
		ex.put("objs", objs);
		Fox.ui(() -> Fox.fox().sendExportCmd("partconf", ex, zip));
		assertTrue(Fox.waitFor(() -> zip.length() > 0, 10000), "no export written");

		Fox.select(parent);
		Fox.expect("parent selected", () -> Fox.fox().getSelectedFoxNode() == parent);
		assertTrue(Fox.canRun("com.cydalia.foxcfgr.command.importpartconfig"), "import part configuration not offered");
		Map<String, String> im = new HashMap<>();
		im.put("name", zip.getName());
		// The parent id is read from the current selection, as the handler does, not taken from
		// the parent variable.
		im.put("parent", Fox.fox().getSelectedFoxNode().getId());
		byte[] data = Files.readAllBytes(zip.toPath());
		Fox.ui(() -> Fox.fox().sendImportCmd("partconf", im, data));
		List<FoxNode> added = new ArrayList<>();
		// The list is cleared on each poll so retries don't accumulate. Exactly two matches are
		// expected, so the chosen parent must not already have a scene or calendar directly below
		// it.
		Fox.expect("imported nodes under the chosen node", () -> Fox.ui(() -> {
			added.clear();
			for (FoxNode n : Fox.node("fox.httpserver").getParent().getFoxNodes()) {
				if (n.getDescId().equals("fox.scene") || n.getDescId().equals("fox.calendar")) {
					added.add(n);
				}
			}
			return added.size() == 2;
		}));
		Fox.select(added.get(0));
		Fox.expect("shown in the tree", () -> Fox.ui(() -> Fox.tree(false).testFindItem(added.get(0)) != null));
		Fox.ui(() -> Fox.fox().sendDeleteNodes(new String[] { added.get(0).getId(), added.get(1).getId() }));
		// Only the scene type is checked for absence; both imported ids were sent for deletion
		// together.
		Fox.expect("imported nodes deleted again", () -> Fox.ui(() -> Fox.node("fox.httpserver").getParent().getFoxNodes().stream()
				.noneMatch(n -> n.getDescId().equals("fox.scene"))));
		zip.delete();
	}

	/** A part configuration holding an object of a type this controller does not know: the object shows in the tree. */
	@Test
	void importedObjectOfAnUnknownTypeShowsInTheTree() throws Exception {
		Fox.login();
		FoxNode parent = Fox.ui(() -> Fox.node("fox.httpserver").getParent());
		// A hand-written part configuration: one childless node with a descId the program does not
		// define, and no connections.
		String part = "{\"nodes\":[{\"id\":\"1\",\"name\":\"Foreign device\",\"descId\":\"other.vendor.device\",\"foxNodes\":[]}],\"conns\":[]}";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// try-with-resources closes the ZipOutputStream, which finishes the archive before
		// toByteArray is read.
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("partconfig.json"));
			z.write(part.getBytes(StandardCharsets.UTF_8));
		}
		Map<String, String> im = new HashMap<>();
		im.put("name", "foreign.zip");
		im.put("parent", parent.getId());
		Fox.ui(() -> Fox.fox().sendImportCmd("partconf", im, zip.toByteArray()));
		// A one-element array lets the polling lambda hand the found node back to the test.
		FoxNode[] added = new FoxNode[1];
		Fox.expect("imported node under the chosen node", () -> Fox.ui(() -> (added[0] = Fox.first(parent.getFoxNodes(),
				n -> "other.vendor.device".equals(n.getDescId()))) != null));
		// The finally block deletes the imported node even when a tree or tooltip assertion fails,
		// so later tests see the original parent.
		try {
			TreeViewer v = Fox.select(parent);
			// The parent is expanded, so a tree item for the child can exist to be found.
			Fox.ui(() -> v.setExpandedState(parent, true));
			Fox.expect("shown in the tree", () -> Fox.ui(() -> v.testFindItem(added[0]) != null));
			assertTrue(Fox.ui(() -> ((CellLabelProvider) v.getLabelProvider()).getToolTipText(added[0])).contains("Foreign device"), "tool tip");
		} finally {
			Fox.ui(() -> Fox.fox().sendDeleteNodes(new String[] { added[0].getId() }));
			Fox.expect("imported node deleted again", () -> Fox.ui(() -> !parent.getFoxNodes().contains(added[0])));
		}
	}
}
