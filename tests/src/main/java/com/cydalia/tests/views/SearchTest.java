/*
 * Exercises the search dialog, the search result view and the jump from a hit back to the object
 * tree. The search helper opens the dialog through open, optionally ticks an object type with
 * check, presses Search and reads the hit list from the result table that resultTable finds in the
 * workbench model. Ticking a type is done by setChecked plus a hand-made Selection event so that
 * the dialog's listener sees it as a click. The Text controls of the dialog are reached by
 * position: index 1 for the search text, index 2 for the type filter.
 */
package com.cydalia.tests.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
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
import com.cydalia.foxcfgr.parts.SearchResultPart;
import com.cydalia.tests.Fox;

/** Search: the dialog by text and object type, the hits in the search result view, double-click reveals in the tree. */
class SearchTest {

	@BeforeEach
	void login() {
		Fox.login();
	}

	@Test
	void searchByTextAndTypeShowsAndRevealsHits() {
		FoxNode folder = Fox.node("fox.folder");
		FoxNode room = Views.add(folder, "fox.room", "Searchroom Quokka");
		FoxNode lamp = Views.add(room, "fox.light", "Quokka lamp");
		// Room, lamp and inner room all contain Quokka, so the lowercase query expects 3 hits,
		// which also needs a match that ignores case.
		Views.add(room, "fox.room", "Quokka inner room");

		List<FoxNode> hits = search("quokka", null);
		assertEquals(3, hits.size(), hits.toString());
		// With fox.light ticked only the lamp remains, out of the same three named nodes.
		hits = search("quokka", "fox.light");
		assertEquals(List.of(lamp), hits);
		assertNotNull(Fox.partObject(SearchResultPart.class), "the search result view lost its part object to the hit list");
		Fox.shot("search-result");

		Table table = resultTable();
		Fox.ui(() -> {
			table.setSelection(0);
			// A DefaultSelection on the table stands for a double-click or Enter on the first hit.
			table.notifyListeners(SWT.DefaultSelection, new Event());
		});
		TreeViewer tree = Fox.tree(false);
		// Compared by identity: the tree must select the very FoxNode held in the table.
		Fox.expect("revealed in the tree", () -> Fox.ui(() -> tree.getStructuredSelection().getFirstElement() == lamp));
	}

	@Test
	void checkedTypeStaysCheckedWhenTheFilterIsCleared() {
		Shell dlg = open("");
		Fox.ui(() -> {
			Tree tr = Fox.controls(dlg, Tree.class).get(0);
			check(tr, type(tr, "fox.light"));
			Text filter = Fox.controls(dlg, Text.class).get(2);
			filter.setText("no such type");
			// The filter is first set to text that matches no type, which takes the ticked light
			// type out of view.
			filter.notifyListeners(SWT.KeyUp, new Event());
			filter.setText("");
			Event e = new Event();
			e.detail = SWT.ICON_CANCEL;
			// Detail ICON_CANCEL is how SWT reports a press on a search field's cancel icon,
			// clearing the filter and bringing all types back.
			filter.notifyListeners(SWT.DefaultSelection, e);
			TreeItem light = type(tr, "fox.light");
			assertTrue(light != null && light.getChecked(), "the checked type shows unchecked");
		});
		Fox.press(dlg, "Cancel");
	}

	/** Runs the search command, types the text, checks the object type (if any), presses Search; returns the listed hits. */
	private static List<FoxNode> search(String text, String descId) {
		Shell dlg = open(text);
		Fox.ui(() -> {
			// A null type searches by text alone.
			if (descId != null) {
				Tree tr = Fox.controls(dlg, Tree.class).get(0);
				check(tr, type(tr, descId));
			}
		});
		Fox.shot("search-dialog");
		Fox.press(dlg, "Search");
		// The table is read only after the dialog is gone, so it shows this search's hits and not
		// the previous ones.
		Fox.expect("dialog closed", () -> Fox.ui(() -> dlg.isDisposed()));
		Table table = resultTable();
		return Fox.ui(() -> {
			List<FoxNode> r = new java.util.ArrayList<>();
			for (int i = 0; i < table.getItemCount(); i++) {
				r.add((FoxNode) table.getItem(i).getData());
			}
			return r;
		});
	}

	private static Shell open(String text) {
		// The object tree view is shown before the search command runs.
		Views.show("com.cydalia.foxcfgr.parts.treeviewer.view", Object.class);
		Fox.async(() -> Views.command("com.cydalia.foxcfgr.command.search", null));
		Shell dlg = Fox.dialog("Search", 5000);
		Fox.ui(() -> Fox.controls(dlg, Text.class).get(1).setText(text));
		return dlg;
	}

	private static TreeItem type(Tree tr, String descId) {
		// Matches any item Views.items returns whose data is a FoxNodeDesc with this id; Fox.first
		// picks the first.
		return Fox.first(Views.items(tr), i -> i.getData() instanceof FoxNodeDesc && descId.equals(((FoxNodeDesc) i.getData()).getId()));
	}

	/** Checks the item as a click on its box does. */
	private static void check(Tree tr, TreeItem item) {
		// setChecked sends no event, so the Selection with detail CHECK below is needed for the
		// dialog to see the tick.
		item.setChecked(true);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		tr.notifyListeners(SWT.Selection, e);
	}

	private static Table resultTable() {
		MPart p = Fox.ui(() -> (MPart) Fox.element("com.cydalia.foxcfgr.part.searchresult"));
		// The failure message is built once, before waiting, and records the part's object, render
		// flag and parent at that moment.
		Fox.expect("search result view shown (object " + Fox.ui(() -> p.getObject()) + ", rendered " + Fox.ui(() -> p.isToBeRendered())
				+ ", parent " + Fox.ui(() -> p.getParent()) + ")", () -> Fox.ui(() -> p.getWidget() != null));
		// The first Table under the part's widget is taken as the result table.
		return Fox.ui(() -> Fox.controls((Composite) p.getWidget(), Table.class).get(0));
	}
}
