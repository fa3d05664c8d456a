package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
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
		addAndDelete("fox.httpclient", HttpClientEditorPart.class);
	}

	@Test
	void addAndDeleteHttpServerCommand() {
		addAndDelete("fox.httpserver", HttpServerEditorPart.class);
	}

	@Test
	void configChangedElsewhereIsShown() {
		refresh("fox.httpclient", HttpClientEditorPart.class, "[{\"name\":\"a\",\"path\":\"a\",\"method\":1},{\"name\":\"b\",\"path\":\"b\",\"method\":1}]");
		refresh("fox.httpserver", HttpServerEditorPart.class, "[{\"name\":\"a\",\"valtypes\":[{\"#\":1}]},{\"name\":\"b\",\"valtypes\":[{\"#\":1}]}]");
	}

	private static void addAndDelete(String descId, Class<? extends AbstractEditor> type) {
		AbstractEditor e = AvEditors.open(descId, type);
		int before = AvEditors.rows(e, 0);
		AvEditors.click(e, "Add HTTP");
		assertEquals(before + 1, AvEditors.rows(e, 0));
		AvEditors.save(e);
		AvEditors.expectProp(descId, "config", "Cmd2");
		AvEditors.close(e);
		AbstractEditor again = AvEditors.open(descId, type);
		Fox.shot(descId.substring(4) + "-added");
		assertEquals(before + 1, AvEditors.rows(again, 0));
		Fox.ui(() -> {
			AvEditors.table(again, 0).select(before);
			AvEditors.table(again, 0).notifyListeners(SWT.Selection, new Event());
		});
		AvEditors.click(again, "Delete HTTP");
		assertEquals(before, AvEditors.rows(again, 0));
		AvEditors.save(again);
		Fox.expect("row gone", () -> !String.valueOf(Fox.node(descId).getProperty("config")).contains("Cmd2"));
		AvEditors.close(again);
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
