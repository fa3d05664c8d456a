package com.cydalia.tests.editors;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Paths;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Composite;

import com.cydalia.access.FoxNode;
import com.cydalia.foxcfgr.editors.AbstractEditor;
import com.cydalia.tests.Fox;

/** What the editor tests of this package share: open a node's editor, take a picture of the window, close it. */
final class Ed {

	private Ed() {
	}

	/** Logs in, opens the editor of the first node of the type by double-click, and returns it. */
	static <T> T open(String descId, Class<T> type) {
		Fox.login();
		FoxNode n = Fox.node(descId);
		assertNotNull(n, "no node " + descId);
		reveal(n);
		Object e = Fox.openEditor(n);
		Fox.sleep(300);
		return type.cast(e);
	}

	/** Expands the node's ancestors in its tree (as the program's revealFoxNode handler does), so a selection can reach it. */
	static void reveal(FoxNode n) {
		TreeViewer v = Fox.select(n);
		Fox.ui(() -> {
			List<FoxNode> path = new ArrayList<>();
			for (FoxNode p = n.getParent(); p != null; p = p.getParent()) {
				path.add(0, p);
			}
			for (FoxNode p : path) {
				v.setExpandedState(p, true);
			}
		});
	}

	static Composite widget(AbstractEditor e) {
		return Fox.ui(() -> (Composite) e.getMPart().getWidget());
	}

	/** Closes the editor without saving. */
	static void close(AbstractEditor e) {
		Fox.ui(() -> {
			MPart p = e.getMPart();
			p.setDirty(false);
			Fox.parts().hidePart(p, true);
		});
		Fox.sleep(200);
	}

	/** A picture of the whole screen, next to the results file, for looking at by hand. */
	static void shot(String name) {
		Fox.sleep(300);
		Fox.ui(() -> {
			GC gc = new GC(Fox.display());
			Image img = new Image(Fox.display(), Fox.display().getBounds());
			gc.copyArea(img, 0, 0);
			gc.dispose();
			ImageLoader l = new ImageLoader();
			l.data = new ImageData[] { img.getImageData() };
			Path dir = Paths.get(System.getProperty("fox.test.results", "results.txt")).toAbsolutePath().getParent();
			l.save(dir.resolve("shot-" + name + ".png").toString(), SWT.IMAGE_PNG);
			img.dispose();
		});
	}

	static FoxNode node(String descId) {
		return Fox.node(descId);
	}
}
