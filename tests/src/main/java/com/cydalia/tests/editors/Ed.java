package com.cydalia.tests.editors;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** What the editor tests of this package share: run an editor's own (private) methods, read its fields, save, reopen. */
final class Ed {

	private Ed() {
	}

	/** Runs the editor's method of that name (as its button or menu does) on the UI thread. */
	static Object call(Object o, String name, Object... args) {
		return Fox.ui(() -> invoke(o, name, args));
	}

	static Object invoke(Object o, String name, Object... args) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(o, args);
					} catch (InvocationTargetException e) {
						throw new IllegalStateException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + name + " in " + o.getClass());
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + o.getClass());
	}

	/** Saves the editor as the Save command does (its @Persist method through the part service). */
	static void save(Object editor) {
		MPart p = Fox.partOf(editor);
		Fox.ui(() -> {
			p.setDirty(true);
			Fox.parts().savePart(p, false);
		});
	}

	/** Closes the editor without saving. */
	static void close(Object editor) {
		MPart p = Fox.partOf(editor);
		if (p != null) {
			Fox.ui(() -> {
				p.setDirty(false);
				Fox.parts().hidePart(p, true);
			});
		}
	}

	/** Closes the editor and opens the node's editor again (reading what the stand-in holds now). */
	static Object reopen(Object editor, FoxNode node) {
		close(editor);
		Fox.sleep(200);
		return open(node);
	}

	static String prop(FoxNode n, String key) {
		return Fox.ui(() -> (String) n.getPropertyValues().get(key));
	}

	/** Sets the node's property as the Properties view does and waits until the controller's answer has set it. */
	static void setProp(FoxNode n, String key, String value) {
		Fox.ui(() -> Fox.fox().sendUpdateProperty(key, value, n.getId()));
		Fox.expect(key + " of " + n.getName() + " set to " + value, () -> String.valueOf(value).equals(prop(n, key)));
	}

	/** Checks the node's box in the check-box tree of the dialog as a click does. */
	static void check(org.eclipse.swt.widgets.Shell dlg, FoxNode node) {
		checkRow(dlg, node);
	}

	/** Checks the box of the row showing the element in the dialog's check-box tree as a click does. */
	static void checkRow(org.eclipse.swt.widgets.Shell dlg, Object node) {
		Fox.ui(() -> {
			org.eclipse.swt.widgets.Tree tree = Fox.controls(dlg, org.eclipse.swt.widgets.Tree.class).get(0);
			org.eclipse.swt.widgets.TreeItem item = find(tree.getItems(), node);
			if (item == null) {
				throw new AssertionError("no " + node + " in the dialog");
			}
			item.setChecked(true);
			org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
			e.item = item;
			e.detail = SWT.CHECK;
			tree.notifyListeners(SWT.Selection, e);
		});
	}

	private static org.eclipse.swt.widgets.TreeItem find(org.eclipse.swt.widgets.TreeItem[] items, Object data) {
		for (org.eclipse.swt.widgets.TreeItem i : items) {
			if (i.getData() == data) {
				return i;
			}
			org.eclipse.swt.widgets.TreeItem r = find(i.getItems(), data);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/** Opens the node's editor by double-click in the tree, expanding its ancestors first so the tree shows it. */
	static Object open(FoxNode node) {
		java.util.List<FoxNode> path = new java.util.ArrayList<>();
		Fox.ui(() -> path(Fox.fox().getFoxConf().getConfig(), node, path));
		org.eclipse.jface.viewers.TreeViewer v = Fox.select(node);
		Fox.ui(() -> {
			for (FoxNode a : path) {
				v.setExpandedState(a, true);
			}
		});
		return Fox.openEditor(node);
	}

	private static boolean path(java.util.List<FoxNode> nodes, FoxNode node, java.util.List<FoxNode> path) {
		for (FoxNode n : nodes == null ? java.util.List.<FoxNode>of() : nodes) {
			if (n == node) {
				return true;
			}
			path.add(n);
			if (path(n.getFoxNodes(), node, path)) {
				return true;
			}
			path.remove(path.size() - 1);
		}
		return false;
	}

	/** Drops the text (";"-separated node ids, as the object tree drags them) on the control's drop target. */
	static void drop(org.eclipse.swt.widgets.Control c, String text) {
		Fox.ui(() -> {
			org.eclipse.swt.dnd.DropTarget dt = (org.eclipse.swt.dnd.DropTarget) c.getData(org.eclipse.swt.dnd.DND.DROP_TARGET_KEY);
			if (dt == null) {
				throw new AssertionError("no drop target on " + c);
			}
			try {
				Class<?> dnd = Class.forName("org.eclipse.swt.dnd.DNDEvent");
				java.lang.reflect.Constructor<?> k = dnd.getDeclaredConstructor();
				k.setAccessible(true);
				org.eclipse.swt.widgets.Event e = (org.eclipse.swt.widgets.Event) k.newInstance();
				e.widget = dt;
				e.display = c.getDisplay();
				e.data = text;
				e.detail = org.eclipse.swt.dnd.DND.DROP_COPY;
				acc(dnd.getField("dataType")).set(e, org.eclipse.swt.dnd.TextTransfer.getInstance().getSupportedTypes()[0]);
				acc(dnd.getField("operations")).set(e, org.eclipse.swt.dnd.DND.DROP_COPY);
				acc(dnd.getField("feedback")).set(e, 0);
				java.lang.reflect.Constructor<?> dk = org.eclipse.swt.dnd.DropTargetEvent.class.getDeclaredConstructor(dnd);
				dk.setAccessible(true);
				org.eclipse.swt.dnd.DropTargetEvent de = (org.eclipse.swt.dnd.DropTargetEvent) dk.newInstance(e);
				for (org.eclipse.swt.dnd.DropTargetListener l : dt.getDropListeners()) {
					l.drop(de);
				}
			} catch (ReflectiveOperationException x) {
				throw new IllegalStateException(x);
			}
		});
	}

	private static Field acc(Field f) {
		f.setAccessible(true);
		return f;
	}

	/** Selects (as a click does) the first row of the dialog's first tree whose element matches; returns that element. */
	static Object pick(org.eclipse.swt.widgets.Shell dlg, java.util.function.Predicate<Object> p) {
		return Fox.ui(() -> {
			org.eclipse.swt.widgets.Tree tree = Fox.controls(dlg, org.eclipse.swt.widgets.Tree.class).get(0);
			org.eclipse.swt.widgets.TreeItem item = find(tree.getItems(), p);
			if (item == null) {
				throw new AssertionError("nothing to pick in " + dlg.getText());
			}
			tree.setSelection(item);
			org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
			e.item = item;
			tree.notifyListeners(SWT.Selection, e);
			return item.getData();
		});
	}

	private static org.eclipse.swt.widgets.TreeItem find(org.eclipse.swt.widgets.TreeItem[] items, java.util.function.Predicate<Object> p) {
		for (org.eclipse.swt.widgets.TreeItem i : items) {
			if (i.getData() != null && p.test(i.getData())) {
				return i;
			}
			org.eclipse.swt.widgets.TreeItem r = find(i.getItems(), p);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/** Runs the editor's rename action on its selected row and types the new name into RenameDlg. */
	static void rename(Object editor, String newName) {
		Fox.async(() -> invoke(editor, "rename"));
		org.eclipse.swt.widgets.Shell dlg = Fox.dialog(null, 5000);
		if (dlg == null) {
			throw new AssertionError("no rename dialog");
		}
		Fox.ui(() -> Fox.controls(dlg, org.eclipse.swt.widgets.Text.class).get(0).setText(newName));
		Fox.press(dlg, "OK");
	}

	/** Presses and releases the key on the control. */
	static void key(org.eclipse.swt.widgets.Control c, int keyCode) {
		Fox.ui(() -> {
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
				e.keyCode = keyCode;
				c.notifyListeners(type, e);
			}
		});
	}

	/** Runs the editor's method that opens the object picker, checks the node in it and presses OK. */
	static void pickObject(Object editor, String method, String title, FoxNode node) {
		Fox.async(() -> invoke(editor, method));
		org.eclipse.swt.widgets.Shell dlg = Fox.dialog(title, 5000);
		if (dlg == null) {
			throw new AssertionError("no dialog " + title);
		}
		check(dlg, node);
		Fox.shot("pick-" + node.getDescId());
		Fox.press(dlg, "OK");
	}

	/** Presses the editor's image button with the tooltip (as a click does). */
	static void click(Object editor, String tooltip) {
		click(editor, tooltip, 0);
	}

	/** Presses the n-th (from 0) of the editor's image buttons with the tooltip. */
	static void click(Object editor, String tooltip, int n) {
		Fox.ui(() -> {
			org.eclipse.swt.widgets.Composite c = (org.eclipse.swt.widgets.Composite) Fox.partOf(editor).getWidget();
			java.util.List<com.cydalia.foxcfgr.ui.ImageButton> bs = new java.util.ArrayList<>();
			for (com.cydalia.foxcfgr.ui.ImageButton x : Fox.controls(c, com.cydalia.foxcfgr.ui.ImageButton.class)) {
				if (x.getToolTipText() != null && x.getToolTipText().toLowerCase().startsWith(tooltip.toLowerCase())) {
					bs.add(x);
				}
			}
			com.cydalia.foxcfgr.ui.ImageButton b = bs.size() > n ? bs.get(n) : null;
			if (b == null) {
				throw new AssertionError("no button " + tooltip);
			}
			b.notifyListeners(SWT.MouseDown, new org.eclipse.swt.widgets.Event());
			b.notifyListeners(SWT.MouseUp, new org.eclipse.swt.widgets.Event());
		});
	}

	/** A chart editor: its DB logger taken away and chosen again in the object picker, as the stand-in then holds it. */
	static void chartLogger(String descId) {
		Fox.login();
		FoxNode chart = Fox.node(descId);
		FoxNode db = Fox.node("fox.db");
		Object ed = open(chart);
		Fox.shot("chart-" + descId);
		call(ed, "deleteDBLogger");
		// the column and pie charts send the removal with the next save
		save(ed);
		Fox.expect("logger removed", () -> "".equals(prop(chart, "dblogger")));
		pickObject(ed, "addDBLogger", "logger", db);
		Fox.expect("logger set again", () -> db.getId().equals(prop(chart, "dblogger")));
		Fox.expect("structure read again", () -> String.valueOf(chart.getOutputValues().get("config")).contains("foxCores"));
		close(ed);
	}

	/** Sets a field of the object (the editors keep their state in private fields). */
	static void set(Object o, String name, Object value) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(o, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + o.getClass());
	}

	/** The labels of a viewer's tree, depth first, ";"-separated (all rows expanded). */
	static String labels(Object editor, String viewerField) {
		org.eclipse.jface.viewers.TreeViewer v = get(editor, viewerField);
		return Fox.ui(() -> {
			v.expandAll();
			StringBuilder b = new StringBuilder();
			labels(v.getTree().getItems(), b);
			return b.toString();
		});
	}

	private static void labels(org.eclipse.swt.widgets.TreeItem[] items, StringBuilder b) {
		for (org.eclipse.swt.widgets.TreeItem i : items) {
			b.append(i.getText()).append(';');
			labels(i.getItems(), b);
		}
	}
}
