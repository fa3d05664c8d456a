package com.cydalia.tests.editors;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.ContentDirectoryEditorPart;
import com.cydalia.tests.Fox;

/** The media server's root is browsed on opening and lists the controller's media; play reaches the controller. */
class ContentDirectoryEditorTest {

	@Test
	void browseAndPlay() {
		Fox.login();
		Fox.ui(() -> Fox.fox().sendUploadFile("standin-track.mp3", "", new byte[] { 1, 2, 3 }));
		Fox.sleep(500);
		ContentDirectoryEditorPart e = AvEditors.open("fox.upnp.contentdirectory", ContentDirectoryEditorPart.class);
		TreeViewer v = Ed.get(e, "viewer");
		Fox.expect("media listed", () -> Fox.ui(() -> {
			for (org.eclipse.swt.widgets.TreeItem i : ((Tree) v.getControl()).getItems()) {
				if (i.getText().contains("standin-track")) {
					return true;
				}
			}
			return false;
		}));
		Fox.shot("contentdir-browse");
		Ed.call(e, "play");
		Fox.expect("play sent", () -> Fox.node("fox.upnp.contentdirectory").getInputValues().containsKey("play"));
		AvEditors.close(e);
	}
}
