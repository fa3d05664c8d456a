/*
 * Drives the database logger editor against the controller. A light dropped on the nodes table is
 * saved into the node's config property and listed again after reopening. The diagnostics
 * statistics, flattened to text, must change when the light is switched between two refreshes, and
 * the space texts must match the editor's config struct. A price table is added, given a list and
 * a definition, emptied, given another unit and currency, then deleted, with each step checked in
 * the controller's pricetable output value read as text. Helpers reach editor fields and methods
 * by name through Ed and look price items up again on every call.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxUtils;
import com.cydalia.foxcfgr.editors.database.DatabaseConfigStruct;
import com.cydalia.foxcfgr.editors.db.DBLoggerEntry;
import com.cydalia.tests.Fox;

/** The database logger: objects to log (dropped from the tree, saved, seen again) and price tables. */
class DBEditorTest {

	@Test
	void droppedObjectIsLoggedAfterSaveAndReopen() {
		Fox.login();
		FoxNode db = Fox.node("fox.db");
		FoxNode light = Fox.node("fox.light");
		Object ed = Ed.open(db);
		Fox.shot("db-open");
		TableViewer nodes = Ed.get(ed, "nodesViewer");
		Ed.drop(Fox.ui(() -> nodes.getTable()), light.getId());
		Ed.save(ed);
		// The id is searched with its quotes, so an id that is only part of a longer one does not
		// count.
		Fox.expect("logger config holds the object", () -> String.valueOf(Ed.prop(db, "config")).contains("\"" + light.getId() + "\""));
		// ed now refers to the reopened editor, and every field below is read from it, not from
		// the closed one.
		ed = Ed.reopen(ed, db);
		TableViewer again = Ed.get(ed, "nodesViewer");
		assertTrue(Fox.ui(() -> ((List<?>) again.getInput()).stream()
				.anyMatch(e -> light.getId().equals(((DBLoggerEntry) e).getId()))), "object not shown after reopening");
		// selecting the object shows its inputs and outputs, by category
		Object entry = Fox.ui(() -> ((List<?>) again.getInput()).stream().filter(e -> light.getId().equals(((DBLoggerEntry) e).getId())).findFirst().get());
		Fox.ui(() -> again.setSelection(new StructuredSelection(entry)));
		Fox.shot("db-object-events");
		CheckboxTreeViewer inputs = Ed.get(ed, "inputsTableViewer");
		CheckboxTreeViewer outputs = Ed.get(ed, "outputsTableViewer");
		// Both trees must have rows, so an object whose inputs or outputs are not shown fails
		// here.
		assertTrue(Fox.ui(() -> inputs.getTree().getItemCount() > 0 && outputs.getTree().getItemCount() > 0), "no inputs or outputs shown");
		Ed.close(ed);
	}

