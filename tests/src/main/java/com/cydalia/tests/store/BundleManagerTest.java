/*
 * Drives the bundle manager dialog against both the controller and the store. It covers installing
 * and deleting a store bundle, uploading a bundle and changing bundle states, updating an old
 * version, and saving and deleting installation packages. Tests reach the dialog's model through
 * the BundleDlg kept as the shell's data. They poll that model with Fox.waitFor because controller
 * and store answers arrive later. Rows are found by a depth-first search over every tree in a
 * composite and clicked with a synthetic Selection event. Each test closes the dialog and every
 * shell over it in finally, and the tests that install the weather bundle delete its jars there.
 */
package com.cydalia.tests.store;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.cydalia.branding.Branding;
import com.cydalia.foxcfgr.bundles.BundleInfo;
import com.cydalia.foxcfgr.bundles.BundleInstPackage;
import com.cydalia.foxcfgr.bundles.BundleVendor;
import com.cydalia.foxcfgr.bundles.dialog.BundleDlg;
import com.cydalia.tests.Fox;

/** The bundle manager: bundles on the controller (upload a file, activate, pause, deactivate, delete, update from the store),
 * installs from the store (a paid one is refused) and the store's installation packages. */
class BundleManagerTest {

	@Test
	void installFromTheStoreToTheController() throws Exception {
		Fox.login();
		Fox.command("com.cydalia.foxcfgr.command.bundlemanager", null);
		Shell dlg = Fox.dialog("Bundle manager", 10000);
		assertNotNull(dlg, "no bundle manager");
		try {
			// The BundleDlg kept as the shell's data gives access to the offline composite (the
			// controller's bundles) and the online composite (the store).
			BundleDlg bm = Fox.ui(() -> (BundleDlg) dlg.getData());
			assertTrue(Fox.waitFor(() -> item(bm.getOfflineComposite(), "Core runtime") != null, 5000), "controller bundles not shown");
			Fox.shot("bm-offline");
			// a wrong store password is told in the login form
			Store.click(dlg, "Go online");
			Fox.ui(() -> {
				List<Text> texts = Fox.controls(dlg, Text.class);
				// The server field is found by its text. User and password are taken as the next
				// two Text fields after it.
				int server = texts.indexOf(Fox.first(texts, t -> Branding.SHOW_BUNDLE_SERVER.equals(t.getText())));
				texts.get(server + 1).setText("dealer");
				texts.get(server + 2).setText("wrong");
			});
			// The exact error label must appear within 5000 ms before the correct login is tried.
			Store.pressExact(dlg, "Login");
			assertTrue(Fox.waitFor(() -> Fox.ui(() -> Fox.first(Fox.controls(dlg, Label.class), l -> "Username or password is not correct!".equals(l.getText())) != null), 5000),
					"no message for a wrong store password");
			Fox.shot("bm-wrong-password");
			Store.login(dlg);
			// After a successful login, the store's tree must show its bundles before one can be
			// selected.
			assertTrue(Fox.waitFor(() -> item(bm.getOnlineComposite(), "Multiroom audio") != null, 5000), "store bundles not shown");
			select(bm.getOnlineComposite(), "Weather");
			install(bm);
			// Once installed, the bundle shows under its symbolic name in the controller's tree,
			// and its file on the controller is named symbolicName_version.jar.
			assertTrue(Fox.waitFor(() -> item(bm.getOfflineComposite(), "com.cydalia.fox.weather") != null, 10000), "installed bundle not shown");
			Fox.shot("bm-installed");
			assertTrue(Files.exists(Path.of("data/bundles/com.cydalia.fox.weather_1.1.0.jar")), "not installed in the controller");
			// Delete asks for symbolicName_version.jar, also for a bundle the store installed
			select(bm.getOfflineComposite(), "com.cydalia.fox.weather");
			// clickAsync leaves the confirmation question open so that child() can find it and
			// press Yes.
			Store.clickAsync(dlg, "Delete selected bundle");
			Fox.press(child(dlg), "Yes");
			assertTrue(Fox.waitFor(() -> bundle(bm, "com.cydalia.fox.weather") == null, 10000), "the bundle installed from the store is not deleted");
			// The row disappearing is not enough on its own; the jar must also be gone from the
			// controller's directory.
			assertFalse(Files.exists(Path.of("data/bundles/com.cydalia.fox.weather_1.1.0.jar")), "the controller kept the file");
		} finally {
			close(dlg);
			// the update test starts without it
			Fox.ui(() -> Fox.fox().sendDeleteBundle("com.cydalia.fox.weather_1.1.0.jar"));
		}
	}

