package com.cydalia.tests.views;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import com.cydalia.tests.Fox;

/** What the view tests share: show a part, run a command as its menu item does. */
final class Views {

	private Views() {
	}

	/** Shows the part (by id) and returns its object. */
	static <T> T show(String partId, Class<T> type) {
		return Fox.ui(() -> type.cast(Fox.parts().showPart(partId, EPartService.PartState.ACTIVATE).getObject()));
	}

	/** Runs the command in the active part's context as its menu or tool item does; returns the handler's result. */
	static Object command(String id, Map<String, Object> params) {
		return Fox.ui(() -> {
			MPart p = Fox.parts().getActivePart();
			IEclipseContext ctx = p != null && p.getContext() != null ? p.getContext() : Fox.windowContext();
			ParameterizedCommand cmd = ctx.get(ECommandService.class).createCommand(id, params);
			return ctx.get(EHandlerService.class).executeHandler(cmd, ctx);
		});
	}

	/** Sends a key press to the control as the keyboard does. */
	static void key(Control c, int keyCode, int stateMask) {
		key(c, SWT.KeyDown, keyCode, stateMask);
	}

	/** Sends a key event (SWT.KeyDown or SWT.KeyUp) to the control. */
	static void key(Control c, int type, int keyCode, int stateMask) {
		Fox.ui(() -> {
			Event e = new Event();
			e.keyCode = keyCode;
			e.character = (char) keyCode;
			e.stateMask = stateMask;
			c.notifyListeners(type, e);
		});
	}

	/** Opens the control's context menu (and submenus along the path) and clicks the item with the last label. */
	static void menu(Control c, String... labels) {
		Fox.ui(() -> {
			Menu m = c.getMenu();
			MenuItem item = null;
			for (String label : labels) {
				m.notifyListeners(SWT.Show, new Event());
				item = null;
				for (MenuItem i : m.getItems()) {
					if (i.getText().replace("&", "").startsWith(label)) {
						item = i;
					}
				}
				if (item == null) {
					throw new AssertionError("no menu item " + label);
				}
				if (item.getMenu() != null) {
					m = item.getMenu();
				}
			}
			item.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** The node as the controller stand-in saved it (its state file in the working directory), or null. */
	static JsonNode saved(String id) {
		try {
			JsonNode st = new ObjectMapper().readTree(Files.readAllBytes(Path.of("data", "configs", "current.cfg")));
			return find(st.path("cores").path(0).path("nodes"), id);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JsonNode find(JsonNode nodes, String id) {
		for (JsonNode n : nodes) {
			if (id.equals(n.path("id").asText())) {
				return n;
			}
			JsonNode c = find(n.path("foxNodes"), id);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** The node with the name below the parent in the program's tree, or null. */
	static com.cydalia.access.FoxNode child(com.cydalia.access.FoxNode parent, String name) {
		return Fox.ui(() -> {
			for (com.cydalia.access.FoxNode n : parent.getFoxNodes()) {
				if (name.equals(n.getName())) {
					return n;
				}
			}
			return null;
		});
	}

	/** Adds a node below the parent as the program does (a fixture of a test) and waits for it in the tree. */
	static com.cydalia.access.FoxNode add(com.cydalia.access.FoxNode parent, String descId, String name) {
		Fox.ui(() -> Fox.fox().sendAddNode(descId, parent.getId(), name, ""));
		Fox.expect("added " + name, () -> child(parent, name) != null);
		return child(parent, name);
	}

	/** Selects the node in its tree. */
	static org.eclipse.jface.viewers.TreeViewer select(com.cydalia.access.FoxNode node) {
		return Fox.select(node);
	}

	/** Clicks the tool item of the model element (handled or direct) as the mouse does; check items toggle. */
	static void tool(String elementId) {
		Fox.ui(() -> {
			org.eclipse.swt.widgets.ToolItem t = toolItem(elementId);
			if (t == null) {
				throw new AssertionError("tool item not shown: " + elementId);
			}
			if ((t.getStyle() & SWT.CHECK) != 0) {
				t.setSelection(!t.getSelection());
			}
			t.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** Every item of the tree, depth first. */
	static java.util.List<org.eclipse.swt.widgets.TreeItem> items(org.eclipse.swt.widgets.Tree tree) {
		java.util.List<org.eclipse.swt.widgets.TreeItem> r = new java.util.ArrayList<>();
		for (org.eclipse.swt.widgets.TreeItem i : tree.getItems()) {
			collect(i, r);
		}
		return r;
	}

	private static void collect(org.eclipse.swt.widgets.TreeItem i, java.util.List<org.eclipse.swt.widgets.TreeItem> r) {
		r.add(i);
		for (org.eclipse.swt.widgets.TreeItem c : i.getItems()) {
			collect(c, r);
		}
	}

	/** The text on the clipboard. */
	static String clipboard() {
		return Fox.ui(() -> {
			org.eclipse.swt.dnd.Clipboard cb = new org.eclipse.swt.dnd.Clipboard(Fox.display());
			try {
				return (String) cb.getContents(org.eclipse.swt.dnd.TextTransfer.getInstance());
			} finally {
				cb.dispose();
			}
		});
	}

	/** A private field of a part (its viewer), as the part's own code reaches it. */
	static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The widget of a tool item in a part's toolbar (EModelService.find does not look into parts). */
	static org.eclipse.swt.widgets.ToolItem toolItem(String elementId) {
		return Fox.ui(() -> {
			java.util.List<org.eclipse.e4.ui.model.application.ui.menu.MToolItem> l = Fox.models().findElements(Fox.application(), elementId,
					org.eclipse.e4.ui.model.application.ui.menu.MToolItem.class, null,
					org.eclipse.e4.ui.workbench.modeling.EModelService.ANYWHERE | org.eclipse.e4.ui.workbench.modeling.EModelService.IN_PART);
			return l.isEmpty() ? null : (org.eclipse.swt.widgets.ToolItem) l.get(0).getWidget();
		});
	}
}
