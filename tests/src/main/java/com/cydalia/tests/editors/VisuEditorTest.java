/*
 * Works through the visualisation editor's tree in one run: a page is added, renamed, moved up,
 * given a style property and deleted, then a category is added, given object types and a base
 * object, and must be listed after reopening. The dialog helper fills and confirms each add
 * dialog, and child looks up nodes by name among the visualisation's direct children. Each step
 * depends on the earlier ones, because later lookups find "Page3" and "Cat2" by name.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The visualisation editor: a page (AddNodeDlg) renamed, moved up and deleted; a category with object types (AddIncludeObjectTypesDlg) and a base object (AddBaseObjectDlg); a style property (AddStylePropertyDlg). */
class VisuEditorTest {

	@Test
	void editsPagesCategoriesAndStyles() {
		Fox.login();
		FoxNode visu = Fox.node("fox.visu");
		Object ed = Ed.open(visu);
		TreeViewer tree = Ed.get(ed, "objectTreeViewer");
		// With nothing selected, the new page is expected directly under the visualisation node,
		// since child only searches its direct children.
		Fox.ui(() -> tree.setSelection(StructuredSelection.EMPTY));
		dialog(() -> Ed.invoke(ed, "addPage"), "Page2");
		Fox.expect("page added", () -> child(visu, "Page2") != null);
		FoxNode page = child(visu, "Page2");
		Fox.ui(() -> tree.setSelection(new StructuredSelection(page)));
		Ed.rename(ed, "Page3");
		Fox.expect("page renamed", () -> "Page3".equals(page.getName()));
		// The page's index before the move; the check below passes only if its new index is
		// strictly smaller.
		int before = Fox.ui(() -> visu.getFoxNodes().indexOf(page));
		Fox.ui(() -> tree.setSelection(new StructuredSelection(page)));
		Ed.call(ed, "up");
		Fox.expect("page moved up", () -> visu.getFoxNodes().indexOf(child(visu, "Page3")) < before);

		// a style property on the selected page
		Fox.ui(() -> tree.setSelection(new StructuredSelection(child(visu, "Page3"))));
		Ed.call(ed, "selectionChange", false);
		Fox.async(() -> Ed.invoke(ed, "addStyleProperty"));
		Shell sp = Fox.dialog(null, 5000);
		assertNotNull(sp, "no style property dialog");
		Fox.ui(() -> {
			List<Text> t = Fox.controls(sp, Text.class);
			t.get(0).setText("color");
			t.get(1).setText("red");
		});
		Fox.shot("visu-styleprop");
		Fox.press(sp, "OK");
		FoxNode style = Fox.node("fox.style");
		// String.valueOf turns a missing property into "null", so the check fails rather than
		// throwing.
		Fox.expect("style property stored", () -> String.valueOf(Ed.prop(style, "data")).contains("color"));
		TableViewer props = Ed.get(ed, "stylePropertiesTableViewer");
		// Only one row may be shown, and its first cell must hold the key typed into the dialog.
		Fox.expect("page style property shown", () -> props.getTable().getItemCount() == 1 && "color".equals(props.getTable().getItem(0).getText(0)));

		Fox.ui(() -> tree.setSelection(new StructuredSelection(child(visu, "Page3"))));
		Ed.call(ed, "deleteSelectedNodes");
		Fox.expect("page deleted", () -> child(visu, "Page3") == null);

		// a category and its object types
		dialog(() -> Ed.invoke(ed, "addCategory"), "Cat2");
		Fox.expect("category added", () -> child(visu, "Cat2") != null);
		FoxNode cat = child(visu, "Cat2");
		TableViewer cats = Ed.get(ed, "categoryTableViewer");
		Fox.expect("category listed", () -> cats.testFindItem(cat) != null);
		Fox.ui(() -> cats.setSelection(new StructuredSelection(cat)));
		// A new category starts with a single include row whose data is "all".
		Fox.expect("new category includes all types", () -> {
			org.eclipse.swt.widgets.Table include = ((TableViewer) Ed.get(ed, "includeTableViewer")).getTable();
			return include.getItemCount() == 1 && "all".equals(include.getItem(0).getData());
		});
		Fox.async(() -> Ed.invoke(ed, "addIncludeType"));
		Shell types = Fox.dialog(null, 5000);
		assertNotNull(types, "no object types dialog");
		Fox.ui(() -> {
			Tree t = Fox.controls(types, Tree.class).get(0);
			TreeItem item = t.getItems()[0];
			item.setChecked(true);
			// An SWT check box toggle arrives as a Selection event whose item is the tree item and
			// whose detail is SWT.CHECK; setChecked alone sends nothing.
			Event e = new Event();
			e.item = item;
			e.detail = SWT.CHECK;
			t.notifyListeners(SWT.Selection, e);
		});
		Fox.shot("visu-objecttypes");
		Fox.press(types, "OK");
		// Passes once the list is set and is no longer "all", that is, once the checked type has
		// replaced the default.
		Fox.expect("object types stored", () -> !"all".equals(Ed.prop(cat, "list")) && Ed.prop(cat, "list") != null);
		// a base object (AddBaseObjectDlg): the first offered node moved over with "next"
		Fox.async(() -> Ed.invoke(ed, "addBaseObject"));
		Shell base = Fox.dialog(null, 5000);
		assertNotNull(base, "no base object dialog");
		Fox.ui(() -> {
			Fox.controls(base, org.eclipse.swt.widgets.Table.class).get(0).setSelection(0);
			com.cydalia.foxcfgr.ui.ImageButton next = Fox.controls(base, com.cydalia.foxcfgr.ui.ImageButton.class).get(0);
			// The "next" ImageButton is driven by a MouseDown event rather than a Selection event.
			next.notifyListeners(SWT.MouseDown, new Event());
		});
		Fox.shot("visu-baseobject");
		Fox.press(base, "OK");
		Fox.expect("base object stored", () -> Ed.prop(cat, "base") != null && !Ed.prop(cat, "base").isEmpty());
		Fox.shot("visu-editor");
		Object again = Ed.reopen(ed, visu);
		// The new category must be the second row of the reopened category table.
		assertEquals(cat, Fox.ui(() -> ((TableViewer) Ed.get(again, "categoryTableViewer")).getElementAt(1)));
		Ed.close(again);
	}

	/**
	 * Opens an add dialog asynchronously because it blocks, types the name into its first Text,
	 * presses OK and waits up to 2000 ms until no dialog is left.
	 */
	private static void dialog(Runnable open, String name) {
		Fox.async(open);
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no add dialog");
		Fox.ui(() -> Fox.controls(dlg, Text.class).get(0).setText(name));
		Fox.press(dlg, "OK");
		Fox.waitFor(() -> Fox.dialog(null, 1) == null, 2000);
	}

	/**
	 * Returns the first direct child whose name matches, or null; grandchildren are not searched.
	 */
	private static FoxNode child(FoxNode parent, String name) {
		return Fox.ui(() -> {
			for (FoxNode n : parent.getFoxNodes()) {
				if (name.equals(n.getName())) {
					return n;
				}
			}
			return null;
		});
	}
}