	@Test
	void uploadActivatePauseDeactivateAndDelete() throws Exception {
		Fox.login();
		// open() returns only after the controller's bundles are shown.
		Shell dlg = open();
		try {
			BundleDlg bm = Fox.ui(() -> (BundleDlg) dlg.getData());
			// "Install from file" starts with a native file dialog: what it does with the chosen files
			upload("com.example.probe.a_1.0.0.jar", "com.example.probe.a", "1.0.0", "Example Probe", false);
			assertTrue(Fox.waitFor(() -> bundle(bm, "com.example.probe.a") != null, 10000), "uploaded bundle not shown");
			// The upload must reach the controller's bundle directory under the name given.
			assertTrue(Files.exists(Path.of("data/bundles/com.example.probe.a_1.0.0.jar")), "not uploaded to the controller");
			assertEquals(4, bundle(bm, "com.example.probe.a").getState(), "uploaded without activate, yet active");
			select(bm.getOfflineComposite(), "com.example.probe.a");
			Store.click(dlg, "Activate selected bundles");
			assertTrue(Fox.waitFor(() -> bundle(bm, "com.example.probe.a") != null && bundle(bm, "com.example.probe.a").getState() == 32, 10000), "not activated");
			Fox.shot("bm-activated");
			Store.click(dlg, "Pause selected bundles");
			assertTrue(Fox.waitFor(() -> bundle(bm, "com.example.probe.a") != null && bundle(bm, "com.example.probe.a").getState() == 4, 10000), "not paused");
			// clickAsync leaves the question dialog open for child() to answer.
			Store.clickAsync(dlg, "Delete selected bundle");
			Shell q = child(dlg);
			assertNotNull(q, "no delete question");
			Fox.press(q, "Yes");
			assertTrue(Fox.waitFor(() -> bundle(bm, "com.example.probe.a") == null, 10000), "deleted bundle still shown");
			assertFalse(Files.exists(Path.of("data/bundles/com.example.probe.a_1.0.0.jar")), "the controller kept the file");
			// A bundle already on the controller, found by its display name, is the one
			// deactivated next.
			select(bm.getOfflineComposite(), "Lighting driver");
			Store.click(dlg, "Deactivate selected bundles");
			assertTrue(Fox.waitFor(() -> bundle(bm, "driver.lighting") != null && bundle(bm, "driver.lighting").getState() == 1, 10000), "not deactivated");
			// the filter "Deactivated" shows it, and it can be activated again
			Fox.ui(() -> {
				// The filter combo is recognised by having a Deactivated item. It is selected by
				// index and followed by a Selection event, because select() alone notifies no
				// listener.
				Combo show = Fox.first(Fox.controls(bm.getOfflineComposite(), Combo.class), c -> List.of(c.getItems()).contains("Deactivated"));
				show.select(List.of(show.getItems()).indexOf("Deactivated"));
				show.notifyListeners(SWT.Selection, new Event());
			});
			assertNotNull(Fox.ui(() -> item(bm.getOfflineComposite(), "Lighting driver")), "the filter Deactivated does not show it");
			Fox.shot("bm-deactivated");
			Store.click(dlg, "Activate selected bundles");
			assertTrue(Fox.waitFor(() -> bundle(bm, "driver.lighting").getState() == 32, 10000), "not activated again");
			// Once the bundle is active again, the Deactivated filter must drop its row.
			assertTrue(Fox.waitFor(() -> item(bm.getOfflineComposite(), "Lighting driver") == null, 5000), "the filter Deactivated still shows it once activated");
		} finally {
			close(dlg);
		}
	}

