/*
 * Drives the new-object wizard as a user would, by sending SWT events straight to its widgets,
 * then checks the result in the client's node tree and in what the controller saved. The first two
 * tests create their own room under the fox.folder node and open the wizard on it through
 * openWizard; the third opens it on the folder itself. Page one is driven by typing into the
 * category tree's search text, page two by the add button and by importNames, which fills the
 * separate names dialog. Results that arrive later are polled with Fox.expect, while widget reads
 * and writes go through Fox.ui.
 */
package com.cydalia.tests.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxNodeDesc;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.tests.Fox;

/** New object (Ctrl+N in the tree): the wizard's type search, object count and names, then the objects at the controller. */
class NewObjectTest {

	@BeforeEach
	void login() {
		Fox.login();
	}

	@Test
	void ctrlNAddsNamedObjectsOfTheSearchedType() {
		FoxNode parent = Views.add(Fox.node("fox.folder"), "fox.room", "New objects room");
		Shell wiz = openWizard(parent);
		// page 1: the category tree, searched by typing
		Fox.ui(() -> {
			Tree types = Fox.controls(wiz, Tree.class).get(0);
			assertTrue(types.getItemCount() > 1, "no categories");
			// The search box is told apart from any other Text by its SWT.SEARCH style bit, not by
			// its place in the control list.
			Text search = Fox.first(Fox.controls(wiz, Text.class), t -> (t.getStyle() & SWT.SEARCH) != 0);
			search.setText("Dimmable light");
			// setText sends no key event, so a KeyUp is sent by hand for a listener that reacts to
			// typing.
			search.notifyListeners(SWT.KeyUp, new Event());
		});
		Fox.shot("new-object-page1");
		Fox.expect("the searched type selected", () -> {
			TreeItem[] sel = Fox.controls(wiz, Tree.class).get(0).getSelection();
			// Passes only when exactly one item is selected and its data is the dimmable light
			// type, so a wrong or empty match fails the wait.
			return sel.length == 1 && sel[0].getData() instanceof FoxNodeDesc && "fox.dimlight".equals(((FoxNodeDesc) sel[0].getData()).getId());
		});
		Fox.press(wiz, "Next");
		// page 2: two more objects, then names from text
		Fox.ui(() -> {
			ImageButton add = Fox.first(Fox.controls(wiz, ImageButton.class), b -> b.getToolTipText().startsWith("Add"));
			Event e = new Event();
			// Button 1 makes the event look like a left click; the other fields keep their
			// defaults.
			e.button = 1;
			add.notifyListeners(SWT.MouseDown, e);
			// Two presses on the same button; with the count of 3 asserted next, the page is
			// expected to start with one row.
			add.notifyListeners(SWT.MouseDown, e);
		});
		assertEquals(3, (int) Fox.ui(() -> Fox.controls(wiz, Table.class).get(0).getItemCount()));
		// Four names after three rows must give 4 rows, not 7, so the import replaces the rows
		// rather than adding to them.
		importNames(wiz, "Hall\nKitchen\nCellar\nAttic");
		Fox.expect("four names", () -> Fox.controls(wiz, Table.class).get(0).getItemCount() == 4);
		Fox.shot("new-object-page2");
		Fox.press(wiz, "Finish");
		for (String n : List.of("Hall", "Kitchen", "Cellar", "Attic")) {
			Fox.expect("new object " + n, () -> Views.child(parent, n) != null);
			// Fetched again after the wait, since the node only exists once the expect above has
			// passed.
			FoxNode node = Views.child(parent, n);
			assertEquals("fox.dimlight", node.getDescId());
			// Each new object must reach the controller as well as the tree.
			Fox.expect("saved by the controller: " + n, () -> Views.saved(node.getId()) != null);
		}
		assertTrue(Fox.ui(() -> wiz.isDisposed()), "wizard still open");
	}

	@Test
	void importedNameWithALongNumberMakesAnObject() {
		FoxNode parent = Views.add(Fox.node("fox.folder"), "fox.room", "Long number room");
		Shell wiz = openWizard(parent);
		Fox.ui(() -> {
			Text search = Fox.first(Fox.controls(wiz, Text.class), t -> (t.getStyle() & SWT.SEARCH) != 0);
			search.setText("Dimmable light");
			search.notifyListeners(SWT.KeyUp, new Event());
		});
		Fox.expect("the searched type selected", () -> Fox.controls(wiz, Tree.class).get(0).getSelection().length == 1);
		Fox.press(wiz, "Next");
		// The second name carries an 11-digit number, more than a Java int can hold.
		importNames(wiz, "Hall\nLamp 12345678901");
		Fox.expect("two names", () -> Fox.controls(wiz, Table.class).get(0).getItemCount() == 2);
		Fox.press(wiz, "Finish");
		Fox.expect("new object Lamp 12345678901", () -> Views.child(parent, "Lamp 12345678901") != null);
	}

	@Test
	void theObjectTreeOffersNoSystemTypes() {
		Shell wiz = openWizard(Fox.node("fox.folder"));
		// the category tree, unsearched: open the System category
		List<String> ids = Fox.ui(() -> {
			Tree types = Fox.controls(wiz, Tree.class).get(0);
			TreeItem system = Fox.first(List.of(types.getItems()), i -> "System".equals(i.getText()));
			assertNotNull(system, "no System category");
			Event e = new Event();
			e.item = system;
			// setExpanded sends no Expand event, so one is sent first with the item set, letting
			// an Expand listener fill the children before they are read.
			types.notifyListeners(SWT.Expand, e);
			system.setExpanded(true);
			List<String> r = new java.util.ArrayList<>();
			for (TreeItem i : system.getItems()) {
				// Every child of System is expected to carry a FoxNodeDesc; its id is collected
				// for the checks below.
				r.add(((FoxNodeDesc) i.getData()).getId());
			}
			return r;
		});
		Fox.shot("new-object-system-category");
		assertTrue(ids.contains("fox.room"), "no room type: " + ids);
		assertFalse(ids.contains("fox.system"), "system type offered in the object tree: " + ids);
		Fox.press(wiz, "Cancel");
	}

	/** Selects the parent in the object tree and opens the wizard by Ctrl+N. */
	private static Shell openWizard(FoxNode parent) {
		org.eclipse.jface.viewers.TreeViewer tree = Fox.select(parent);
		// MOD1 is Ctrl, or Command on macOS; the key goes through Fox.async while Fox.dialog below
		// waits up to 5000 for the wizard shell.
		Fox.async(() -> Views.key(tree.getTree(), 'n', SWT.MOD1));
		Shell wiz = Fox.dialog("New object", 5000);
		assertNotNull(wiz, "no new object wizard");
		return wiz;
	}

	/** Page 2: names from text, by the Import from text button and its dialog. */
	private static void importNames(Shell wiz, String text) {
		Fox.async(() -> {
			ImageButton imp = Fox.first(Fox.controls(wiz, ImageButton.class), b -> b.getToolTipText().startsWith("Import from text"));
			Event e = new Event();
			e.button = 1;
			// The import button is pressed the same way as the add button in the test above.
			imp.notifyListeners(SWT.MouseDown, e);
		});
		Shell names = Fox.dialog("Import object names", 5000);
		assertNotNull(names, "no names dialog");
		// The names dialog's first Text takes the whole text, one name per line.
		Fox.ui(() -> Fox.controls(names, Text.class).get(0).setText(text));
		Fox.shot("new-object-names");
		Fox.press(names, "Apply names");
	}
}
