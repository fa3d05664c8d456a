package com.cydalia.tests.handlers;

import static org.junit.jupiter.api.Assertions.assertNotNull;


import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.cydalia.tests.Fox;

/** Runs menu commands as the menu does and works the dialogs they open. */
final class Run {

	private Run() {
	}

	/** The tree item (searched through all levels) that shows the text, or null. */
	static TreeItem item(Tree tree, String text) {
		return Fox.ui(() -> find(tree.getItems(), text));
	}

	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem i : items) {
			if (text.equals(i.getText())) {
				return i;
			}
			TreeItem c = find(i.getItems(), text);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** Selects the item as a click does. */
	static void select(Tree tree, TreeItem item) {
		Fox.ui(() -> {
			if (item == null) {
				tree.deselectAll();
			} else {
				tree.setSelection(item);
			}
			Event e = new Event();
			e.item = item;
			tree.notifyListeners(SWT.Selection, e);
		});
	}

	/** Clicks the image button of the dialog whose tooltip is the text (the click opens a dialog: asynchronous). */
	static void click(Shell dialog, String tooltip) {
		Control b = Fox.ui(() -> Fox.first(Fox.controls(dialog), c -> tooltip.equals(c.getToolTipText()) || c.getToolTipText() != null && c.getToolTipText().startsWith(tooltip + " ")));
		assertNotNull(b, "no button " + tooltip);
		Fox.async(() -> {
			Event e = new Event();
			e.button = 1;
			b.notifyListeners(SWT.MouseDown, e);
		});
	}

	/** Selects the table row that shows the text (in any column), as a click does. */
	static void selectRow(org.eclipse.swt.widgets.Table table, String text) {
		Fox.ui(() -> {
			for (org.eclipse.swt.widgets.TableItem i : table.getItems()) {
				for (int c = 0; c < Math.max(1, table.getColumnCount()); c++) {
					if (i.getText(c).contains(text)) {
						table.setSelection(i);
						Event e = new Event();
						e.item = i;
						table.notifyListeners(SWT.Selection, e);
						return;
					}
				}
			}
			throw new AssertionError("no row " + text);
		});
	}

	static boolean hasRow(org.eclipse.swt.widgets.Table table, String text) {
		return Fox.ui(() -> {
			for (org.eclipse.swt.widgets.TableItem i : table.getItems()) {
				for (int c = 0; c < Math.max(1, table.getColumnCount()); c++) {
					if (i.getText(c).contains(text)) {
						return true;
					}
				}
			}
			return false;
		});
	}

	/** Clicks the cell of the row whose first column shows the text, as a mouse press does (it selects the row; cell editors start on it). */
	static void clickCell(org.eclipse.swt.widgets.Table table, String row, int column) {
		Fox.ui(() -> {
			org.eclipse.swt.widgets.TableItem i = Fox.first(java.util.Arrays.asList(table.getItems()), x -> row.equals(x.getText(0)));
			assertNotNull(i, "no row " + row);
			table.setSelection(i);
			Event s = new Event();
			s.item = i;
			table.notifyListeners(SWT.Selection, s);
			org.eclipse.swt.graphics.Rectangle r = i.getBounds(column);
			Event e = new Event();
			e.button = 1;
			e.x = r.x + r.width / 2;
			e.y = r.y + r.height / 2;
			table.notifyListeners(SWT.MouseDown, e);
			table.notifyListeners(SWT.MouseUp, e);
		});
	}

	/** The text of the cell of the row whose first column shows the text, or null. */
	static String cell(org.eclipse.swt.widgets.Table table, String row, int column) {
		return Fox.ui(() -> {
			org.eclipse.swt.widgets.TableItem i = Fox.first(java.util.Arrays.asList(table.getItems()), x -> row.equals(x.getText(0)));
			return i == null ? null : i.getText(column);
		});
	}

	/** The name of the first node of the type, or null while the program reloads the configuration. */
	static String nameOf(String descId) {
		try {
			return Fox.node(descId).getName();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Waits until the program has loaded the configuration again (after an undo or an activated import). */
	static void reloaded() {
		Fox.expect("configuration reloaded", () -> {
			try {
				return Fox.loggedIn();
			} catch (RuntimeException e) {
				return false;
			}
		});
		Fox.sleep(500);
	}
}