	@Test
	void updateFromTheStore() throws Exception {
		Fox.login();
		Shell dlg = open();
		try {
			BundleDlg bm = Fox.ui(() -> (BundleDlg) dlg.getData());
			// Version 1.0.0 is uploaded and activated, so the store has a newer version to offer.
			upload("com.cydalia.fox.weather_1.0.0.jar", "com.cydalia.fox.weather", "1.0.0", "Cydalia GmbH", true);
			assertTrue(Fox.waitFor(() -> version(bm, "com.cydalia.fox.weather", "1.0.0") != null, 10000), "old version not shown");
			online(dlg, bm);
			// The update flag is only set once the store is online, so the wait repeats until the
			// 1.0.0 entry reports it.
			assertTrue(Fox.waitFor(() -> version(bm, "com.cydalia.fox.weather", "1.0.0") != null && version(bm, "com.cydalia.fox.weather", "1.0.0").isUpdateAble(), 10000), "no update offered");
			BundleInfo old = version(bm, "com.cydalia.fox.weather", "1.0.0");
			// The row is matched by its data being that exact BundleInfo object, so the 1.0.0 row
			// is the one clicked whatever its text is.
			select(bm.getOfflineComposite(), "weather 1.0.0", i -> i.getData() == old);
			// Clearing events means the wait below sees only bundleAdded or bundleChanged events
			// from this update.
			Fox.clearEvents();
			Store.clickAsync(dlg, "Update selected bundles");
			Shell upd = child(dlg);
			assertNotNull(upd, "no update dialog");
			Fox.shot("bm-update");
			// The selected bundle must already be ticked as the first row of the update dialog's
			// tree.
			assertTrue(Fox.ui(() -> Fox.controls(upd, Tree.class).get(0).getItem(0).getChecked()), "the selected bundle is not checked for update");
			Store.pressExact(upd, "Update");
			assertTrue(Fox.waitFor(() -> Fox.events("bundleAdded").stream().anyMatch(BundleManagerTest::newWeather)
					|| Fox.events("bundleChanged").stream().anyMatch(BundleManagerTest::newWeather), 10000), "1.1.0 not installed");
			// The 1.1.0 jar must be present on the controller once the event has arrived.
			assertTrue(Files.exists(Path.of("data/bundles/com.cydalia.fox.weather_1.1.0.jar")), "not updated in the controller");
			// the progress dialog closes when the controller reports the new version; the version text
			// that comes after the update dialog closed is dropped (no internal error)
			assertTrue(Fox.waitFor(() -> Fox.ui(() -> List.of(Fox.display().getShells()).stream().filter(Shell::isVisible).count() == 2), 5000),
					"a dialog stays open after the update");
		} finally {
			close(dlg);
			// the store offers Weather again to the other tests
			Fox.ui(() -> Fox.fox().sendDeleteBundle("com.cydalia.fox.weather_1.0.0.jar"));
			Fox.ui(() -> Fox.fox().sendDeleteBundle("com.cydalia.fox.weather_1.1.0.jar"));
		}
	}

	@Test
	void installPackagesAndPaidBundleRefused() throws Exception {
		Fox.login();
		Shell dlg = open();
		try {
			BundleDlg bm = Fox.ui(() -> (BundleDlg) dlg.getData());
			online(dlg, bm);
			// save the selected bundle as a new installation package, then delete it
			Composite on = bm.getOnlineComposite();
			// The package combo is the read-only one whose first item starts with "Basic set".
			Combo pkgs = Fox.ui(() -> Fox.first(Fox.controls(on, Combo.class), c -> (c.getStyle() & SWT.READ_ONLY) != 0 && c.getItemCount() > 0
					&& c.getItem(0).startsWith("Basic set")));
			assertNotNull(pkgs, "the store's packages are not listed");
			select(on, "Multiroom audio");
			// The Save dialog asks for the package name. child() finds it over the bundle manager,
			// and its first Text field receives the name.
			Store.clickAsync(on, "Save");
			Shell save = child(dlg);
			assertNotNull(save, "no save dialog");
			Fox.ui(() -> Fox.controls(save, Text.class).get(0).setText("Probe package"));
			Fox.press(save, "OK");
			assertTrue(Fox.waitFor(() -> Fox.ui(() -> List.of(pkgs.getItems()).contains("Probe package")), 10000), "package not added");
			Fox.shot("bm-package");
			// storePackage asks the store for its list again, so this checks the store itself and
			// not only the combo.
			assertNotNull(storePackage(bm, "Probe package"), "the store did not keep the package");
			Fox.ui(() -> {
				// Selecting the new package by index and sending Selection makes it the package
				// that Delete acts on.
				pkgs.select(List.of(pkgs.getItems()).indexOf("Probe package"));
				pkgs.notifyListeners(SWT.Selection, new Event());
			});
			Store.clickAsync(on, "Delete");
			Shell q = child(dlg);
			assertNotNull(q, "no delete question");
			Fox.press(q, "Yes");
			// The combo must drop the package after the store has removed it.
			assertTrue(Fox.waitFor(() -> Fox.ui(() -> !List.of(pkgs.getItems()).contains("Probe package")), 10000), "package not removed");
			assertNull(storePackage(bm, "Probe package"), "the store kept the deleted package");
			// the store answers "unpaid" (402, {"error":..}); the client has no refusal path for a download: it hands
			// that body to the controller as the jar, which refuses it (not an OSGi bundle), and shows nothing
			install(bm);
			// Multiroom audio is still selected from the Save step, so Install acts on that paid
			// bundle. The fixed two-second wait gives the refused download time to arrive before
			// the checks that nothing was installed.
			Fox.sleep(2000);
			Fox.shot("bm-paid");
			assertNull(bundle(bm, "com.cydalia.fox.multiroom"), "a paid bundle was installed");
			assertFalse(Files.exists(Path.of("data/bundles/com.cydalia.fox.multiroom_2.0.1.jar")), "a paid bundle reached the controller");
		} finally {
			close(dlg);
		}
	}

