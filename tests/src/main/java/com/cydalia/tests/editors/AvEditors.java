package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.AbstractEditor;
import com.cydalia.foxcfgr.ui.ImageButton;
import com.cydalia.tests.Fox;

/** What the editor tests of this package share: open a node's editor, add and delete a table row, close it. */
final class AvEditors {

	private AvEditors() {
	}

	/** Logs in, opens the editor of the first node of the type by double-click, and returns it. */
	static <T> T open(String descId, Class<T> type) {
		Fox.login();
		FoxNode n = Fox.node(descId);
		assertNotNull(n, "no node " + descId);
		reveal(n);
		Object e = Fox.openEditor(n);
		Fox.sleep(300);
		return type.cast(e);
	}

	/** Expands the node's ancestors in its tree (as the program's revealFoxNode handler does), so a selection can reach it. */
	static void reveal(FoxNode n) {
		TreeViewer v = Fox.select(n);
		Fox.ui(() -> {
			List<FoxNode> path = new ArrayList<>();
			for (FoxNode p = n.getParent(); p != null; p = p.getParent()) {
				path.add(0, p);
			}
			for (FoxNode p : path) {
				v.setExpandedState(p, true);
			}
		});
	}

	static Composite widget(AbstractEditor e) {
		return Fox.ui(() -> (Composite) e.getMPart().getWidget());
	}

	/** Closes the editor without saving. */
	static void close(AbstractEditor e) {
		Fox.ui(() -> {
			MPart p = e.getMPart();
			p.setDirty(false);
			Fox.parts().hidePart(p, true);
		});
		Fox.sleep(200);
	}

	/** Clicks the image button whose tooltip starts with the text, as a mouse press does. */
	static void click(AbstractEditor e, String tooltip) {
		Fox.ui(() -> {
			ImageButton b = Fox.first(Fox.controls(widget(e), ImageButton.class),
					x -> x.getToolTipText() != null && x.getToolTipText().startsWith(tooltip));
			assertNotNull(b, "no button " + tooltip);
			Event ev = new Event();
			ev.button = 1;
			b.notifyListeners(SWT.MouseDown, ev);
		});
	}

	/** Like click, for a button that opens a modal dialog. */
	static void clickAsync(AbstractEditor e, String tooltip) {
		Fox.async(() -> click(e, tooltip));
	}

	/** Types into the n-th text field of the open dialog and presses OK. */
	static void fillAndOk(Shell d, String... texts) {
		assertNotNull(d, "no dialog");
		Fox.ui(() -> {
			List<Text> t = Fox.controls(d, Text.class);
			for (int i = 0; i < texts.length; i++) {
				if (texts[i] != null) {
					t.get(i).setText(texts[i]);
				}
			}
		});
		Fox.press(d, "OK");
		Fox.sleep(200);
	}

	/** Saves the editor through the part service (its @Persist method). */
	static void save(AbstractEditor e) {
		Fox.ui(() -> Fox.parts().savePart(e.getMPart(), false));
	}

	/** The node's property as the program holds it after the controller's answer. */
	static String prop(String descId, String key) {
		return Fox.ui(() -> {
			Object v = Fox.node(descId).getProperty(key);
			return v == null ? null : v.toString();
		});
	}

	/** Waits until the node's property (updated from the stand-in's answer) contains the text. */
	static void expectProp(String descId, String key, String part) {
		Fox.expect(key + " of " + descId + " has " + part, () -> {
			Object v = Fox.node(descId).getProperty(key);
			return v != null && v.toString().contains(part);
		});
	}

	static Table table(AbstractEditor e, int index) {
		return Fox.ui(() -> Fox.controls(widget(e), Table.class).get(index));
	}

	static int rows(AbstractEditor e, int index) {
		return Fox.ui(() -> table(e, index).getItemCount());
	}

	/**
	 * A row added by the editor's add button and saved is in the node's property (it holds the marker), seen again on
	 * reopening; the row selected and deleted is saved away.
	 */
	static void addAndDeleteRow(String descId, Class<? extends AbstractEditor> type, String add, String delete, String property, String marker) {
		AbstractEditor e = open(descId, type);
		int before = rows(e, 0);
		click(e, add);
		assertEquals(before + 1, rows(e, 0));
		save(e);
		expectProp(descId, property, marker);
		close(e);
		AbstractEditor again = open(descId, type);
		Fox.shot(descId.substring(4) + "-added");
		assertEquals(before + 1, rows(again, 0));
		Fox.ui(() -> {
			table(again, 0).select(before);
			table(again, 0).notifyListeners(SWT.Selection, new Event());
		});
		click(again, delete);
		assertEquals(before, rows(again, 0));
		save(again);
		Fox.expect("row gone", () -> !String.valueOf(Fox.node(descId).getProperty(property)).contains(marker));
		close(again);
	}
}
