package com.cydalia.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.parts.LoginPart;

/**
 * What the job tests use to act on the running program as a user does: run on the UI thread, wait, find
 * parts, widgets and dialogs, press buttons, log in to the controller stand-in, open editors by double-click.
 */
public final class Fox {

	static IEclipseContext app;
	private static final Map<String, List<Object>> events = new ConcurrentHashMap<>();

	private Fox() {
	}

	/** Keeps the data of every event the program sends, by topic. */
	static void record(IEventBroker broker) {
		broker.subscribe("*", e -> events.computeIfAbsent(e.getTopic(), t -> new CopyOnWriteArrayList<>())
				.add(e.getProperty(IEventBroker.DATA)));
	}

	public static List<Object> events(String topic) {
		return events.getOrDefault(topic, Collections.emptyList());
	}

	public static void clearEvents() {
		events.clear();
	}

	public static Display display() {
		return Display.getDefault();
	}

	public static <T> T ui(Callable<T> c) {
		Object[] r = new Object[1];
		Throwable[] err = new Throwable[1];
		display().syncExec(() -> {
			try {
				r[0] = c.call();
			} catch (Throwable t) {
				err[0] = t;
			}
		});
		if (err[0] instanceof RuntimeException) {
			throw (RuntimeException) err[0];
		}
		if (err[0] instanceof Error) {
			throw (Error) err[0];
		}
		if (err[0] != null) {
			throw new IllegalStateException(err[0]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	public static void ui(Runnable r) {
		ui(() -> {
			r.run();
			return null;
		});
	}

	/** For actions that open a modal dialog: the UI thread stays in the dialog until the test closes it. */
	public static void async(Runnable r) {
		display().asyncExec(r);
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (ui(() -> condition.getAsBoolean())) {
				return true;
			}
			sleep(50);
		}
		return false;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static FoxService fox() {
		return ui(() -> ContextInjectionFactory.make(FoxService.class, app));
	}

	public static MApplication application() {
		return app.get(MApplication.class);
	}

	public static IEclipseContext windowContext() {
		MWindow w = application().getChildren().get(0);
		return w.getContext();
	}

	public static EPartService parts() {
		return windowContext().get(EPartService.class);
	}

	public static EModelService models() {
		return app.get(EModelService.class);
	}

	public static MUIElement element(String id) {
		return ui(() -> models().find(id, application()));
	}

	/** The rendered object of the first part whose object is of the class. */
	public static <T> T partObject(Class<T> type) {
		return ui(() -> {
			for (MPart p : models().findElements(application(), null, MPart.class, null)) {
				if (type.isInstance(p.getObject())) {
					return type.cast(p.getObject());
				}
			}
			return null;
		});
	}

	public static MPart partOf(Object partObject) {
		return ui(() -> {
			for (MPart p : models().findElements(application(), null, MPart.class, null)) {
				if (p.getObject() == partObject) {
					return p;
				}
			}
			return null;
		});
	}

	public static List<Control> controls(Composite c) {
		List<Control> r = new ArrayList<>();
		for (Control k : c.getChildren()) {
			r.add(k);
			if (k instanceof Composite) {
				r.addAll(controls((Composite) k));
			}
		}
		return r;
	}

	public static <T> List<T> controls(Composite c, Class<T> type) {
		List<T> r = new ArrayList<>();
		for (Control k : controls(c)) {
			if (type.isInstance(k)) {
				r.add(type.cast(k));
			}
		}
		return r;
	}

	public static <T> T first(List<T> list, Predicate<T> p) {
		for (T t : list) {
			if (p.test(t)) {
				return t;
			}
		}
		return null;
	}

	/** Presses the button (push or check) as a click does. */
	public static void press(Button b) {
		if ((b.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0) {
			b.setSelection(!b.getSelection());
		}
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** The open dialog shell (not the workbench window) that shows the text, waiting for it to appear. */
	public static Shell dialog(String text, long millis) {
		Shell[] found = new Shell[1];
		waitFor(() -> (found[0] = findDialog(text)) != null, millis);
		return found[0];
	}

	private static Shell findDialog(String text) {
		for (Shell s : display().getShells()) {
			if (s.isDisposed() || !s.isVisible() || s.getParent() == null && s.getShells().length == 0 && isWorkbenchWindow(s)) {
				continue;
			}
			if (isWorkbenchWindow(s)) {
				continue;
			}
			if (text == null || s.getText().toLowerCase().contains(text.toLowerCase()) || shows(s, text)) {
				return s;
			}
		}
		return null;
	}

	private static boolean isWorkbenchWindow(Shell s) {
		Object w = application().getChildren().get(0).getWidget();
		return s == w;
	}

	private static boolean shows(Shell s, String text) {
		String t = text.toLowerCase();
		for (Control c : controls(s)) {
			String v = c instanceof Label ? ((Label) c).getText() : c instanceof Text ? ((Text) c).getText() : c instanceof Button ? ((Button) c).getText() : null;
			if (v != null && v.toLowerCase().contains(t)) {
				return true;
			}
		}
		return false;
	}

	/** Presses the button of the dialog whose text contains the label. */
	public static void press(Shell dialog, String label) {
		ui(() -> {
			Button b = first(controls(dialog, Button.class), x -> x.getText().replace("&", "").toLowerCase().contains(label.toLowerCase()));
			assertNotNull(b, "no button '" + label + "' in " + dialog.getText());
			press(b);
		});
	}

	/** Closes every dialog left open, so the next test starts from the workbench window. */
	static void closeDialogs() {
		for (int i = 0; i < 5; i++) {
			Shell s = ui(() -> findDialog(null));
			if (s == null) {
				return;
			}
			ui(() -> s.close());
			sleep(100);
		}
	}

	public static int port() {
		return Integer.getInteger("fox.test.port", 8080);
	}

	public static boolean loggedIn() {
		return ui(() -> fox().getLoginData() != null && fox().getFoxConf() != null && fox().getFoxConf().getConfig() != null
				&& !fox().getFoxConf().getConfig().isEmpty());
	}

	/** Logs in from the login screen as a user does and confirms the licence notice; waits for the configuration. */
	public static void login() {
		if (loggedIn()) {
			return;
		}
		typeLogin("admin", "1234");
		Shell notice = dialog("licen", 20000);
		if (notice != null) {
			press(notice, "OK");
		}
		assertTrue(waitFor(() -> !events("conns").isEmpty() && loggedIn(), 20000), "not logged in");
		sleep(300);
	}

	/** Types host, user, password and port into the login screen and presses Login. */
	public static void typeLogin(String user, String pwd) {
		LoginPart lp = partObject(LoginPart.class);
		assertNotNull(lp, "no login screen");
		ui(() -> {
			Composite c = (Composite) partOf(lp).getWidget();
			controls(c, Combo.class).get(0).setText("127.0.0.1");
			List<Text> texts = controls(c, Text.class);
			texts.get(0).setText(user);
			texts.get(1).setText(pwd);
			texts.get(2).setText(String.valueOf(port()));
			Button login = first(controls(c, Button.class), b -> (b.getStyle() & SWT.PUSH) != 0 && b.getText().toLowerCase().contains("login"));
			async(() -> press(login));
		});
	}

	/** The first node of the configuration with the description id (searching the whole tree). */
	public static FoxNode node(String descId) {
		return ui(() -> first(fox().getFoxConf().getConfig(), descId));
	}

	private static FoxNode first(List<FoxNode> nodes, String descId) {
		for (FoxNode n : nodes) {
			if (descId.equals(n.getDescId())) {
				return n;
			}
			FoxNode c = n.getFoxNodes() == null ? null : first(n.getFoxNodes(), descId);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** The tree viewer of the object tree (or the system tree, which shows nodes with a system tag). */
	public static TreeViewer tree(boolean system) {
		return ui(() -> {
			for (MPart p : models().findElements(application(), null, MPart.class, null)) {
				if (p.getVariables().contains(system ? "systemtree" : "objecttree") && p.getContext() != null) {
					return p.getContext().get(TreeViewer.class);
				}
			}
			return null;
		});
	}

	/** Selects the node in the tree that shows it (the system tree for types with a system tag). */
	public static TreeViewer select(FoxNode node) {
		boolean system = ui(() -> {
			String tag = fox().getFoxNodeDescById(node.getDescId()).getSysTag();
			return tag != null && !tag.isEmpty();
		});
		ui(() -> parts().showPart(system ? "com.cydalia.foxcfgr.part.systemtree" : "com.cydalia.foxcfgr.parts.treeviewer.view",
				EPartService.PartState.ACTIVATE));
		TreeViewer viewer = tree(system);
		assertNotNull(viewer, "no tree");
		ui(() -> {
			// the tree makes items only for expanded nodes
			java.util.LinkedList<FoxNode> up = new java.util.LinkedList<>();
			for (FoxNode p = node.getParent(); p != null; p = p.getParent()) {
				up.addFirst(p);
			}
			for (FoxNode p : up) {
				viewer.setExpandedState(p, true);
			}
			viewer.setSelection(new StructuredSelection(node), true);
		});
		return viewer;
	}

	/** Opens the node's editor as a double-click in the tree does, and returns the editor object. */
	public static Object openEditor(FoxNode node) {
		TreeViewer v = select(node);
		ui(() -> {
			Event e = new Event();
			TreeItem[] sel = v.getTree().getSelection();
			e.item = sel.length > 0 ? sel[0] : null;
			v.getTree().notifyListeners(SWT.DefaultSelection, e);
		});
		Object[] editor = new Object[1];
		waitFor(() -> {
			MPart p = parts().getActivePart();
			if (p != null && p.getObject() instanceof com.cydalia.foxcfgr.editors.AbstractEditor
					&& ((com.cydalia.foxcfgr.editors.AbstractEditor) p.getObject()).getPartNode() == node) {
				editor[0] = p.getObject();
				return true;
			}
			return false;
		}, 10000);
		assertNotNull(editor[0], "no editor opened for " + node.getDescId());
		return editor[0];
	}

	/** Waits until the controller stand-in's answer has changed the node as the condition says. */
	public static void expect(String what, BooleanSupplier condition) {
		assertTrue(waitFor(condition, 10000), what);
	}

	/** A picture of the screen as shots/<name>.png in the run's working directory, for looking at by hand. */
	public static void shot(String name) {
		sleep(300);
		ui(() -> {
			org.eclipse.swt.graphics.Image img = new org.eclipse.swt.graphics.Image(display(), display().getBounds());
			org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(display());
			gc.copyArea(img, 0, 0);
			gc.dispose();
			org.eclipse.swt.graphics.ImageLoader l = new org.eclipse.swt.graphics.ImageLoader();
			l.data = new org.eclipse.swt.graphics.ImageData[] { img.getImageData() };
			img.dispose();
			new java.io.File("shots").mkdirs();
			l.save("shots/" + name + ".png", SWT.IMAGE_PNG);
		});
	}

	/**
	 * Runs the command's handler as its menu item does, later on the UI thread (the handler may open a modal dialog).
	 * Under Xvfb no window manager gives the main window focus back after a dialog, and handlers take the active
	 * shell as their dialogs' parent: the main window is activated first when no shell is active.
	 */
	public static void command(String id, Map<String, Object> parameters) {
		ui(() -> {
			if (display().getActiveShell() == null) {
				((Shell) windowContext().get(MWindow.class).getWidget()).forceActive();
			}
		});
		async(() -> {
			ParameterizedCommand c = windowContext().get(ECommandService.class).createCommand(id, parameters);
			windowContext().get(EHandlerService.class).executeHandler(c);
		});
	}

	/** Whether the command's handler can run now, as its menu item asks it. */
	public static boolean canRun(String id) {
		return ui(() -> windowContext().get(EHandlerService.class).canExecute(windowContext().get(ECommandService.class).createCommand(id, null)));
	}
}

