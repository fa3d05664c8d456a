package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.browser.Browser;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** The web page editor shows the page its node's url names, here a page the controller serves. */
class WebEditorTest {

	@Test
	void showsTheNodesUrl() {
		Fox.login();
		FoxNode page = Fox.node("fox.visu.webpage");
		String url = "http://127.0.0.1:" + Fox.port() + "/";
		Ed.setProp(page, "url", url);
		Object ed = Ed.open(page);
		Browser b = Ed.get(ed, "browser");
		Fox.expect("page loaded", () -> b.getText().contains("Controller stand-in"));
		Fox.shot("web-editor");
		assertTrue(Fox.ui(() -> b.getUrl().startsWith(url)));
		Ed.close(ed);
	}
}
