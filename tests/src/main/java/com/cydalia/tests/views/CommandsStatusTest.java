/*
 * Two UI tests of the Commands and Status views, each logging in first. The first test adds a
 * serial port node and edits its serdata input through the Commands tree's cell editor. It sends
 * the input with the row's send label and follows the value to the controller's saved node. It
 * then checks the Status view row, with its time column and the copy key. The second test starts
 * and stops the fox.alexa node with the startable tool items, checking the controller's saved
 * state and the info item's tooltip.
 */
package com.cydalia.tests.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.cmds.FoxCmdEntry;
import com.cydalia.foxcfgr.parts.CommandsPart;
import com.cydalia.foxcfgr.parts.StatusPart;
import com.cydalia.foxcfgr.status.FoxStatusEntry;
import com.cydalia.tests.Fox;

/** Commands view: edit an input and send it; Status view shows the output with its time and copies it; startable tool items. */
class CommandsStatusTest {

	@BeforeEach
	void login() {
		Fox.login();
	}

	@Test
	void editedInputIsSentAndItsOutputShownInTheStatusView() {
		FoxNode port = Views.add(Fox.node("fox.folder"), "fox.serial.port", "Command port");
		Views.select(port);
		CommandsPart cmds = Views.show("com.cydalia.foxcfgr.part.commands", CommandsPart.class);
		TreeViewer viewer = (TreeViewer) Views.field(cmds, "viewer");
		// A one-element array, so the polling lambda can hand the found entry out.
		FoxCmdEntry[] entry = new FoxCmdEntry[1];
		Fox.expect("the serdata input listed", () -> {
			for (TreeItem i : Views.items(viewer.getTree())) {
				if (i.getData() instanceof FoxCmdEntry && "serdata".equals(((FoxCmdEntry) i.getData()).getKey())) {
					entry[0] = (FoxCmdEntry) i.getData();
				}
			}
			return entry[0] != null;
		});
		Fox.ui(() -> {
			// Opens the cell editor on column 1. The visible Text among the tree's children is
			// taken to be that editor, and DefaultSelection commits it as pressing Enter does.
			viewer.editElement(entry[0], 1);
			Text t = Fox.first(Fox.controls(viewer.getTree(), Text.class), x -> x.isVisible());
			t.setText("AT+HELLO");
			t.notifyListeners(SWT.DefaultSelection, new Event());
		});
		assertEquals("AT+HELLO", entry[0].getValue());
		Fox.shot("commands");
		Fox.ui(() -> {
			// The send control is a Label whose data is the entry itself. A button 1 MouseDown on
			// it triggers the send; no MouseUp is sent.
			Label send = Fox.first(Fox.controls(viewer.getTree(), Label.class), l -> l.getData() == entry[0]);
			assertNotNull(send, "no send button");
			Event e = new Event();
			e.button = 1;
			send.notifyListeners(SWT.MouseDown, e);
		});
		// Views.saved gives the controller's stored JSON for the node. Jackson's path yields a
		// missing node rather than null and asText then gives "", so the poll just keeps failing
		// until inVals.serdata holds the value.
		Fox.expect("input taken by the controller", () -> "AT+HELLO".equals(Views.saved(port.getId()).path("inVals").path("serdata").asText()));

		StatusPart status = Views.show("com.cydalia.foxcfgr.part.status", StatusPart.class);
		TreeViewer sv = (TreeViewer) Views.field(status, "viewer");
		TreeItem[] row = new TreeItem[1];
		Fox.expect("the output shown with its time", () -> {
			for (TreeItem i : Views.items(sv.getTree())) {
				if (i.getData() instanceof FoxStatusEntry && "serdata".equals(((FoxStatusEntry) i.getData()).getKey())) {
					row[0] = i;
					// Column 1 must hold the value. Column 2 must start with a time such as
					// 14:03:27.512 followed by a space and further text.
					return "AT+HELLO".equals(i.getText(1)) && i.getText(2).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} .*");
				}
			}
			return false;
		});
		Fox.shot("status");
		// The row is selected on the tree widget and then on the viewer, so both the widget
		// selection and the viewer selection hold the entry before the copy key.
		Fox.ui(() -> sv.getTree().setSelection(row[0]));
		Fox.ui(() -> sv.setSelection(new org.eclipse.jface.viewers.StructuredSelection(row[0].getData())));
		// MOD1 is Ctrl, or Command on macOS; the key is delivered as KeyUp.
		Views.key(sv.getTree(), SWT.KeyUp, 'c', SWT.MOD1);
		assertEquals("AT+HELLO", Views.clipboard());
	}

	@Test
	void startableToolItemsStartStopAndShowTheState() {
		FoxNode alexa = Fox.node("fox.alexa");
		Views.select(alexa);
		Views.show("com.cydalia.foxcfgr.part.commands", CommandsPart.class);
		Fox.expect("startable tool items shown", () -> Views.toolItem("com.cydalia.foxcfgr.handledtoolitem.startable.stop") != null);
		// Looked up once; its tooltip is polled below as the state changes.
		ToolItem state = Views.toolItem("com.cydalia.foxcfgr.handledtoolitem.startable.info");
		Views.tool("com.cydalia.foxcfgr.handledtoolitem.startable.start");
		// After start the test expects outVals.state "3" with a "running" tooltip; after stop it
		// expects "1" with "stopped", compared ignoring case.
		Fox.expect("running at the controller", () -> "3".equals(Views.saved(alexa.getId()).path("outVals").path("state").asText()));
		Fox.expect("state item says running", () -> "running".equalsIgnoreCase(state.getToolTipText()));
		Fox.shot("startable-running");
		Views.tool("com.cydalia.foxcfgr.handledtoolitem.startable.stop");
		Fox.expect("stopped at the controller", () -> "1".equals(Views.saved(alexa.getId()).path("outVals").path("state").asText()));
		Fox.expect("state item says stopped", () -> "stopped".equalsIgnoreCase(state.getToolTipText()));
		// The start item must still be present, not disposed, after the stop.
		assertTrue(Fox.ui(() -> !Views.toolItem("com.cydalia.foxcfgr.handledtoolitem.startable.start").isDisposed()));
	}
}
