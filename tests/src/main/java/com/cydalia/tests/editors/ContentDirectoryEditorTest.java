/*
 * Runs the content directory editor end to end. A three-byte file is uploaded to the controller,
 * the editor opens and its tree must list it, and play is sent. The item is then selected and
 * added once with each dialog button, and the playlist dialog's table is checked against the count
 * taken before. tracks reads the editor's playlist field on the UI thread.
 */
package com.cydalia.tests.editors;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.ContentDirectoryEditorPart;
import com.cydalia.tests.Fox;

/**
 * The media server's root is browsed on opening and lists the controller's media; play reaches the controller; an item
 * played now and later (PlayDlg) is in the playlist dialog as the controller's playlist.
 */
class ContentDirectoryEditorTest {

	@Test
	void browseAndPlay() {
		Fox.login();
		// The upload's name is what the tree checks below look for by substring.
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
		Fox.ui(() -> {
			for (org.eclipse.swt.widgets.TreeItem i : ((Tree) v.getControl()).getItems()) {
				if (i.getText().contains("standin-track")) {
					v.setSelection(new StructuredSelection(i.getData()));
				}
			}
		});
		// before is taken once, so the dialog's row count can be compared with both additions,
		// e.g. 0 before gives 2 rows.
		int before = tracks(e);
		// n is read anew on each pass, so each button must add exactly one track to the editor's
		// playlist.
		for (String button : new String[] { "Play now", "Play later" }) {
			int n = tracks(e);
			Fox.async(() -> Ed.invoke(e, "add"));
			Fox.press(Fox.dialog(button, 5000), button);
			Fox.expect("playlist after " + button, () -> tracks(e) == n + 1);
		}
		Ed.call(e, "playlist");
		Shell dlg = Fox.dialog("Playlist", 5000);
		Table rows = Fox.ui(() -> Fox.controls(dlg, Table.class).get(0));
		Fox.expect("playlist rows shown", () -> rows.getItemCount() == before + 2 && rows.getItem(0).getText(0).contains("standin-track"));
		Fox.shot("contentdir-playlist");
		Fox.ui(() -> dlg.close());
		AvEditors.close(e);
	}

	private static int tracks(ContentDirectoryEditorPart e) {
		return Fox.ui(() -> {
			List<?> p = Ed.get(e, "playlist");
			// A playlist not yet created counts as zero, so the first count works before anything
			// was added.
			return p == null ? 0 : p.size();
		});
	}
}
