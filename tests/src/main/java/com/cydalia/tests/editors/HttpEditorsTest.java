package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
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

	@Test
	void newNodeWithoutUrlOrPathOpens() {
		opensNew("fox.httpclient", "txtUrl");
		opensNew("fox.httpserver", "txtPath");
	}

	/** A node of the type just added has no url or path yet: its editor opens with the field empty. */
	private static void opensNew(String descId, String field) {
		Fox.login();
		FoxNode parent = Fox.ui(() -> Fox.node(descId).getParent());
		Fox.ui(() -> Fox.fox().sendAddNode(descId, parent.getId(), "New " + descId, ""));
		Fox.expect("no new " + descId, () -> added(parent, descId) != null);
		FoxNode n = added(parent, descId);
		AbstractEditor e = (AbstractEditor) Ed.open(n);
		assertEquals("", Fox.ui(() -> ((Text) Ed.get(e, field)).getText()));
		AvEditors.close(e);
		Fox.ui(() -> Fox.fox().sendDeleteNode(n.getId()));
		Fox.expect("new " + descId + " not deleted", () -> added(parent, descId) == null);
	}

	private static FoxNode added(FoxNode parent, String descId) {
		return Fox.ui(() -> parent.getFoxNodes().stream().filter(c -> ("New " + descId).equals(c.getName())).findFirst().orElse(null));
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
