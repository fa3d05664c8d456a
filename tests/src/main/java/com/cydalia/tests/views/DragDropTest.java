/*
 * Tests drag and drop in the node tree without a native drag session. dragAndDrop fetches the
 * DragSource and DropTarget that SWT stores on the tree under the DND keys. It calls their
 * listeners directly in the order a real drag reaches them, with events built by reflection in
 * event. Each test adds its own rooms and lamps under fox.folder and drops with a move or copy
 * operation onto, before or after a target row. It then polls until the model, the visible rows
 * and the controller's saved JSON agree. event is package-visible and LiveEventsTest reuses it for
 * its filter-table drop.
 */
package com.cydalia.tests.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** Dragging tree nodes onto another node moves them there, or copies them with the copy operation. */
class DragDropTest {

	@BeforeEach
	void login() {
		Fox.login();
	}

	@Test
	void dropOnANodeMovesOrCopies() {
		FoxNode folder = Fox.node("fox.folder");
		FoxNode from = Views.add(folder, "fox.room", "Drag source room");
		FoxNode lamp = Views.add(from, "fox.light", "Dragged lamp");
		FoxNode to = Views.add(folder, "fox.room", "Drop target room");

		// A move onto the middle of the target room makes the lamp its child and takes it out of
		// the source room.
		dragAndDrop(lamp, to, DND.DROP_MOVE, ViewerDropAdapter.LOCATION_ON);
		Fox.expect("moved in the tree", () -> Views.child(to, "Dragged lamp") == lamp && Views.child(from, "Dragged lamp") == null);
		// The lamp is the first saved child, because the target room had no children before.
		Fox.expect("moved at the controller", () -> Views.saved(to.getId()).path("foxNodes").path(0).path("id").asText().equals(lamp.getId()));

		// Copying back into the source room leaves the lamp in the target room and adds a new node
		// of the same name to the source.
		dragAndDrop(lamp, from, DND.DROP_COPY, ViewerDropAdapter.LOCATION_ON);
		Fox.expect("copied in the tree", () -> Views.child(from, "Dragged lamp") != null);
		FoxNode copy = Views.child(from, "Dragged lamp");
		// A copy must get an id of its own.
		assertNotEquals(lamp.getId(), copy.getId());
		assertEquals(lamp, Views.child(to, "Dragged lamp"));
		TreeViewer tree = Views.select(copy);
		Fox.expect("the copy's label", () -> "Dragged lamp".equals(tree.getTree().getSelection()[0].getText()));
		Fox.shot("drag-copy");
		// Both the copy and the original must now be stored at the controller.
		Fox.expect("copied at the controller", () -> Views.saved(copy.getId()) != null && Views.saved(lamp.getId()) != null);
	}

	/** A drop on the upper edge of a node inserts before it: no blank row in the expanded parent, the rows in order. */
	@Test
	void dropBeforeANodeInsertsItThere() {
		FoxNode folder = Fox.node("fox.folder");
		FoxNode room = Views.add(folder, "fox.room", "Ordered room");
		FoxNode first = Views.add(room, "fox.light", "First lamp");
		FoxNode second = Views.add(room, "fox.light", "Second lamp");
		FoxNode lamp = Views.add(folder, "fox.light", "Inserted lamp");
		TreeViewer tree = Views.select(second);

		dragAndDrop(lamp, second, DND.DROP_MOVE, ViewerDropAdapter.LOCATION_BEFORE);
		// Index 1 of the saved children: first lamp at 0, the inserted lamp at 1, second lamp at
		// 2.
		Fox.expect("inserted at the controller", () -> Views.saved(room.getId()).path("foxNodes").path(1).path("id").asText().equals(lamp.getId()));
		Fox.expect("inserted in the tree", () -> room.getFoxNodes().equals(List.of(first, lamp, second)));
		Fox.shot("drop-before");
		Fox.expect("shown there", () -> {
			List<String> rows = new ArrayList<>();
			for (TreeItem i : ((TreeItem) tree.testFindItem(room)).getItems()) {
				// A row with no data is recorded as "(blank)", so a placeholder row left by the
				// insert makes the comparison fail.
				rows.add(i.getData() == null ? "(blank)" : i.getText());
			}
			return rows.equals(List.of("First lamp", "Inserted lamp", "Second lamp"));
		});
	}

	/**
	 * Among siblings a drop after a node lands after it, a downward drop before a node lands before it, and a Ctrl-drag copy
	 * lands where it is dropped; the controller keeps the order the tree shows.
	 */
	@Test
	void dropsAmongSiblingsLandWhereDropped() {
		FoxNode room = Views.add(Fox.node("fox.folder"), "fox.room", "Sibling room");
		FoxNode a = Views.add(room, "fox.light", "Lamp A");
		FoxNode b = Views.add(room, "fox.light", "Lamp B");
		FoxNode c = Views.add(room, "fox.light", "Lamp C");

		// Trace from A B C: C dropped after A gives A C B.
		dragAndDrop(c, a, DND.DROP_MOVE, ViewerDropAdapter.LOCATION_AFTER);
		expectOrder(room, "after a node", "Lamp A", "Lamp C", "Lamp B");
		// From A C B, A moved down before B gives C A B, so the drop does not land one place too
		// low.
		dragAndDrop(a, b, DND.DROP_MOVE, ViewerDropAdapter.LOCATION_BEFORE);
		expectOrder(room, "downward before a node", "Lamp C", "Lamp A", "Lamp B");
		// From C A B, a copy of B before C gives B C A B; the original B stays last.
		dragAndDrop(b, c, DND.DROP_COPY, ViewerDropAdapter.LOCATION_BEFORE);
		expectOrder(room, "copied before a node", "Lamp B", "Lamp C", "Lamp A", "Lamp B");
		Fox.shot("drop-among-siblings");
	}

