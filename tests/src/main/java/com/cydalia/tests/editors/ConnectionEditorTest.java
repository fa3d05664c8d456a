package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxConnection;
import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.ConnectionEditorPart;
import com.cydalia.foxcfgr.editors.connection.ConnectionContainer;
import com.cydalia.foxcfgr.editors.connection.ConnectionField;
import com.cydalia.foxcfgr.editors.connection.ConnectionLine;
import com.cydalia.foxcfgr.editors.connection.FigureCanvas;
import com.cydalia.foxcfgr.editors.connection.FigureContainer;
import com.cydalia.foxcfgr.editors.connection.NodeFigure;
import com.cydalia.foxcfgr.handlers.ZoomHandler;
import com.cydalia.tests.Fox;

/** The connection editor: nodes dropped from the tree, a connection drawn and deleted, the view saved, the sub-key dialog, the toolbar toggles and the zoom menu. */
class ConnectionEditorTest {

	private static final String CMD = "com.cydalia.foxcfgr.command.connectioneditor.";

	@Test
	void dropConnectDeleteAndSaveView() {
		Fox.login();
		FoxNode n = Fox.node("fox.connectioneditor");
		ConnectionEditorPart ed = open(n);
		FigureContainer root = ed.getRoot();
		FoxNode light = Fox.node("fox.light");
		FoxNode dim = Fox.node("fox.dimlight");
		ConnectionLine line = connect(root, light, "pw", dim, "cl");
		Fox.shot("connection-editor-connected");
		// a click on the line selects it, Delete on the canvas deletes what is selected
		Fox.ui(() -> line.setSelection(true));
		Ed.key(Ed.get(ed, "canvas"), SWT.DEL);
		Fox.expect("connection deleted in the stand-in", () -> find(light, "pw", dim, "cl") == null);
		Fox.expect("line gone", () -> line(root, light, "pw", dim, "cl") == null);
		command(ed, "com.cydalia.foxcfgr.command.save");
		Fox.expect("view saved", () -> String.valueOf(Ed.prop(n, "data")).contains(light.getId() + ","));
		ConnectionEditorPart again = (ConnectionEditorPart) Ed.reopen(ed, n);
		assertNotNull(figure(again.getRoot(), light), "saved figure not shown after reopening");
		assertNotNull(figure(again.getRoot(), dim), "saved figure not shown after reopening");
		Ed.close(again);
	}

	@Test
	void subKeyDialogInvertsTheTarget() {
		ConnectionEditorPart ed = open("fox.connectioneditor");
		FoxNode light = Fox.node("fox.light");
		FoxNode dim = Fox.node("fox.dimlight");
		ConnectionLine line = connect(ed.getRoot(), light, "pw", dim, "cl");
		// the filter button at the target end of the selected line
		Fox.async(() -> line.editConnection(false));
		Shell dlg = Fox.dialog(null, 5000);
		assertNotNull(dlg, "no sub-key dialog");
		Fox.ui(() -> {
			Button invert = Fox.first(Fox.controls(dlg, Button.class), b -> (b.getStyle() & SWT.CHECK) != 0 && b.getText().toLowerCase().contains("invert"));
			assertNotNull(invert, "no invert box");
			invert.setSelection(true);
			invert.notifyListeners(SWT.Selection, new Event());
		});
		Fox.shot("connection-editor-subkeys");
		int seen = Fox.events("connChanged").size();
		Fox.press(dlg, "OK");
		Fox.expect("target sub key stored", () -> {
			FoxConnection c = find(light, "pw", dim, "cl");
			return c != null && ":!".equals(c.getTargetSubKey());
		});
		Fox.expect("sub-key line drawn", () -> posted(seen, find(light, "pw", dim, "cl")));
		ConnectionLine now = line(ed.getRoot(), light, "pw", dim, "cl");
		Fox.ui(() -> ed.getRoot().delConnection(now.getConnections()));
		Fox.expect("connection deleted", () -> find(light, "pw", dim, "cl") == null);
		Ed.close(ed);
	}

