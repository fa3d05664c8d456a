package com.cydalia.tests.editors;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.AbstractEditor;
import com.cydalia.foxcfgr.editors.HttpClientEditorPart;
import com.cydalia.foxcfgr.editors.HttpServerEditorPart;
import com.cydalia.tests.Fox;

/**
 * The HTTP client and server editors: a command row added and saved is in the node's config, seen again on reopening;
 * deleting it saves it away. An open editor shows a command list that the controller's config changed to.
 */
class HttpEditorsTest {

	@Test
	void addAndDeleteHttpClientCommand() {
		AvEditors.addAndDeleteRow("fox.httpclient", HttpClientEditorPart.class, "Add HTTP", "Delete HTTP", "config", "Cmd2");
	}

	@Test
	void addAndDeleteHttpServerCommand() {
		AvEditors.addAndDeleteRow("fox.httpserver", HttpServerEditorPart.class, "Add HTTP", "Delete HTTP", "config", "Cmd2");
	}

	@Test
	void configChangedElsewhereIsShown() {
		refresh("fox.httpclient", HttpClientEditorPart.class, "[{\"name\":\"a\",\"path\":\"a\",\"method\":1},{\"name\":\"b\",\"path\":\"b\",\"method\":1}]");
		refresh("fox.httpserver", HttpServerEditorPart.class, "[{\"name\":\"a\",\"valtypes\":[{\"#\":1}]},{\"name\":\"b\",\"valtypes\":[{\"#\":1}]}]");
	}

	private static void refresh(String descId, Class<? extends AbstractEditor> type, String config) {
		AbstractEditor e = AvEditors.open(descId, type);
		String old = AvEditors.prop(descId, "config");
		Fox.ui(() -> Fox.fox().sendUpdateProperty("config", config, Fox.node(descId).getId()));
		AvEditors.expectProp(descId, "config", "\"b\"");
		Fox.expect(descId + " shows two commands", () -> AvEditors.rows(e, 0) == 2);
		Fox.ui(() -> Fox.fox().sendUpdateProperty("config", old, Fox.node(descId).getId()));
		AvEditors.expectProp(descId, "config", old);
		AvEditors.close(e);
	}
}
