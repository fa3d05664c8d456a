package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.controllers.Controller;
import com.cydalia.foxcfgr.editors.controllers.Controllers;
import com.cydalia.tests.Fox;

/** The controllers editor lists the controller nodes and the stand-in's scan result; rename and delete reach the controller; a deleted scanned core keeps its row and is added again from it. */
class ControllersEditorTest {

	@Test
	void scanRenameDelete() {
		Fox.login();
		FoxNode list = Fox.node("fox.controllers");
		Fox.ui(() -> Fox.fox().sendAddNode("fox.controller", list.getId(), "Spare core", ""));
		Fox.expect("no spare core", () -> spare(list) != null);
		// every listed controller has a core id (the editor matches scanned ones by it)
		Fox.ui(() -> Fox.fox().sendUpdateProperty("coreid", "FC-1000-0099", spare(list).getId()));
		Fox.expect("no core id", () -> "FC-1000-0099".equals(spare(list).getProperty("coreid")));
		Object ed = Ed.open(list);
		Controllers cs = Ed.get(ed, "controllers");
		// the node rows; the scan's answer (the stand-in's second core, by its core id) marks the second core's row scanned
		Fox.expect("second core not scanned", () -> cs.getControllers().stream().anyMatch(c -> c.getFoxNode() != null
				&& "FC-1000-0002".equals(c.getCoreId()) && "127.0.0.1".equals(c.getHost()) && c.getStatus() == 1));
		Fox.shot("controllers-editor");
		TableViewer v = Ed.get(ed, "viewer");
		Controller row = Fox.ui(() -> cs.getControllers().stream().filter(c -> c.getFoxNode() == spare(list)).findFirst().orElse(null));
		assertTrue(row != null, "spare core not listed");
		Fox.ui(() -> v.setSelection(new StructuredSelection(row)));
		Ed.rename(ed, "Spare core 2");
		Fox.expect("not renamed", () -> "Spare core 2".equals(row.getFoxNode().getName()));
		Ed.click(ed, "Delete");
		Fox.expect("not deleted", () -> spare(list) == null && !cs.getControllers().contains(row));
		// the second core's node deleted: the scan found it, so its row stays with its core id, name and host
		Controller second = Fox.ui(() -> cs.getControllers().stream().filter(c -> "FC-1000-0002".equals(c.getCoreId())).findFirst().orElse(null));
		Fox.ui(() -> v.setSelection(new StructuredSelection(second)));
		Ed.click(ed, "Delete");
		Fox.expect("second core not deleted", () -> second.getFoxNode() == null && Fox.node("fox.controller") == null);
		assertEquals("FC-1000-0002 Second core 127.0.0.1", Fox.ui(() -> second.getCoreId() + " " + second.getName() + " " + second.getHost()));
		// scanned again, then its node added back by ticking the row (the multicore tests use it)
		Ed.click(ed, "Scan");
		Fox.ui(() -> v.editElement(second, 6));
		Fox.expect("second core not added again", () -> second.getFoxNode() != null && "1".equals(second.getMappedId()));
		assertEquals(1L, (long) Fox.ui(() -> cs.getControllers().stream().filter(c -> "FC-1000-0002".equals(c.getCoreId())).count()));
		Fox.shot("controllers-readded");
		Ed.save(ed);
		Ed.close(ed);
	}

	private static FoxNode spare(FoxNode list) {
		return Fox.ui(() -> list.getFoxNodes().stream().filter(n -> n.getName().startsWith("Spare core")).findFirst().orElse(null));
	}
}