	/** The names of the parent's children in the model, in the rows shown and at the controller are the given ones. */
	private static void expectOrder(FoxNode parent, String what, String... names) {
		TreeViewer tree = Views.select(parent);
		Fox.expect(what, () -> {
			List<String> model = new ArrayList<>();
			for (FoxNode n : parent.getFoxNodes()) {
				model.add(n.getName());
			}
			List<String> rows = new ArrayList<>();
			for (TreeItem i : ((TreeItem) tree.testFindItem(parent)).getItems()) {
				rows.add(i.getText());
			}
			List<String> saved = new ArrayList<>();
			for (com.fasterxml.jackson.databind.JsonNode n : Views.saved(parent.getId()).path("foxNodes")) {
				saved.add(n.path("name").asText());
			}
			// The model list must equal the expected names, and the visible rows and the saved
			// names must each equal the model list, in order.
			return model.equals(List.of(names)) && rows.equals(model) && saved.equals(model);
		});
	}

	/** Runs the tree's own drag source and drop target listeners as a drag of the node onto, before or after the target does. */
	private static void dragAndDrop(FoxNode node, FoxNode target, int operation, int location) {
		// Selecting the node makes it what the drag source drags. expandToLevel with level 0 only
		// expands the target's ancestors, so the target's row exists.
		TreeViewer tree = Views.select(node);
		Fox.ui(() -> tree.expandToLevel(target, 0));
		Fox.ui(() -> {
			DragSource src = (DragSource) tree.getTree().getData(DND.DRAG_SOURCE_KEY);
			DropTarget dst = (DropTarget) tree.getTree().getData(DND.DROP_TARGET_KEY);
			assertNotNull(src);
			assertNotNull(dst);
			DragSourceEvent de = event(DragSourceEvent.class, src);
			// doit and the text data type are set as a starting drag sets them, and dragSetData
			// fills de.data from the current selection.
			de.doit = true;
			de.dataType = TextTransfer.getInstance().getSupportedTypes()[0];
			for (DragSourceListener l : src.getDragListeners()) {
				l.dragStart(de);
				l.dragSetData(de);
			}
			// The dragged data is kept here before the selection moves to the target, and is
			// handed to the drop event below.
			Object data = de.data;
			tree.setSelection(new StructuredSelection(target), true);
			TreeItem item = tree.getTree().getSelection()[0];
			Rectangle b = item.getBounds();
			// The drop point in display coordinates is the row's horizontal middle. Vertically it
			// is 1 pixel below the top for before, 2 above the bottom for after, and the middle
			// for on. For a row at y 40 with height 20 that is 41, 58 or 50.
			Point p = tree.getTree().toDisplay(b.x + b.width / 2, location == ViewerDropAdapter.LOCATION_BEFORE ? b.y + 1
					: location == ViewerDropAdapter.LOCATION_AFTER ? b.y + b.height - 2 : b.y + b.height / 2);
			DropTargetEvent e = event(DropTargetEvent.class, dst);
			e.item = item;
			e.x = p.x;
			e.y = p.y;
			// detail and operations both carry the one operation, so the drop can only be that
			// move or copy.
			e.detail = operation;
			e.operations = operation;
			e.currentDataType = de.dataType;
			e.data = data;
			// Each listener gets enter, over and drop in turn on the same event object.
			for (DropTargetListener l : dst.getDropListeners()) {
				l.dragEnter(e);
				l.dragOver(e);
				l.drop(e);
			}
			for (DragSourceListener l : src.getDragListeners()) {
				// Set again before each call, so every listener finishes with the test's operation
				// even if a listener before it changed the field.
				de.detail = operation;
				l.dragFinished(de);
			}
		});
	}

	/** The SWT event the drag and drop classes wrap (its class is not public). */
	private static java.lang.reflect.Constructor<?> wrap(Class<?> type, org.eclipse.swt.widgets.Widget w) {
		// Finds the public constructor of the given event class that takes SWT's non-public
		// DNDEvent; a lookup failure becomes an IllegalStateException.
		try {
			Class<?> c = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DND.class.getClassLoader());
			return type.getConstructor(c);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Makes the non-public DNDEvent through its declared no-argument constructor, opened with
	 * setAccessible. It then wraps that event in the requested public event class through the
	 * constructor found by wrap. Reflection failures become an IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	static <T> T event(Class<T> type, org.eclipse.swt.widgets.Widget w) {
		try {
			Class<?> c = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DND.class.getClassLoader());
			java.lang.reflect.Constructor<?> dc = c.getDeclaredConstructor();
			dc.setAccessible(true);
			Event e = (Event) dc.newInstance();
			// Widget and display are set because the typed event's constructor copies them from
			// the wrapped event.
			e.widget = w;
			e.display = w.getDisplay();
			return (T) wrap(type, w).newInstance(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
