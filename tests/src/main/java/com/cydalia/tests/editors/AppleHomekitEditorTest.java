/*
 * Checks dropping a node on the HomeKit bridge editor. The first light node's id is dropped on the
 * editor's first table, which gains one row. Saving puts the light's id into the bridge's config,
 * and a reopened editor shows the same count. The earlier config is sent back at the end.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.AppleHomekitEditorPart;
import com.cydalia.tests.Fox;

/** A light dropped on the bridge's table and saved is exposed in the node's config and listed again on reopening. */
class AppleHomekitEditorTest {

	@Test
	void dropLight() {
		AppleHomekitEditorPart e = AvEditors.open("fox.apple.homekit.bridge", AppleHomekitEditorPart.class);
		FoxNode light = Fox.node("fox.light");
		// The config is kept before the drop so that the last line can restore it; a null config
		// is restored as an empty string.
		String old = AvEditors.prop("fox.apple.homekit.bridge", "config");
		int before = AvEditors.rows(e, 0);
		Ed.drop(AvEditors.table(e, 0), light.getId());
		Fox.shot("homekit-drop");
		assertEquals(before + 1, AvEditors.rows(e, 0));
		AvEditors.save(e);
		// expectProp waits because the property changes only once the controller has answered the
		// save.
		AvEditors.expectProp("fox.apple.homekit.bridge", "config", light.getId());
		AvEditors.close(e);
		AppleHomekitEditorPart again = AvEditors.open("fox.apple.homekit.bridge", AppleHomekitEditorPart.class);
		// The count after reopening comes from the config read back, not from the first editor's
		// table.
		assertEquals(before + 1, AvEditors.rows(again, 0));
		AvEditors.close(again);
		Fox.ui(() -> Fox.fox().sendUpdateProperty("config", old == null ? "" : old, Fox.node("fox.apple.homekit.bridge").getId()));
	}
}
