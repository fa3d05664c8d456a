/*
 * Opens the live text node's editor and waits until its browser shows "Live text". It then copies
 * the page URL, reads it back from the system clipboard, refreshes and waits for the text again.
 */
package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.Test;

import com.cydalia.access.FoxNode;
import com.cydalia.tests.Fox;

/** Live text: the page the controller serves for the node, and its URL copied. */
class LiveTextEditorTest {

	@Test
	void showsThePageAndCopiesItsUrl() {
		Fox.login();
		FoxNode n = Fox.node("fox.charts.livetext");
		Object ed = Ed.open(n);
		Browser b = Fox.ui(() -> Fox.controls((Composite) Fox.partOf(ed).getWidget(), Browser.class).get(0));
		Fox.expect("page served", () -> b.getText().contains("Live text"));
		Fox.shot("livetext-open");
		Ed.click(ed, "copy");
		String copied = Fox.ui(() -> {
			// The Clipboard is made on the UI thread and disposed right after reading, since it
			// holds a native resource.
			Clipboard c = new Clipboard(Fox.display());
			String t = (String) c.getContents(TextTransfer.getInstance());
			c.dispose();
			return t;
		});
		// The expected URL is the login's URL base, then "charts?id=", then the node id.
		assertEquals(Fox.ui(() -> Fox.fox().getLoginData().getUrlBase()) + "charts?id=" + n.getId(), copied);
		assertTrue(copied.endsWith("charts?id=" + n.getId()), copied);
		Ed.click(ed, "refresh");
		Fox.expect("page served again", () -> b.getText().contains("Live text"));
		Ed.close(ed);
	}
}