	private static Shell open() {
		// Opening goes through the command. The returned shell is usable only after the
		// controller's bundles are shown, which every test needs.
		Fox.command("com.cydalia.foxcfgr.command.bundlemanager", null);
		Shell dlg = Fox.dialog("Bundle manager", 10000);
		assertNotNull(dlg, "no bundle manager");
		BundleDlg bm = Fox.ui(() -> (BundleDlg) dlg.getData());
		assertTrue(Fox.waitFor(() -> item(bm.getOfflineComposite(), "Core runtime") != null, 5000), "controller bundles not shown");
		return dlg;
	}

	/** The dialog the bundle manager opened over itself. */
	private static Shell child(Shell dlg) {
		// A one-element array lets the lambda store what it found. The wait polls up to 5000 ms
		// for any visible shell owned by the bundle manager.
		Shell[] c = new Shell[1];
		Fox.waitFor(() -> (c[0] = Fox.ui(() -> Fox.first(List.of(dlg.getShells()), s -> s.isVisible()))) != null, 5000);
		assertNotNull(c[0], "no dialog over the bundle manager");
		return c[0];
	}

	private static void close(Shell dlg) {
		Fox.ui(() -> {
			// The child shells are closed before the bundle manager itself, all in one UI call.
			for (Shell s : dlg.getShells()) {
				s.close();
			}
			dlg.close();
		});
	}

	/** Goes online and logs in to the store as the dealer. */
	private static void online(Shell dlg, BundleDlg bm) {
		// Go online opens the login form that Store.login fills in.
		Store.click(dlg, "Go online");
		Store.login(dlg);
		// installed bundles are not offered again; the paid one never is installed
		assertTrue(Fox.waitFor(() -> item(bm.getOnlineComposite(), "Multiroom audio") != null, 5000), "store bundles not shown");
	}

	/** Clicks the tree row as the mouse does. */
	private static void select(Composite c, String text) {
		// A row matches on its exact text at any level of the tree.
		select(c, text, i -> text.equals(i.getText()));
	}

	private static void select(Composite c, String what, Predicate<TreeItem> p) {
		Fox.ui(() -> {
			TreeItem i = item(c, p);
			assertNotNull(i, "no row " + what);
			// setSelection fires no tree listener, so a Selection event carrying the item follows,
			// as a mouse click would produce.
			i.getParent().setSelection(i);
			Event e = new Event();
			e.item = i;
			i.getParent().notifyListeners(SWT.Selection, e);
		});
	}

	private static void install(BundleDlg bm) {
		Fox.ui(() -> {
			// The Install button is found by its text prefix and must be enabled. It is then sent
			// a MouseDown event with button 1, not a Selection event.
			Button install = Fox.first(Fox.controls(bm.getOnlineComposite(), Button.class), b -> b.getText().startsWith("Install"));
			assertTrue(install.isEnabled(), "install not enabled");
			Event m = new Event();
			m.button = 1;
			install.notifyListeners(SWT.MouseDown, m);
		});
	}

