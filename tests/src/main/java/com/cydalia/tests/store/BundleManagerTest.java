package com.cydalia.tests.store;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.bundles.dialog.BundleDlg;
import com.cydalia.tests.Fox;

/** The bundle manager: log in to the store, install a free bundle from it to the controller. */
class BundleManagerTest {

	@Test
	void installFromTheStoreToTheController() throws Exception {
		Fox.login();
		Store.run("com.cydalia.foxcfgr.command.bundlemanager");
		Shell dlg = Fox.dialog("Bundle manager", 10000);
		assertNotNull(dlg, "no bundle manager");
		try {
			BundleDlg bm = Fox.ui(() -> (BundleDlg) dlg.getData());
			assertTrue(Fox.waitFor(() -> item(bm.getOfflineComposite(), "Core runtime") != null, 5000), "controller bundles not shown");
			Store.shot("bm-offline");
			Store.click(dlg, "Go online");
			Fox.ui(() -> {
				List<Text> texts = Fox.controls(dlg, Text.class);
				int server = texts.indexOf(Fox.first(texts, t -> Branding.SHOW_BUNDLE_SERVER.equals(t.getText())));
				texts.get(server + 1).setText("dealer");
				texts.get(server + 2).setText("dealer");
			});
			Store.pressExact(dlg, "Login");
			assertTrue(Fox.waitFor(() -> item(bm.getOnlineComposite(), "Weather") != null, 5000), "store bundles not shown");
			Fox.ui(() -> {
				TreeItem weather = item(bm.getOnlineComposite(), "Weather");
				weather.getParent().setSelection(weather);
				Event e = new Event();
				e.item = weather;
				weather.getParent().notifyListeners(SWT.Selection, e);
				Button install = Fox.first(Fox.controls(bm.getOnlineComposite(), Button.class), b -> b.getText().startsWith("Install"));
				assertTrue(install.isEnabled(), "install not enabled");
				Event m = new Event();
				m.button = 1;
				install.notifyListeners(SWT.MouseDown, m);
			});
			assertTrue(Fox.waitFor(() -> item(bm.getOfflineComposite(), "com.cydalia.fox.weather") != null, 10000), "installed bundle not shown");
			Store.shot("bm-installed");
			assertTrue(Files.exists(Path.of("data/bundles/com.cydalia.fox.weather_1.1.0")), "not installed in the controller");
		} finally {
			Fox.ui(() -> dlg.close());
		}
	}

	/** The tree item (any level) of the composite's tree that shows the text. */
	static TreeItem item(org.eclipse.swt.widgets.Composite c, String text) {
		if (c == null || c.isDisposed()) {
			return null;
		}
		for (Tree t : Fox.controls(c, Tree.class)) {
			TreeItem i = find(t.getItems(), text);
			if (i != null) {
				return i;
			}
		}
		return null;
	}

	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem i : items) {
			if (text.equals(i.getText())) {
				return i;
			}
			TreeItem c = find(i.getItems(), text);
			if (c != null) {
				return c;
			}
		}
		return null;
	}
}
