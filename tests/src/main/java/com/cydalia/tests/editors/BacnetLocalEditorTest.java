package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/**
 * BACnet local: the object structure with its references; a dropped object becomes a reference that is
 * moved up and down, renamed (the referenced object) and deleted; each change seen again after reopening.
 */
class BacnetLocalEditorTest {

	@Test
	void referencesAreAddedMovedRenamedAndDeleted() {
		Fox.login();
		FoxNode n = Fox.node("fox.bacnet.local");
		FoxNode socket = Fox.node("fox.socket");
		String socketName = Fox.ui(() -> socket.getName());
		Object first = Ed.open(n);
		// the references show the names of their objects; the reference container shows the room's objects
		Fox.expect("structure shown", () -> Ed.labels(first, "objectTreeViewer").contains("Living room;Ceiling light;") && Ed.labels(first, "objectTreeViewer").contains("Camera;Motion;"));
		Fox.shot("bacnet-local");

		Ed.drop(Ed.<TreeViewer>get(first, "objectTreeViewer").getTree(), socket.getId());
		Fox.expect("reference added", () -> ref(n, socket) != null && index(n, socket) == 3);
		FoxNode ref = Fox.ui(() -> ref(n, socket));
		select(first, ref);
		// the open editor's tree takes the move without an error in the log
		List<IStatus> logged = new CopyOnWriteArrayList<>();
		ILogListener log = (status, plugin) -> logged.add(status);
		Platform.addLogListener(log);
		Ed.call(first, "up");
		Fox.expect("moved up", () -> index(n, socket) == 2);
		Platform.removeLogListener(log);
		assertTrue(logged.isEmpty(), logged.toString());
		Object ed = Ed.reopen(first, n);
		Fox.expect("order after reopening", () -> Ed.labels(ed, "objectTreeViewer").endsWith("Camera;" + socketName + ";Motion;"));
		select(ed, ref);
		Ed.call(ed, "down");
		Fox.expect("moved down", () -> index(n, socket) == 3);

		// renaming a reference renames the object it refers to
		Ed.rename(ed, "BACnet socket");
		Fox.expect("object renamed", () -> "BACnet socket".equals(socket.getName()));
		Object ed2 = Ed.reopen(ed, n);
		Fox.expect("new name after reopening", () -> Ed.labels(ed2, "objectTreeViewer").endsWith("Motion;BACnet socket;"));

		// only references are deleted: an object shown inside the reference container stays
		FoxNode light = Fox.node("fox.light");
		select(ed2, light);
		Ed.call(ed2, "deleteSelectedNodes");
		select(ed2, ref);
		Ed.call(ed2, "deleteSelectedNodes");
		Fox.expect("reference deleted", () -> ref(n, socket) == null);
		Object again = Ed.reopen(ed2, n);
		Fox.expect("after reopening", () -> Ed.labels(again, "objectTreeViewer").endsWith("Camera;Motion;"));
		assertTrue(Fox.ui(() -> Fox.fox().getFoxNodeById(socket.getId()) != null && Fox.fox().getFoxNodeById(light.getId()) != null));
		assertEquals(3, Fox.ui(() -> n.getFoxNodes().size()));
		Ed.close(again);
		Fox.ui(() -> Fox.fox().sendRenameNode(socket.getId(), socketName, socket.getDesc()));
		Fox.expect("name restored", () -> socketName.equals(socket.getName()));
	}

	private static FoxNode ref(FoxNode n, FoxNode target) {
		for (FoxNode c : n.getFoxNodes()) {
			if (target.getId().equals(c.getPropertyValues().get("refid"))) {
				return c;
			}
		}
		return null;
	}

	private static int index(FoxNode n, FoxNode target) {
		List<FoxNode> l = n.getFoxNodes();
		return l.indexOf(ref(n, target));
	}

	private static void select(Object ed, FoxNode node) {
		TreeViewer v = Ed.get(ed, "objectTreeViewer");
		Fox.ui(() -> v.setSelection(new StructuredSelection(node), true));
	}
}