	@Test
	void toolbarToggles() {
		ConnectionEditorPart ed = open("fox.connectioneditor");
		FigureContainer root = ed.getRoot();
		FoxNode light = Fox.node("fox.light");
		// the node is on the canvas already: a second drop shows a warning
		drop(ed, light.getId());
		Fox.expect("warning shown", () -> !Fox.ui(() -> ((java.util.List<?>) Ed.get(root, "warnings")).isEmpty()));
		toggle(ed, "colorful", true);
		assertTrue(Fox.ui(() -> root.getSettings().isColorfulConnections()));
		toggle(ed, "showvalues", true);
		assertTrue(Fox.ui(() -> root.getSettings().showValues()));
		toggle(ed, "editmode", false);
		assertFalse(Fox.ui(() -> root.getSettings().isEditMode()));
		toggle(ed, "showwarnings", true);
		assertFalse(Fox.ui(() -> root.getSettings().showWarnings()));
		assertTrue(Fox.ui(() -> ((java.util.List<?>) Ed.get(root, "warnings")).isEmpty()), "warnings still shown");
		Fox.shot("connection-editor-toggles");
		Ed.close(ed);
	}

	@Test
	void zoomMenuAndClick() {
		ConnectionEditorPart ed = open("fox.connectioneditor");
		FigureContainer root = ed.getRoot();
		MHandledToolItem zoom = item(ed, "com.cydalia.foxcfgr.handledtoolitem.connectioneditor.zoom");
		// the zoom menu opens without activating the editor (here the tree stays active, as after a drop); a click on
		// the radio entry "50 %" selects it and runs its ZoomHandler in the part's context, as a direct menu item does
		Fox.ui(() -> Fox.parts().activate(Fox.parts().findPart("com.cydalia.foxcfgr.parts.treeviewer.view")));
		Fox.ui(() -> {
			for (MMenuElement e : zoom.getMenu().getChildren()) {
				((MDirectMenuItem) e).setSelected(e.getElementId().endsWith(".50"));
			}
			IEclipseContext c = Fox.partOf(ed).getContext();
			ContextInjectionFactory.invoke(ContextInjectionFactory.make(ZoomHandler.class, c), Execute.class, c);
		});
		assertEquals(0.5, Fox.ui(() -> root.getScale()), 0.001);
		// the canvas paints at that zoom, nodes and a line with a sub key at one end (a gradient at 100 %)
		FoxNode light = Fox.node("fox.light");
		FoxNode dim = Fox.node("fox.dimlight");
		ConnectionLine line = connect(root, light, "pw", dim, "cl");
		FoxConnection con = Fox.ui(() -> line.getConnections().get(0));
		Fox.ui(() -> root.delConnection(line.getConnections()));
		Fox.expect("plain connection deleted", () -> find(light, "pw", dim, "cl") == null);
		Fox.ui(() -> root.updateSubKeys(light, dim, con, null, ":!"));
		Fox.expect("sub-key line drawn", () -> Fox.ui(() -> Fox.first(new java.util.ArrayList<>(root.getConnectionLines()),
				l -> ":!".equals(l.getConnections().get(0).getTargetSubKey()))) != null);
		Fox.ui(() -> {
			Image img = new Image(Fox.display(), 1000, 800);
			GC gc = new GC(img);
			SWTGraphics g = new SWTGraphics(gc);
			try {
				root.paint(g);
			} finally {
				g.dispose();
				gc.dispose();
				img.dispose();
			}
		});
		Fox.shot("connection-editor-zoom50");
		for (ConnectionLine l : Fox.ui(() -> new java.util.ArrayList<>(root.getConnectionLines()))) {
			if (Fox.ui(() -> l.getConnections().get(0).getTargetId().equals(dim.getId()))) {
				Fox.ui(() -> root.delConnection(l.getConnections()));
			}
		}
		Fox.expect("connections deleted", () -> find(light, "pw", dim, "cl") == null);
		command(ed, CMD + "zoom");
		Fox.expect("original size", () -> Fox.ui(() -> root.getScale()) == 1.0);
		assertTrue(Fox.ui(() -> ((MDirectMenuItem) zoom.getMenu().getChildren().get(3)).isSelected()), "100 % not selected");
		Ed.close(ed);
	}

	/** Opens the node's editor from the tree with the light and the dimmable light on its canvas (dropped as from the tree). */
	private static ConnectionEditorPart open(String descId) {
		Fox.login();
		return open(Fox.node(descId));
	}

