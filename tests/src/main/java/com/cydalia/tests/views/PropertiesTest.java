/*
 * Checks that the Properties view writes an edited value to every selected node and leaves a
 * password alone when its editor is left blank. Each test builds or picks its nodes, selects them
 * in the object tree, shows the Properties part and reaches its private viewer by field name. It
 * then waits until the wanted property row appears, starts the cell editor on column 1 and drives
 * the editor's control directly. The outcome is read back from what the controller saved, under
 * propVals and the property's key.
 */
package com.cydalia.tests.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.parts.PropertiesPart;
import com.cydalia.foxcfgr.properties.FoxProperty;
import com.cydalia.tests.Fox;

/** The Properties view edits a property of every selected node; durations through the time dialog. */
class PropertiesTest {

	@BeforeEach
	void login() {
		Fox.login();
	}

	@Test
	void durationEditedInTheTimeDialogGoesToEverySelectedNode() {
		FoxNode room = Views.add(Fox.node("fox.folder"), "fox.room", "Shutter room");
		FoxNode a = Views.add(room, "fox.rollershutter", "Shutter A");
		FoxNode b = Views.add(room, "fox.rollershutter", "Shutter B");
		TreeViewer objects = Views.select(a);
		// Both shutters are selected at once, so the edit has to go to a and b together.
		Fox.ui(() -> objects.setSelection(new StructuredSelection(new Object[] { a, b })));
		PropertiesPart part = Views.show("com.cydalia.foxcfgr.part.properties", PropertiesPart.class);
		TreeViewer viewer = (TreeViewer) Views.field(part, "viewer");
		Tree tree = Fox.ui(() -> viewer.getTree());
		// A one-slot array lets the polling lambda hand the found row out, since a lambda cannot
		// assign a local variable.
		TreeItem[] row = new TreeItem[1];
		Fox.expect("the runtime property shown", () -> {
			for (TreeItem i : Views.items(tree)) {
				if (i.getData() instanceof FoxProperty && "runtime".equals(((FoxProperty) i.getData()).getKey())) {
					row[0] = i;
					// Returns on the first runtime row, passing only once its label in column 0
					// reads Runtime.
					return "Runtime".equals(i.getText(0));
				}
			}
			return false;
		});
		FoxProperty runtime = (FoxProperty) Fox.ui(() -> row[0].getData());
		// click the value cell: the dialog cell editor's button opens the time dialog
		Fox.ui(() -> viewer.editElement(runtime, 1));
		// The cell editor's button is taken as the first visible Button inside the tree.
		Button open = Fox.ui(() -> Fox.first(Fox.controls(tree, Button.class), x -> x.isVisible()));
		assertNotNull(open, "no dialog cell editor");
		Fox.async(() -> Fox.press(open));
		Shell dlg = Fox.dialog("Set time", 5000);
		assertNotNull(dlg, "no time dialog");
		Fox.ui(() -> Fox.controls(dlg, Text.class).get(0).setText("90"));
		Fox.shot("properties-timedlg");
		Fox.press(dlg, "OK");
		// Both nodes are checked, so a change that reached only the first selected node fails.
		Fox.expect("both shutters changed at the controller", () -> "90".equals(Views.saved(a.getId()).path("propVals").path("runtime").asText())
				&& "90".equals(Views.saved(b.getId()).path("propVals").path("runtime").asText()));
		Fox.expect("the view shows the duration", () -> !row[0].isDisposed() && row[0].getText(1).contains("30"));
		Fox.shot("properties");
	}

	/** A password's editor starts blank; leaving it without typing keeps the stored password. */
	@Test
	void passwordLeftBlankIsKept() {
		FoxNode mail = Views.add(Fox.node("fox.folder"), "fox.email", "Password mail");
		// The password is stored through the client API first, so there is a known value that the
		// blank edit must keep.
		Fox.ui(() -> Fox.fox().sendUpdateProperty("pwd", "secret", mail.getId()));
		Fox.expect("the password stored", () -> "secret".equals(Views.saved(mail.getId()).path("propVals").path("pwd").asText()));
		TreeViewer objects = Views.select(mail);
		Fox.ui(() -> objects.setSelection(new StructuredSelection(mail)));
		PropertiesPart part = Views.show("com.cydalia.foxcfgr.part.properties", PropertiesPart.class);
		TreeViewer viewer = (TreeViewer) Views.field(part, "viewer");
		Tree tree = Fox.ui(() -> viewer.getTree());
		FoxProperty[] pwd = new FoxProperty[1];
		// The loop does not stop at a match; any pwd row found leaves the slot set and ends the
		// wait.
		Fox.expect("the password property shown", () -> {
			for (TreeItem i : Views.items(tree)) {
				if (i.getData() instanceof FoxProperty && "pwd".equals(((FoxProperty) i.getData()).getKey())) {
					pwd[0] = (FoxProperty) i.getData();
				}
			}
			return pwd[0] != null;
		});
		Fox.ui(() -> viewer.editElement(pwd[0], 1));
		Text editor = Fox.ui(() -> Fox.first(Fox.controls(tree, Text.class), x -> x.isVisible()));
		assertNotNull(editor, "no text cell editor");
		// The editor must start empty rather than show the stored password.
		assertEquals("", Fox.ui(() -> editor.getText()));
		Fox.ui(() -> editor.notifyListeners(SWT.DefaultSelection, new Event())); // Enter
		// Nothing changes on success, so a fixed pause stands in for a wait before the saved value
		// is read once.
		Fox.sleep(1000);
		assertEquals("secret", Views.saved(mail.getId()).path("propVals").path("pwd").asText());
	}
}
