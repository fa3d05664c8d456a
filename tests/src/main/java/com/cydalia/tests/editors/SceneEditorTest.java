package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.scene.SceneObject;
import com.cydalia.foxcfgr.editors.scene.SceneObjects;
import com.cydalia.tests.Fox;

/**
 * The scene editor: objects by drop (an RGB light with its key), a scene value edited in its cell, a light's current
 * value following its command, the object renamed; "data" kept by the controller.
 */
class SceneEditorTest {

	@Test
	void dropsEditsAndRenames() {
		Fox.login();
		FoxNode scene = Fox.node("fox.scene");
		FoxNode dim = Fox.node("fox.dimlight");
		FoxNode blinds = Fox.node("fox.blinds");
		FoxNode rgb = Fox.node("fox.rgblight");
		Object ed = Ed.open(scene);
		TableViewer v = Ed.get(ed, "viewer");
		Ed.drop(v.getTable(), dim.getId() + ";" + blinds.getId());
		Fox.expect("objects stored", () -> String.valueOf(Ed.prop(scene, "data")).contains("\"blades\""));
		SceneObjects so = Ed.get(ed, "sceneObjects");
		Fox.ui(() -> {
			// looked up where it is edited: each stored echo gives the editor new rows
			SceneObject row = so.getSceneObjects().stream().filter(o -> dim.getId().equals(o.getNodeId())).findFirst().get();
			ViewerColumn c = (ViewerColumn) v.getTable().getColumn(2).getData("org.eclipse.jface.columnViewer");
			Ed.invoke(Ed.invoke(c, "getEditingSupport"), "setValue", row, "40");
		});
		Fox.expect("scene value stored", () -> String.valueOf(Ed.prop(scene, "data")).contains("40"));
		Ed.drop(v.getTable(), rgb.getId());
		Fox.expect("RGB light stored with its key", () -> String.valueOf(Ed.prop(scene, "data")).contains("{\"id\":\"" + rgb.getId() + "\",\"hsv\""));
		// the light dimmed (as the Commands view sends it): its current value shows in the row
		Fox.ui(() -> Fox.fox().sendCmd(new String[] { dim.getId() }, "dim", "60"));
		Fox.expect("current value shown", () -> {
			for (org.eclipse.swt.widgets.TableItem i : v.getTable().getItems()) {
				if (dim.getId().equals(((SceneObject) i.getData()).getNodeId())) {
					return "cl : 60 %".equals(i.getText(4));
				}
			}
			return false;
		});
		Object again = Ed.reopen(ed, scene);
		Fox.shot("scene-editor");
		SceneObjects so2 = Ed.get(again, "sceneObjects");
		List<SceneObject> rows = Fox.ui(() -> so2.getSceneObjects());
		assertEquals(3, rows.size());
		SceneObject dimRow = Fox.ui(() -> rows.stream().filter(o -> dim.getId().equals(o.getNodeId())).findFirst().get());
		assertEquals("40", Fox.ui(() -> String.valueOf(dimRow.getValue()).replace(".0", "")));
		assertEquals("hsv", Fox.ui(() -> rows.stream().filter(o -> rgb.getId().equals(o.getNodeId())).findFirst().get().getKey()));
		TableViewer v2 = Ed.get(again, "viewer");
		Fox.ui(() -> v2.setSelection(new StructuredSelection(dimRow)));
		String oldName = dim.getName();
		Ed.rename(again, "Scene dimmer");
		Fox.expect("object renamed", () -> "Scene dimmer".equals(dim.getName()));
		Fox.expect("row renamed", () -> (v2.getTable().getItem(0).getText(0) + v2.getTable().getItem(1).getText(0)).contains("Scene dimmer"));
		Fox.ui(() -> Fox.fox().sendRenameNode(dim.getId(), oldName, dim.getDesc()));
		Ed.close(again);
	}
}