	/** What "Install from file" sends for each chosen file (after the file dialog and the activate question). */
	private static void upload(String fileName, String symbolicName, String version, String vendor, boolean activate) throws Exception {
		// Builds a jar that holds only a manifest with the given symbolic name, version and
		// vendor, which is enough for the bundle to be listed under that name and version.
		Manifest mf = new Manifest();
		Attributes at = mf.getMainAttributes();
		at.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		at.putValue("Bundle-SymbolicName", symbolicName);
		at.putValue("Bundle-Version", version);
		at.putValue("Bundle-Vendor", vendor);
		// A new temporary directory on each call lets the file carry exactly the name under which
		// the controller stores it.
		Path file = Files.createTempDirectory("bundles").resolve(fileName);
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file), mf)) {
			out.flush();
		}
		byte[] data = Files.readAllBytes(file);
		Fox.ui(() -> Fox.fox().sendUploadBundle(fileName, activate, data));
	}

	private static BundleInfo bundle(BundleDlg bm, String symbolicName) {
		// Returns the first bundle with that symbolic name, or null. When two versions are
		// present, vendor and list order decide which one comes first, so version() is used where
		// a particular version matters.
		return Fox.first(shown(bm), b -> symbolicName.equals(b.getSymbolicName()));
	}

	private static BundleInfo version(BundleDlg bm, String symbolicName, String version) {
		return Fox.first(shown(bm), b -> symbolicName.equals(b.getSymbolicName()) && version.equals(b.getVersion().toString()));
	}

	/** The controller's bundles as the dialog holds them. */
	private static List<BundleInfo> shown(BundleDlg bm) {
		// Flattens every vendor's bundles into one list. The list is empty while the dialog holds
		// no vendor data yet.
		return Fox.ui(() -> {
			List<BundleInfo> l = new ArrayList<>();
			if (bm.getOfflineComposite().getBundleVendors() != null) {
				for (BundleVendor v : bm.getOfflineComposite().getBundleVendors().getBundleVendors()) {
					l.addAll(List.of(v.getBundleInfos()));
				}
			}
			return l;
		});
	}

	private static boolean newWeather(Object o) {
		BundleInfo b = (BundleInfo) o;
		// Matches only the weather bundle at version 1.1.0, the version the store update installs.
		return "com.cydalia.fox.weather".equals(b.getSymbolicName()) && "1.1.0".equals(b.getVersion().toString());
	}

	/** The package as the store lists it again. */
	private static BundleInstPackage storePackage(BundleDlg bm, String name) {
		// Clearing events makes sure the list read below is the answer to this request.
		Fox.clearEvents();
		Fox.ui(() -> bm.getStoreOnlineClient().sendListInstPkgs());
		assertTrue(Fox.waitFor(() -> !Fox.events("listInstPkgs").isEmpty(), 10000), "no package list");
		// let the dialog take the list first (it clears the combo's selection)
		Fox.sleep(300);
		// An empty task run on the UI thread after the sleep gives the dialog's handling of the
		// list its turn before the list is read.
		Fox.ui(() -> { });
		List<?> l = (List<?>) Fox.events("listInstPkgs").get(0);
		// List.copyOf gives Fox.first a copy of the raw list. The result is null if the store no
		// longer lists the name.
		return (BundleInstPackage) Fox.first(List.copyOf(l), p -> name.equals(((BundleInstPackage) p).getName()));
	}

	/** The tree item (any level) of the composite's tree that shows the text. */
	static TreeItem item(org.eclipse.swt.widgets.Composite c, String text) {
		return item(c, i -> text.equals(i.getText()));
	}

	private static TreeItem item(org.eclipse.swt.widgets.Composite c, Predicate<TreeItem> p) {
		// A missing or closed composite yields null instead of an exception, so waits can keep
		// polling while the dialog changes.
		if (c == null || c.isDisposed()) {
			return null;
		}
		// Every tree in the composite is searched in turn, and the first match wins.
		for (Tree t : Fox.controls(c, Tree.class)) {
			TreeItem i = find(t.getItems(), p);
			if (i != null) {
				return i;
			}
		}
		return null;
	}

	/**
	 * The search is depth-first: each item is tested before its children, so the first match in
	 * tree order is returned.
	 */
	private static TreeItem find(TreeItem[] items, Predicate<TreeItem> p) {
		for (TreeItem i : items) {
			if (p.test(i)) {
				return i;
			}
			TreeItem c = find(i.getItems(), p);
			if (c != null) {
				return c;
			}
		}
		return null;
	}
}