	@Test
	void refreshShowsTheNewDiagnostics() {
		Fox.login();
		FoxNode db = Fox.node("fox.db");
		FoxNode light = Fox.node("fox.light");
		Object ed = Ed.open(db);
		Fox.ui(() -> {
			// The diagnostics page is tab index 2 of the first TabFolder under the part's widget.
			TabFolder tabs = Fox.controls((Composite) Fox.partOf(ed).getWidget(), TabFolder.class).get(0);
			tabs.setSelection(2);
		});
		// The first refresh gives the baseline text, so the comparison below sees only what
		// changed after the switch.
		refresh(ed, db);
		String first = statistics(ed);
		// the light switched: the controller records new values
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { light.getId() }, "sw", "1"));
		Fox.sleep(500);
		refresh(ed, db);
		Fox.shot("db-diagnostics");
		// The whole flattened text is compared, so a change in any cell of any row passes.
		assertNotEquals(first, statistics(ed), "diagnostics not refreshed");
		Ed.close(ed);
	}

	@Test
	void diagnosticsShowTotalAndAvailableSpace() {
		Fox.login();
		FoxNode db = Fox.node("fox.db");
		Object ed = Ed.open(db);
		refresh(ed, db);
		DatabaseConfigStruct dbcs = Ed.get(ed, "dbcs");
		// Both texts must equal FoxUtils' formatting of the struct's values, so a different unit
		// or rounding in the editor fails the test.
		assertEquals(FoxUtils.getFormattedSizeWithUnit(dbcs.getTotalSpace()), Fox.ui(() -> ((Text) Ed.get(ed, "totalStorageSpaceText")).getText()));
		assertEquals(FoxUtils.getFormattedSizeWithUnit(dbcs.getFreeSpace()), Fox.ui(() -> ((Text) Ed.get(ed, "availableSpaceText")).getText()));
		Ed.close(ed);
	}

	/** The price table of that name as the editor read it from the controller (null if none). */
	private static Object table(Object ed, String name) {
		// getPriceTables and getName are called by name through Ed.invoke. The first table with an
		// equal name is returned, and no match gives null.
		return Fox.ui(() -> ((List<?>) Ed.invoke(Ed.get(ed, "ptContainer"), "getPriceTables")).stream()
				.filter(t -> name.equals(Ed.invoke(t, "getName"))).findFirst().orElse(null));
	}

	/** The first price list of the table, or the first definition of that list, as the editor holds it (null if none). */
	private static Object priceItem(Object ed, boolean definition) {
		// Always looks in the table named "Tariff W12", the one the price table test adds.
		Object table = table(ed, "Tariff W12");
		List<?> lists = table == null ? null : (List<?>) Ed.invoke(table, "getPriceLists");
		// With definition false the lists themselves are used; with true the first list's
		// definitions are used. For example, a table with one list and no definitions gives an
		// empty list and so null below.
		List<?> items = lists == null || lists.isEmpty() || !definition ? lists : (List<?>) Ed.invoke(lists.get(0), "getPriceDefs");
		return items == null || items.isEmpty() ? null : items.get(0);
	}

	/** Selects the price list or definition once the editor shows it and presses Delete, in one UI step (a reply rebuilds the tables). */
	private static void deletePriceItem(Object ed, boolean definition) {
		TreeViewer v = Ed.get(ed, "priceListViewer");
		// Lookup, selection and deletion all run inside the condition. It returns false, and
		// deletes nothing, until the viewer has an item for the current object.
		Fox.expect("price item shown", () -> {
			Object item = priceItem(ed, definition);
			if (item == null || v.testFindItem(item) == null) {
				return false;
			}
			v.setSelection(new StructuredSelection(item));
			// The same editor method is invoked for a list and for a definition, after the
			// selection has been set.
			Ed.invoke(ed, "deletePriceDefinition");
			return true;
		});
	}

	/** Presses Refresh on the diagnostics page and waits for the controller's answer. */
	private static void refresh(Object ed, FoxNode db) {
		// The count is taken before the click, so only an answer arriving afterwards can raise it
		// above before.
		int before = diags(db);
		Ed.click(ed, "Refresh");
		Fox.expect("diagnostics answered", () -> diags(db) > before);
		Fox.sleep(300);
	}

	private static int diags(FoxNode db) {
		// An answer is an updateVals event equal to the node id followed by ";diag"; for id 42
		// that is "42;diag".
		return (int) Fox.events("updateVals").stream().filter(d -> (db.getId() + ";diag").equals(d)).count();
	}

	/** Every cell of the statistics tree, all rows expanded. */
	private static String statistics(Object ed) {
		TreeViewer v = Ed.get(ed, "statisticsTreeViewer");
		return Fox.ui(() -> {
			// Expanding first makes the child rows exist as TreeItems before they are walked.
			v.expandAll();
			StringBuilder b = new StringBuilder();
			cells(v.getTree().getItems(), v.getTree().getColumnCount(), b);
			return b.toString();
		});
	}

	/**
	 * Depth first: each row's cells are joined with '|' and ended with a newline, then its
	 * children follow. One row with cells a and b gives "a|b|\n".
	 */
	private static void cells(TreeItem[] items, int columns, StringBuilder b) {
		for (TreeItem i : items) {
			for (int c = 0; c < columns; c++) {
				b.append(i.getText(c)).append('|');
			}
			b.append('\n');
			cells(i.getItems(), columns, b);
		}
	}

	@Test
	void addedPriceTableComesBackFromTheController() {
		Fox.login();
		FoxNode db = Fox.node("fox.db");
		Object ed = Ed.open(db);
		// Invoked asynchronously because the method opens a dialog that the test must then find by
		// title and press.
		Fox.async(() -> Ed.invoke(ed, "addPriceTable"));
		Shell dlg = Fox.dialog("price table", 5000);
		assertNotNull(dlg, "no add price table dialog");
		Fox.ui(() -> Fox.controls(dlg, Text.class).get(0).setText("Tariff W12"));
		Fox.shot("db-addpricetable");
		Fox.press(dlg, "OK");
		Fox.expect("price table kept by the controller",
				() -> String.valueOf(db.getOutputValues().get("pricetable")).contains("Tariff W12"));
		// a price list added to the table changes that table; delete removes it
		Fox.expect("price table read by the editor", () -> table(ed, "Tariff W12") != null);
		Object table = table(ed, "Tariff W12");
		Fox.async(() -> Ed.invoke(ed, "addPriceTableList", table));
		Shell list = Fox.dialog(null, 5000);
		assertNotNull(list, "no add price list dialog");
		Fox.press(list, "OK");
		Fox.expect("price list in the controller's table", () -> String.valueOf(db.getOutputValues().get("pricetable")).contains("\"from\""));
		// Split with limit -1 keeps trailing empty parts, so n occurrences give n+1 parts. One
		// table gives 1, and a copied table would give 2.
		assertEquals(1, String.valueOf(db.getOutputValues().get("pricetable")).split("Tariff W12", -1).length - 1, "table copied");
		// The table is looked up again before selecting it, as the reply to the added list may
		// have replaced the object.
		Fox.ui(() -> ((TableViewer) Ed.get(ed, "priceTableViewer")).setSelection(new StructuredSelection(table(ed, "Tariff W12"))));
		// a price definition added to the list and then deleted, and the list deleted: each changes the controller's table
		Fox.expect("price list read by the editor", () -> priceItem(ed, false) != null);
		// Both arguments are looked up at the moment of the call: the current table and its first
		// list.
		Fox.async(() -> Ed.invoke(ed, "addPriceTableDef", table(ed, "Tariff W12"), priceItem(ed, false)));
		Shell def = Fox.dialog(null, 5000);
		assertNotNull(def, "no add price definition dialog");
		Fox.press(def, "OK");
		// "\"priceDefs\":[{" holds only when the definitions array is not empty, and after
		// deletion the check is for the empty array.
		Fox.expect("price definition in the controller's table", () -> String.valueOf(db.getOutputValues().get("pricetable")).contains("\"priceDefs\":[{"));
		deletePriceItem(ed, true);
		Fox.expect("price definition deleted in the controller", () -> String.valueOf(db.getOutputValues().get("pricetable")).contains("\"priceDefs\":[]"));
		deletePriceItem(ed, false);
		// The list counts as deleted once no "from" key remains anywhere in the value.
		Fox.expect("price list deleted in the controller", () -> !String.valueOf(db.getOutputValues().get("pricetable")).contains("\"from\""));
		// another unit and currency picked for the table reach the controller
		Combo unit = Ed.get(ed, "unitCombo");
		Combo currency = Ed.get(ed, "currencyCombo");
		Fox.ui(() -> {
			// select alone sends no Selection event, so one is sent for each combo to reach its
			// listeners.
			unit.select(1);
			unit.notifyListeners(SWT.Selection, new Event());
			currency.select(1);
			currency.notifyListeners(SWT.Selection, new Event());
		});
		// The text must hold the currency exactly as the combo shows it, directly followed by
		// "m3/s" as the unit, the entry at index 1.
		Fox.expect("unit and currency kept by the controller", () -> String.valueOf(db.getOutputValues().get("pricetable"))
				.contains("\"currency\":\"" + currency.getText() + "\",\"unit\":\"m3/s\""));
		Ed.call(ed, "deletePriceTable");
		Fox.expect("price table deleted in the controller",
				() -> !String.valueOf(db.getOutputValues().get("pricetable")).contains("Tariff W12"));
		Ed.close(ed);
	}
}
