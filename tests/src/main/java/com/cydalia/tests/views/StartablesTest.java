/*
 * Checks the Startables view with the fox.alexa node: it must be listed, start and stop must reach
 * the controller, and the auto-start cell must flip on each edit. The part's private table viewer
 * and buttons are read by field name and pressed with click, which sends a left-button MouseDown.
 * After each action the test waits first for the controller's saved value and then for the table
 * cell that shows it. row finds the node's row afresh each time, since the table may be redrawn
 * between steps.
 */
package com.cydalia.tests.views;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.parts.StartablesPart;
import com.cydalia.tests.Fox;

/** Startables view: the startable nodes with their state; start and stop buttons; the auto-start cell. */
class StartablesTest {

	@BeforeEach
	void login() {
		Fox.login();
	}

	@Test
	void listStartStopAndAutoStart() {
		FoxNode alexa = Fox.node("fox.alexa");
		StartablesPart part = Views.show("com.cydalia.foxcfgr.part.startables", StartablesPart.class);
		TableViewer tv = (TableViewer) Views.field(part, "tableViewer");
		Fox.expect("alexa listed", () -> Fox.ui(() -> tv.getTable().getItemCount() > 0 && row(tv, alexa) >= 0));
		Fox.ui(() -> tv.setSelection(new StructuredSelection(alexa)));
		click(Views.field(part, "startButton"));
		// The saved state under outVals must read 3 for the test to count the node as running.
		Fox.expect("running at the controller", () -> "3".equals(Views.saved(alexa.getId()).path("outVals").path("state").asText()));
		Fox.expect("state cell redrawn", () -> Fox.ui(() -> !tv.getTable().getItem(row(tv, alexa)).getText(2).isEmpty()));
		// The running state's text is kept so the stop step can wait for column 2 to read
		// something else.
		String running = Fox.ui(() -> tv.getTable().getItem(row(tv, alexa)).getText(2));
		Fox.shot("startables-running");
		click(Views.field(part, "stopButton"));
		Fox.expect("stopped at the controller", () -> "1".equals(Views.saved(alexa.getId()).path("outVals").path("state").asText()));
		Fox.expect("state cell changed", () -> Fox.ui(() -> !running.equals(tv.getTable().getItem(row(tv, alexa)).getText(2))));

		// each click on the auto-start cell turns it over, as the controller keeps it
		Object on = Views.field(part, "IMAGE_BOOLEAN_TRUE");
		// Whether auto-start is on is read from column 3 by comparing its image with the part's
		// IMAGE_BOOLEAN_TRUE by identity.
		boolean was = on == Fox.ui(() -> tv.getTable().getItem(row(tv, alexa)).getImage(3));
		// Two edits in turn: if it was false, the cell must go to true and then back to false,
		// leaving the node as it was found.
		for (boolean now : new boolean[] { !was, was }) {
			// Starting the editor on column 3 is the click that turns the value over.
			Fox.ui(() -> tv.editElement(alexa, 3));
			Fox.expect("auto-start " + now + " at the controller", () -> String.valueOf(now).equals(Views.saved(alexa.getId()).path("propVals").path("autostart").asText()));
			// The cell must show the true image exactly when now is true.
			Fox.expect("auto-start cell " + now, () -> now == (on == Fox.ui(() -> tv.getTable().getItem(row(tv, alexa)).getImage(3))));
		}
		assertTrue(row(tv, alexa) >= 0);
	}

	/**
	 * Returns the index of the row whose data is this very node, or -1 when none is.
	 */
	private static int row(TableViewer tv, FoxNode n) {
		return Fox.ui(() -> {
			for (int i = 0; i < tv.getTable().getItemCount(); i++) {
				if (tv.getTable().getItem(i).getData() == n) {
					return i;
				}
			}
			return -1;
		});
	}

	/** Presses an image button as the mouse does. */
	static void click(Object button) {
		Fox.ui(() -> {
			Event e = new Event();
			// Button 1 makes the MouseDown look like a left click to the image button's listener.
			e.button = 1;
			((Control) button).notifyListeners(SWT.MouseDown, e);
		});
	}
}
