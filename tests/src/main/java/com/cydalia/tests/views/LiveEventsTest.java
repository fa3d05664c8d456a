/*
 * UI tests of the live events part, each logging in first. Events are caused by sending commands
 * to nodes with Fox.fox().sendCmd. The part's table is then polled through its private tableViewer
 * field, and rows are located by the FoxEvent in their data with nodeRow and keyRow. Toolbar items
 * are pressed through Views.tool; the pause and incoming tests switch their item back in finally
 * blocks so later tests start unchanged. The filter table is filled by calling its drop listeners
 * with a node id as text, using DragDropTest.event.
 */
package com.cydalia.tests.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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

/** Live events: the controller's events newest first, a node filter filled by drop, the filter toggle, clear; the toolbar's pause, incoming, write to file and hidden events. */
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
		// Commands to two nodes give events from both, so the filter has something to hide.
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { alexa.getId() }, "start", "true"));
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { other.getId() }, "sw", "1"));
		Fox.expect("events of both nodes listed", () -> nodeRow(events, alexa) >= 0 && nodeRow(events, other) >= 0);
		// The first row's timestamp must be no earlier than the last row's.
		Fox.expect("newest first", () -> Fox.ui(() -> ((FoxEvent) events.getElementAt(0)).getTimestamp()
				>= ((FoxEvent) events.getElementAt(events.getTable().getItemCount() - 1)).getTimestamp()));

		// a node dragged from the tree onto the filter table (the text the tree's drag source gives)
		drop(filter, alexa.getId());
		FilteredNodesList nodes = (FilteredNodesList) Views.field(part, "filteredNodes");
		// The drop adds exactly one node to the filter list.
		assertEquals(1, Fox.ui(() -> nodes.getFilteredNodes().size()));
		Fox.expect("only alexa's events shown", () -> nodeRow(events, alexa) >= 0 && nodeRow(events, other) < 0);
		// The drop itself must check the filter item; the test does not press it.
		assertTrue(Fox.ui(() -> Views.toolItem("com.cydalia.foxcfgr.handledtoolitem.liveeventsfilter").getSelection()));
		Fox.shot("liveevents-filter");

		Views.tool("com.cydalia.foxcfgr.handledtoolitem.liveeventsfilter"); // toggle off
		Fox.expect("all events shown again", () -> nodeRow(events, other) >= 0);
		Views.tool("com.cydalia.foxcfgr.handledtoolitem.liveeventsfilter"); // on
		Fox.expect("filtered again", () -> nodeRow(events, other) < 0);

		// Clicks the filter list's delete-all button; a null list counts as empty, as does an
		// empty one.
		StartablesTest.click(Views.field(part, "deleteAllButton"));
		Fox.expect("filter list emptied", () -> Fox.ui(() -> nodes.getFilteredNodes() == null || nodes.getFilteredNodes().isEmpty()));

		Views.tool("com.cydalia.foxcfgr.directtoolitem.liveevents.clear");
		// The new event after clearing shows the table still takes events once emptied.
		Fox.expect("events cleared", () -> Fox.ui(() -> events.getTable().getItemCount() == 0));
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { alexa.getId() }, "start", "false"));
		Fox.expect("a new event after clear", () -> nodeRow(events, alexa) >= 0);
	}

	/**
	 * Command ids of the tool items the tests below press; pressing one again unchecks it.
	 */
	private static final String PAUSE = "com.cydalia.foxcfgr.directtoolitem.liveevents.pause";
	private static final String INCOMING = "com.cydalia.foxcfgr.directtoolitem.liveevents.showinevents";
	private static final String TO_FILE = "com.cydalia.foxcfgr.directtoolitem.liveevents.writetofile";
	private static final String HIDDEN = "com.cydalia.foxcfgr.handledtoolitem.showhiddenevents";

	/** Pause holds new events back from the table (they are still received); unpausing shows them. */
	@Test
	void pauseHoldsNewEventsBack() {
		FoxNode lamp = Views.add(Fox.node("fox.folder"), "fox.light", "Paused lamp");
		TableViewer events = table();
		Views.tool(PAUSE);
		try {
			Fox.ui(() -> Fox.fox().sendCmd(new String[] { lamp.getId() }, "sw", "1"));
			// The event store is polled directly, so the event has surely arrived before its
			// absence from the table is asserted.
			Fox.expect("the event received", () -> Fox.ui(() -> Fox.fox().foxEvents.getEvents().stream().anyMatch(e -> e.getNode() == lamp)));
			// A short wait, so that a row shown despite the pause would have appeared.
			Fox.sleep(500);
			assertTrue(nodeRow(events, lamp) < 0, "no new event shown while paused");
			Fox.shot("liveevents-paused");
		} finally {
			// Unpaused in finally, so a failure does not leave the table paused for later tests.
			Views.tool(PAUSE);
		}
		Fox.expect("the held event shown after pause", () -> nodeRow(events, lamp) >= 0);
	}

	/** Incoming shows the input events (the command sent), not the output events; unchecked shows outputs again. */
	@Test
	void incomingShowsInputEvents() {
		FoxNode lamp = Views.add(Fox.node("fox.folder"), "fox.light", "Incoming lamp");
		TableViewer events = table();
		Views.tool(INCOMING);
		try {
			// In column 2, the toggle command's input event reads "Toggle [toggle]" and the switch
			// output it causes reads "Sw [sw]".
			Fox.ui(() -> Fox.fox().sendCmd(new String[] { lamp.getId() }, "toggle", ""));
			Fox.expect("the input event shown", () -> keyRow(events, lamp, "Toggle [toggle]") >= 0);
			// Checked once, right after the input row has appeared.
			assertTrue(keyRow(events, lamp, "Sw [sw]") < 0, "the output it caused is not shown");
			Fox.shot("liveevents-incoming");
		} finally {
			Views.tool(INCOMING);
		}
		// After unchecking, the output must be shown and the input must not.
		Fox.expect("outputs shown again", () -> keyRow(events, lamp, "Sw [sw]") >= 0 && keyRow(events, lamp, "Toggle [toggle]") < 0);
	}

	/** Write to file: every event received while checked is one line of the file (the name the dialog suggests). */
	@Test
	void writeToFileWhileChecked() throws Exception {
		FoxNode alexa = Fox.node("fox.alexa");
		table();
		// The name uses the pattern MMM-dd-yyyy_HHmm of the current time in the default locale, in
		// the working directory.
		File file = new File("live_events_" + new SimpleDateFormat("MMM-dd-yyyy_HHmm").format(new Date()) + ".txt");
		try {
			// the file chosen in the save dialog, as WriteToFile passes it on; the item shown checked
			Fox.ui(() -> Fox.fox().foxEvents.startWritingToFile(file));
			Fox.ui(() -> Views.toolItem(TO_FILE).setSelection(true));
			Fox.ui(() -> Fox.fox().sendCmd(new String[] { alexa.getId() }, "start", "true"));
			// "OUT> " marks an output line; the file is polled until one has been written.
			Fox.expect("the output written", () -> read(file).contains("OUT> "));
			Views.tool(TO_FILE); // unchecked: stops writing
			String text = read(file);
			// (?s) lets .* span lines. The input line, with its time, must end right after "values
			// = true" with a newline.
			assertTrue(text.matches("(?s).*IN < [0-9:.]+: " + alexa.getName() + ", event = Start \\[start\\], values = true\n.*"), text);
			assertTrue(text.contains(": " + alexa.getName() + ", event = State [state], values = running(3)"), text);
			// Events stamped at or after this moment count as caused by the second command.
			long sent = System.currentTimeMillis();
			Fox.ui(() -> Fox.fox().sendCmd(new String[] { alexa.getId() }, "start", "false"));
			Fox.expect("a later event received", () -> Fox.ui(() -> Fox.fox().foxEvents.getEvents().stream().anyMatch(e -> e.getNode() == alexa && e.getTimestamp() >= sent)));
			// The file must be byte for byte as it was when the item was unchecked.
			assertEquals(text, read(file), "nothing written after unchecking");
		} finally {
			// Stopped and deleted in finally, so no writer or file outlives a failed test.
			Fox.ui(() -> Fox.fox().foxEvents.stopWritingToFile());
			Files.deleteIfExists(file.toPath());
		}
	}

	/** Events whose description is flagged hidden are shown only while Hidden events is checked. */
	@Test
	void hiddenEventsShownWhileChecked() {
		FoxNode motion = Views.add(Fox.node("fox.folder"), "fox.motion", "Hidden motion");
		TableViewer events = table();
		Views.tool(INCOMING); // the motion sensor's hidden event is an input
		try {
			Fox.ui(() -> Fox.fox().sendCmd(new String[] { motion.getId() }, "sig", "1"));
			Fox.expect("the event received", () -> Fox.ui(() -> Fox.fox().foxEvents.getEvents().stream().anyMatch(e -> e.getNode() == motion)));
			// A short wait, so a hidden event shown anyway would have appeared.
			Fox.sleep(300);
			assertTrue(nodeRow(events, motion) < 0, "hidden event not shown");
			Views.tool(HIDDEN);
			Fox.expect("hidden event shown while checked", () -> nodeRow(events, motion) >= 0);
			Fox.shot("liveevents-hidden");
			Views.tool(HIDDEN);
			Fox.expect("hidden again", () -> nodeRow(events, motion) < 0);
		} finally {
			Views.tool(INCOMING);
		}
	}

	/** A blind's position command shows as one output event, its blade position as the declared sub-value. */
	@Test
	void blindPositionOnceWithBlades() {
		FoxNode blind = Views.add(Fox.node("fox.folder"), "fox.blinds", "Live events blind");
		TableViewer events = table();
		// A position of 40 is sent as the command value.
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { blind.getId() }, "pos", "40"));
		Fox.expect("the position shown", () -> keyRow(events, blind, "Pos [pos]") >= 0);
		// Waits so that a second row for the same command would have appeared before the rows are
		// counted.
		Fox.sleep(500);
		Fox.shot("liveevents-blind");
		// Exactly one row of this blind with "Pos [pos]" in column 2 may exist, and its column 3
		// must read "40% [blades=0%]"; a duplicate makes the list longer.
		assertEquals(List.of("40% [blades=0%]"), Fox.ui(() -> Arrays.stream(events.getTable().getItems())
				.filter(i -> i.getData() instanceof FoxEvent && ((FoxEvent) i.getData()).getNode() == blind && "Pos [pos]".equals(i.getText(2)))
				.map(i -> i.getText(3)).toList()));
	}

	/**
	 * Shows the live events part by its id and returns its event table's viewer through the
	 * private field.
	 */
	private static TableViewer table() {
		LiveEventsPart part = Views.show("com.cydalia.foxcfgr.part.1", LiveEventsPart.class);
		return (TableViewer) Views.field(part, "tableViewer");
	}

	/**
	 * Runs on the UI thread and returns the index of the first row whose event belongs to the node
	 * and whose column 2 equals the key, or -1. With newest first, that is the newest such row.
	 */
	private static int keyRow(TableViewer tv, FoxNode n, String key) {
		return Fox.ui(() -> {
			for (int i = 0; i < tv.getTable().getItemCount(); i++) {
				Object o = tv.getTable().getItem(i).getData();
				if (o instanceof FoxEvent && ((FoxEvent) o).getNode() == n && key.equals(tv.getTable().getItem(i).getText(2))) {
					return i;
				}
			}
			return -1;
		});
	}

	/**
	 * Gives "" for a file not yet created, so polls before the first write simply fail; otherwise
	 * the content in the default charset.
	 */
	private static String read(File f) {
		try {
			return f.exists() ? Files.readString(f.toPath(), java.nio.charset.Charset.defaultCharset()) : "";
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Like keyRow, but any event of the node matches.
	 */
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
		// Only the drop side is run, with no drag source. operations allows move and copy, detail
		// asks for move, and the data is the given text.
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
