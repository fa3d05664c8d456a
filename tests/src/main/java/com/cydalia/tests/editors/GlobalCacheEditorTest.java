package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.GlobalCacheEditorPart;
import com.cydalia.tests.Fox;

/** A device added in its dialog and saved is in the node's config and listed again on reopening. */
class GlobalCacheEditorTest {

	@Test
	void addDevice() {
		GlobalCacheEditorPart e = AvEditors.open("fox.globalcache.gc100", GlobalCacheEditorPart.class);
		int before = AvEditors.rows(e, 0);
		Fox.async(() -> Ed.invoke(e, "addDevice"));
		Fox.shot("globalcache-add");
		AvEditors.fillAndOk(Fox.dialog(null, 5000), "Beamer");
		assertEquals(before + 1, AvEditors.rows(e, 0));
		AvEditors.save(e);
		AvEditors.expectProp("fox.globalcache.gc100", "config", "Beamer");
		AvEditors.close(e);
		GlobalCacheEditorPart again = AvEditors.open("fox.globalcache.gc100", GlobalCacheEditorPart.class);
		assertEquals(before + 1, AvEditors.rows(again, 0));
		AvEditors.close(again);
	}
}
