/*
 * Tests the zone group editor's handling of its "config" JSON: a group added in a dialog must be
 * saved and shown in the tree again, an update sent while the editor is open must be read without
 * doubling the custom switches, an empty config must open with no groups, and a device setting's
 * delay typed into its cell must be saved. Every test that changes config saves the old value
 * first and restores it in a finally block; addUserGroup leaves its added group in place.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.ZoneGroupEditorPart;
import com.cydalia.foxcfgr.editors.zonegroup.UserGroups;
import com.cydalia.tests.Fox;

/** A user group added in AddDlg and saved is in the node's config and in the tree again on reopening; an emptied config opens without groups. */
class ZoneGroupEditorTest {

	@Test
	void addUserGroup() {
		ZoneGroupEditorPart e = AvEditors.open("fox.multiroom.zonegrp", ZoneGroupEditorPart.class);
		// Invoked asynchronously because "add" opens a modal dialog that fillAndOk then fills.
		Fox.async(() -> Ed.invoke(e, "add"));
		Fox.shot("zonegroup-add");
		AvEditors.fillAndOk(Fox.dialog(null, 5000), "Kids");
		AvEditors.save(e);
		AvEditors.expectProp("fox.multiroom.zonegrp", "config", "Kids");
		AvEditors.close(e);
		ZoneGroupEditorPart again = AvEditors.open("fox.multiroom.zonegrp", ZoneGroupEditorPart.class);
		TreeViewer v = Ed.get(again, "zoneTreeViewer");
		// Only the tree's top-level items are checked, and a text containing "Kids" is enough.
		assertTrue(Fox.ui(() -> {
			for (org.eclipse.swt.widgets.TreeItem i : ((Tree) v.getControl()).getItems()) {
				if (i.getText().contains("Kids")) {
					return true;
				}
			}
			return false;
		}), "Kids in the tree");
		AvEditors.close(again);
	}

	/** A config changed elsewhere while the editor is open is read again without doubling its switches. */
	@Test
	void configChangedElsewhereReloadsSwitchesOnce() {
		Fox.login();
		FoxNode n = Fox.node("fox.multiroom.zonegrp");
		String old = AvEditors.prop("fox.multiroom.zonegrp", "config");
		// The update goes through the connection rather than the editor, as a change made
		// elsewhere would.
		Fox.ui(() -> Fox.fox().sendUpdateProperty("config", config("Family"), n.getId()));
		// Every string from config names one custom switch "Party", so finding it shows the first
		// update has landed before the editor opens.
		AvEditors.expectProp("fox.multiroom.zonegrp", "config", "Party");
		ZoneGroupEditorPart e = AvEditors.open("fox.multiroom.zonegrp", ZoneGroupEditorPart.class);
		try {
			UserGroups groups = Ed.get(e, "userGroups");
			// This second update arrives while the editor is open and makes it read its config
			// again.
			Fox.ui(() -> Fox.fox().sendUpdateProperty("config", config("Parents"), n.getId()));
			Fox.expect("the changed config read", () -> Fox.ui(() -> groups.getUserGroups().stream().anyMatch(g -> "Parents".equals(g.getName()))));
			// The config holds exactly one custom switch, so 2 here would mean the reload added
			// the switches to the ones already loaded.
			assertEquals(1, (int) Fox.ui(() -> groups.getCustomSwitches().size()), "custom switches after the reload");
		} finally {
			AvEditors.close(e);
			Ed.setProp(n, "config", old);
		}
	}

	/** A zone group whose config was emptied (in the Properties view) opens without groups. */
	@Test
	void opensWithEmptiedConfig() {
		Fox.login();
		FoxNode n = Fox.node("fox.multiroom.zonegrp");
		String old = AvEditors.prop("fox.multiroom.zonegrp", "config");
		// An empty string, as if cleared in the Properties view, rather than a JSON document.
		Ed.setProp(n, "config", "");
		try {
			ZoneGroupEditorPart e = AvEditors.open("fox.multiroom.zonegrp", ZoneGroupEditorPart.class);
			assertTrue(Fox.ui(() -> ((UserGroups) Ed.get(e, "userGroups")).getUserGroups().isEmpty()), "no groups");
			AvEditors.close(e);
		} finally {
			Ed.setProp(n, "config", old);
		}
	}

	/** The delay of a device setting is typed into its third cell and saved. */
	@Test
	void deviceSettingDelayIsEdited() {
		Fox.login();
		FoxNode n = Fox.node("fox.multiroom.zonegrp");
		String old = AvEditors.prop("fox.multiroom.zonegrp", "config");
		// One device setting with delay 1000 and every other list empty, so the tree's only device
		// setting is this one.
		Ed.setProp(n, "config", "{\"ugroups\":[],\"devswitches\":[],\"devsettings\":[{\"id\":2,\"name\":\"Night\",\"delay\":1000}],\"cswitches\":[]}");
		try {
			ZoneGroupEditorPart e = AvEditors.open("fox.multiroom.zonegrp", ZoneGroupEditorPart.class);
			TreeViewer v = Ed.get(e, "zoneTreeViewer");
			UserGroups groups = Ed.get(e, "userGroups");
			Fox.ui(() -> {
				// Column index 2 is the third cell, the delay.
				v.editElement(groups.getDeviceSettings().get(0), 2);
				List<Text> cells = Fox.controls(v.getTree(), Text.class);
				// The last Text under the tree is taken as the cell editor just opened.
				cells.get(cells.size() - 1).setText("750");
				v.applyEditorValue();
			});
			AvEditors.save(e);
			// The saved JSON must hold the new delay as a number, 750 without quotes.
			AvEditors.expectProp("fox.multiroom.zonegrp", "config", "\"delay\":750");
			AvEditors.close(e);
		} finally {
			Ed.setProp(n, "config", old);
		}
	}

	/**
	 * Builds a config with one user group named by the argument and always the same custom switch
	 * "Party" with id 1; the group name is inserted without escaping, so it must not contain a
	 * quote.
	 */
	private static String config(String group) {
		return "{\"ugroups\":[{\"id\":1,\"name\":\"" + group + "\"}],\"devswitches\":[],\"devsettings\":[],\"cswitches\":[{\"id\":1,\"name\":\"Party\"}]}";
	}
}
