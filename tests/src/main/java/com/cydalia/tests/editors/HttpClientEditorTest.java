package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.HttpClientEditorPart;
import com.cydalia.tests.Fox;

/** A HTTP command row added and saved is in the node's config, seen again on reopening; deleting it saves it away. */
class HttpClientEditorTest {

	@Test
	void addAndDeleteHttpCommand() {
		HttpClientEditorPart e = AvEditors.open("fox.httpclient", HttpClientEditorPart.class);
		int before = AvEditors.rows(e, 0);
		AvEditors.click(e, "Add HTTP");
		assertEquals(before + 1, AvEditors.rows(e, 0));
		AvEditors.save(e);
		AvEditors.expectProp("fox.httpclient", "config", "Cmd2");
		AvEditors.close(e);
		HttpClientEditorPart again = AvEditors.open("fox.httpclient", HttpClientEditorPart.class);
		AvEditors.shot("httpclient-added");
		assertEquals(before + 1, AvEditors.rows(again, 0));
		Fox.ui(() -> {
			AvEditors.table(again, 0).select(before);
			AvEditors.table(again, 0).notifyListeners(SWT.Selection, new Event());
		});
		AvEditors.click(again, "Delete HTTP");
		assertEquals(before, AvEditors.rows(again, 0));
		AvEditors.save(again);
		Fox.expect("row gone", () -> !String.valueOf(Fox.node("fox.httpclient").getProperty("config")).contains("Cmd2"));
		AvEditors.close(again);
	}
}
