package com.cydalia.tests.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.liveevents.FilteredNodesList;
import com.cydalia.foxcfgr.liveevents.FoxEvent;
import com.cydalia.foxcfgr.parts.LiveEventsPart;
import com.cydalia.tests.Fox;

/** Live events: the controller's events newest first, a node filter filled by drop, the filter toggle, clear. */
class LiveEventsTest {

	@BeforeEach
	void login() {
		Fox.login();
	}

	@Test
	void eventsFilterByDropToggleAndClear() {
		FoxNode alexa = Fox.node("fox.alexa");
		FoxNode other = Views.add(Fox.node("fox.folder"), "fox.light", "Live events lamp");
		LiveEventsPart part = Views.show("com.cydalia.foxcfgr.part.1", LiveEventsPart.class);
		TableViewer events = (TableViewer) Views.field(part, "tableViewer");
		TableViewer filter = (TableViewer) Views.field(part, "filterTableViewer");
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { alexa.getId() }, "start", "true"));
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { other.getId() }, "sw", "1"));
		Fox.expect("events of both nodes listed", () -> nodeRow(events, alexa) >= 0 && nodeRow(events, other) >= 0);
		Fox.expect("newest first", () -> Fox.ui(() -> ((FoxEvent) events.getElementAt(0)).getTimestamp()
				>= ((FoxEvent) events.getElementAt(events.getTable().getItemCount() - 1)).getTimestamp()));

		// a node dragged from the tree onto the filter table (the text the tree's drag source gives)
		drop(filter, alexa.getId());
		FilteredNodesList nodes = (FilteredNodesList) Views.field(part, "filteredNodes");
		assertEquals(1, Fox.ui(() -> nodes.getFilteredNodes().size()));
		Fox.expect("only alexa's events shown", () -> nodeRow(events, alexa) >= 0 && nodeRow(events, other) < 0);
		assertTrue(Fox.ui(() -> Views.toolItem("com.cydalia.foxcfgr.handledtoolitem.liveeventsfilter").getSelection()));
		Views.shot("liveevents-filter");

		Views.tool("com.cydalia.foxcfgr.handledtoolitem.liveeventsfilter"); // toggle off
		Fox.expect("all events shown again", () -> nodeRow(events, other) >= 0);
		Views.tool("com.cydalia.foxcfgr.handledtoolitem.liveeventsfilter"); // on
		Fox.expect("filtered again", () -> nodeRow(events, other) < 0);

		StartablesTest.click(Views.field(part, "deleteAllButton"));
		Fox.expect("filter list emptied", () -> Fox.ui(() -> nodes.getFilteredNodes() == null || nodes.getFilteredNodes().isEmpty()));

		Views.tool("com.cydalia.foxcfgr.directtoolitem.liveevents.clear");
		Fox.expect("events cleared", () -> Fox.ui(() -> events.getTable().getItemCount() == 0));
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { alexa.getId() }, "start", "false"));
		Fox.expect("a new event after clear", () -> nodeRow(events, alexa) >= 0);
	}

	private static int nodeRow(TableViewer tv, FoxNode n) {
		return Fox.ui(() -> {
			for (int i = 0; i < tv.getTable().getItemCount(); i++) {
				Object o = tv.getTable().getItem(i).getData();
				if (o instanceof FoxEvent && ((FoxEvent) o).getNode() == n) {
					return i;
				}
			}
			return -1;
		});
	}

	/** Runs the table's drop target listeners as a text drop on it does. */
	private static void drop(TableViewer tv, String text) {
		Fox.ui(() -> {
			DropTarget dst = (DropTarget) tv.getTable().getData(DND.DROP_TARGET_KEY);
			DropTargetEvent e = DragDropTest.event(DropTargetEvent.class, dst);
			e.detail = DND.DROP_MOVE;
			e.operations = DND.DROP_MOVE | DND.DROP_COPY;
			e.currentDataType = TextTransfer.getInstance().getSupportedTypes()[0];
			e.data = text;
			for (DropTargetListener l : dst.getDropListeners()) {
				l.dragEnter(e);
				l.dragOver(e);
				l.drop(e);
			}
		});
	}
}
