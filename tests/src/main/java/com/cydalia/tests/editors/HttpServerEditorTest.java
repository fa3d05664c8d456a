package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.HttpServerEditorPart;
import com.cydalia.tests.Fox;

/** A HTTP command row added and saved is in the node's config, seen again on reopening; deleting it saves it away. */
class HttpServerEditorTest {

	@Test
	void addAndDeleteHttpCommand() {
		HttpServerEditorPart e = Ed.open("fox.httpserver", HttpServerEditorPart.class);
		int before = Ed.rows(e, 0);
		Ed.click(e, "Add HTTP");
		assertEquals(before + 1, Ed.rows(e, 0));
		Ed.save(e);
		Ed.expectProp("fox.httpserver", "config", "Cmd2");
		Ed.close(e);
		HttpServerEditorPart again = Ed.open("fox.httpserver", HttpServerEditorPart.class);
		Ed.shot("httpserver-added");
		assertEquals(before + 1, Ed.rows(again, 0));
		Fox.ui(() -> {
			Ed.table(again, 0).select(before);
			Ed.table(again, 0).notifyListeners(SWT.Selection, new Event());
		});
		Ed.click(again, "Delete HTTP");
		assertEquals(before, Ed.rows(again, 0));
		Ed.save(again);
		Fox.expect("row gone", () -> !String.valueOf(Fox.node("fox.httpserver").getProperty("config")).contains("Cmd2"));
		Ed.close(again);
	}
}
