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
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import com.cydalia.tests.Fox;

/** What the view tests share: show a part, run a command as its menu item does, take a screenshot. */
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

	/** Writes a screenshot of the screen into the folder named by the environment variable FOX_SHOTS, if set. */
	static void shot(String name) {
		String dir = System.getenv("FOX_SHOTS");
		if (dir == null) {
			return;
		}
		Fox.sleep(300);
		Fox.ui(() -> {
			Display d = Fox.display();
			Image img = new Image(d, d.getBounds());
			GC gc = new GC(d);
			gc.copyArea(img, 0, 0);
			gc.dispose();
			ImageLoader l = new ImageLoader();
			l.data = new org.eclipse.swt.graphics.ImageData[] { img.getImageData() };
			l.save(dir + "/" + name + ".png", SWT.IMAGE_PNG);
			img.dispose();
		});
	}

	/** Sends a key press to the control as the keyboard does. */
	static void key(Control c, int keyCode, int stateMask) {
		Fox.ui(() -> {
			Event e = new Event();
			e.keyCode = keyCode;
			e.character = (char) keyCode;
			e.stateMask = stateMask;
			c.notifyListeners(SWT.KeyDown, e);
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

	/** Selects the node in its tree after expanding its ancestors (the tree makes items only for expanded nodes). */
	static org.eclipse.jface.viewers.TreeViewer select(com.cydalia.access.FoxNode node) {
		org.eclipse.jface.viewers.TreeViewer v = Fox.select(node);
		Fox.ui(() -> {
			java.util.LinkedList<com.cydalia.access.FoxNode> up = new java.util.LinkedList<>();
			for (com.cydalia.access.FoxNode p = node.getParent(); p != null; p = p.getParent()) {
				up.addFirst(p);
			}
			for (com.cydalia.access.FoxNode p : up) {
				v.setExpandedState(p, true);
			}
			v.setSelection(new org.eclipse.jface.viewers.StructuredSelection(node), true);
		});
		return v;
	}
}