	private static ConnectionEditorPart open(FoxNode n) {
		ConnectionEditorPart ed = (ConnectionEditorPart) Ed.open(n);
		FoxNode light = Fox.node("fox.light");
		FoxNode dim = Fox.node("fox.dimlight");
		if (figure(ed.getRoot(), light) == null) {
			drop(ed, light.getId() + ";" + dim.getId());
		}
		assertNotNull(figure(ed.getRoot(), dim), "dropped node not placed");
		return ed;
	}

	/** Drops the ids on the canvas; the figures are placed where the pointer then enters it. */
	private static void drop(ConnectionEditorPart ed, String ids) {
		FigureCanvas canvas = Ed.get(ed, "canvas");
		Ed.drop(canvas, ids);
		Fox.ui(() -> {
			Event e = new Event();
			e.x = 150;
			e.y = 120;
			canvas.notifyListeners(SWT.MouseEnter, e);
		});
	}

	/** Clicks the output's point, then the input's point (as the left mouse button does); returns the new line. */
	private static ConnectionLine connect(FigureContainer root, FoxNode src, String out, FoxNode tgt, String in) {
		int seen = Fox.events("connChanged").size();
		Fox.ui(() -> {
			root.connectionPointClick(field(root, src, "outputFields", out));
			root.connectionPointClick(field(root, tgt, "inputFields", in));
		});
		Fox.expect("connection stored in the stand-in", () -> find(src, out, tgt, in) != null);
		Fox.expect("line drawn", () -> posted(seen, find(src, out, tgt, in)) && line(root, src, out, tgt, in) != null);
		return line(root, src, out, tgt, in);
	}

	/**
	 * True once the service has posted connChanged for the connection: it posts the source node, the target node, then
	 * the connection, and the editor draws each node's lines anew, so a line taken before that may be replaced.
	 */
	private static boolean posted(int seen, FoxConnection c) {
		return c != null && Fox.events("connChanged").stream().skip(seen).anyMatch(d -> d == c);
	}

	private static ConnectionField field(FigureContainer root, FoxNode n, String side, String key) {
		Map<String, ConnectionContainer> m = Ed.get(figure(root, n), side);
		assertNotNull(m.get(key), "no field " + key + " on " + n.getName());
		return m.get(key).getConField();
	}

	private static NodeFigure figure(FigureContainer root, FoxNode n) {
		return Fox.ui(() -> Fox.first(root.getNodeFigures(), f -> f.getFoxNode() == n));
	}

	/** The connection as the client holds it after the stand-in's poll event, or null. */
	private static FoxConnection find(FoxNode src, String out, FoxNode tgt, String in) {
		return Fox.ui(() -> Fox.first(src.getOutConns(), c -> out.equals(c.getSourceOutKey()) && tgt.getId().equals(c.getTargetId()) && in.equals(c.getTargetInKey())));
	}

	private static ConnectionLine line(FigureContainer root, FoxNode src, String out, FoxNode tgt, String in) {
		return Fox.ui(() -> Fox.first(new java.util.ArrayList<>(root.getConnectionLines()), l -> !l.getConnections().isEmpty()
				&& l.getConnections().get(0).getSourceId().equals(src.getId()) && out.equals(l.getConnections().get(0).getSourceOutKey())
				&& l.getConnections().get(0).getTargetId().equals(tgt.getId()) && in.equals(l.getConnections().get(0).getTargetInKey())));
	}

	private static MHandledToolItem item(ConnectionEditorPart ed, String id) {
		MPart p = Fox.partOf(ed);
		return Fox.ui(() -> {
			for (MToolBarElement e : p.getToolbar().getChildren()) {
				if (id.equals(e.getElementId())) {
					return (MHandledToolItem) e;
				}
			}
			return null;
		});
	}

	/** Sets the toggle item as a click does and runs its command. */
	private static void toggle(ConnectionEditorPart ed, String name, boolean on) {
		MHandledToolItem it = item(ed, "com.cydalia.foxcfgr.handledtoolitem.connectioneditor." + name);
		assertNotNull(it, "no tool item " + name);
		Fox.ui(() -> {
			it.setSelected(on);
			((ToolItem) it.getWidget()).setSelection(on);
		});
		command(ed, CMD + name);
	}

	/** Runs the command of the editor's toolbar with the editor active. */
	private static void command(ConnectionEditorPart ed, String id) {
		MPart p = Fox.partOf(ed);
		Fox.ui(() -> Fox.parts().activate(p));
		Fox.command(id, null);
		Fox.sleep(600);
	}
}
