package com.cydalia.tests.editors;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.TreeViewer;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** What the editor tests of issue 11 share: open a nested node's editor, run an editor's own methods, save, reopen. */
final class Ed11 {

	private Ed11() {
	}

	/** Expands the tree down to the node (it may sit in closed folders), then opens its editor by double-click. */
	static Object open(FoxNode node) {
		TreeViewer v = Fox.select(node);
		List<FoxNode> path = new ArrayList<>();
		Fox.ui(() -> path(Fox.fox().getFoxConf().getConfig(), node, path));
		Fox.ui(() -> {
			for (FoxNode n : path) {
				v.setExpandedState(n, true);
			}
		});
		return Fox.openEditor(node);
	}

	private static boolean path(List<FoxNode> nodes, FoxNode node, List<FoxNode> path) {
		for (FoxNode n : nodes) {
			if (n == node) {
				return true;
			}
			if (n.getFoxNodes() != null) {
				path.add(n);
				if (path(n.getFoxNodes(), node, path)) {
					return true;
				}
				path.remove(path.size() - 1);
			}
		}
		return false;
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

	/** Drops the text (node ids joined by ";", as the object tree drags them) on the control as a drag and drop does. */
	static void drop(org.eclipse.swt.widgets.Control target, String ids) {
		Fox.ui(() -> {
			org.eclipse.swt.dnd.DropTarget dt = (org.eclipse.swt.dnd.DropTarget) target.getData(org.eclipse.swt.dnd.DND.DROP_TARGET_KEY);
			try {
				java.lang.reflect.Constructor<?> c = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, dt.getClass().getClassLoader()).getDeclaredConstructor();
				c.setAccessible(true);
				org.eclipse.swt.widgets.Event e = (org.eclipse.swt.widgets.Event) c.newInstance();
				e.widget = dt;
				e.data = ids;
				e.detail = org.eclipse.swt.dnd.DND.DROP_COPY;
				java.lang.reflect.Field f = e.getClass().getDeclaredField("dataType");
				f.setAccessible(true);
				f.set(e, org.eclipse.swt.dnd.TextTransfer.getInstance().getSupportedTypes()[0]);
				java.lang.reflect.Field ops = e.getClass().getDeclaredField("operations");
				ops.setAccessible(true);
				ops.set(e, org.eclipse.swt.dnd.DND.DROP_COPY | org.eclipse.swt.dnd.DND.DROP_MOVE);
				dt.notifyListeners(org.eclipse.swt.dnd.DND.Drop, e);
			} catch (ReflectiveOperationException x) {
				throw new IllegalStateException(x);
			}
		});
	}

	/** Checks the node's box in the check-box tree of the dialog as a click does (the tree expanded first). */
	static void check(org.eclipse.swt.widgets.Shell dlg, FoxNode node) {
		Fox.ui(() -> {
			org.eclipse.swt.widgets.Tree tree = Fox.controls(dlg, org.eclipse.swt.widgets.Tree.class).get(0);
			expand(tree.getItems());
			org.eclipse.swt.widgets.TreeItem item = find(tree.getItems(), node);
			if (item == null) {
				throw new AssertionError("no " + node.getName() + " in the dialog");
			}
			item.setChecked(true);
			org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
			e.item = item;
			e.detail = org.eclipse.swt.SWT.CHECK;
			tree.notifyListeners(org.eclipse.swt.SWT.Selection, e);
		});
	}

	private static void expand(org.eclipse.swt.widgets.TreeItem[] items) {
		for (org.eclipse.swt.widgets.TreeItem i : items) {
			org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
			e.item = i;
			i.getParent().notifyListeners(org.eclipse.swt.SWT.Expand, e);
			i.setExpanded(true);
			expand(i.getItems());
		}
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

	static void set(Object o, String name, Object value) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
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

	/** A screenshot of the screen, to shots/<name>.png under the working directory of the run. */
	static void shot(String name) {
		Fox.sleep(300);
		Fox.ui(() -> {
			org.eclipse.swt.graphics.Rectangle b = Fox.display().getBounds();
			org.eclipse.swt.graphics.Image img = new org.eclipse.swt.graphics.Image(Fox.display(), b.width, b.height);
			org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(Fox.display());
			gc.copyArea(img, 0, 0);
			gc.dispose();
			org.eclipse.swt.graphics.ImageData d = img.getImageData();
			img.dispose();
			new java.io.File("shots").mkdirs();
			org.eclipse.swt.graphics.ImageLoader l = new org.eclipse.swt.graphics.ImageLoader();
			l.data = new org.eclipse.swt.graphics.ImageData[] { d };
			l.save("shots/" + name + ".png", org.eclipse.swt.SWT.IMAGE_PNG);
		});
	}
}
