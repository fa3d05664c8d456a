package com.cydalia.tests.access;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.commands.MParameter;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledItem;
import org.eclipse.e4.ui.model.application.ui.menu.MItem;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Shell;

import com.cydalia.foxcfgr.parts.LoginPart;
import com.cydalia.tests.Fox;

/** What the access and multi-core tests share: run a command, read the trim, a cuttable line to the controller. */
public final class Use {

	private Use() {
	}

	/** Runs the handler of the main menu's item as a click on it does (the item in the handler's context). */
	public static void menu(String itemId) {
		Fox.async(() -> {
			MHandledItem item = Fox.models().findElements(Fox.application(), itemId, MHandledItem.class, null, EModelService.IN_MAIN_MENU).get(0);
			Map<String, Object> params = new HashMap<>();
			for (MParameter p : item.getParameters()) {
				params.put(p.getName(), p.getValue());
			}
			ECommandService cs = Fox.windowContext().get(ECommandService.class);
			EHandlerService hs = Fox.windowContext().get(EHandlerService.class);
			IEclipseContext staticContext = EclipseContextFactory.create();
			staticContext.set(MItem.class, item);
			staticContext.set(MHandledItem.class, item);
			hs.executeHandler(cs.createCommand(item.getCommand().getElementId(), params), staticContext);
			staticContext.dispose();
		});
		Fox.sleep(300);
	}

	public static String perspective() {
		return Fox.ui(() -> {
			MPerspective p = Fox.models().getActivePerspective(Fox.application().getChildren().get(0));
			return p == null ? null : p.getElementId();
		});
	}

	public static String trim(String id) {
		return Fox.ui(() -> ((ToolItem) Fox.models().find(id, Fox.application()).getWidget()).getText());
	}

	/** Presses OK in the message dialog showing the text and returns its text, or null if none showed. */
	public static String confirm(String text, long millis) {
		Shell s = Fox.dialog(text, millis);
		if (s == null) {
			return null;
		}
		String t = Fox.ui(() -> s.getText());
		Fox.press(s, "OK");
		return t;
	}

	/** Types host, user, password and port into the login screen and presses Login. */
	public static void typeLogin(String host, String user, String pwd, int port) {
		LoginPart lp = Fox.partObject(LoginPart.class);
		Fox.ui(() -> {
			Composite c = (Composite) Fox.partOf(lp).getWidget();
			Fox.controls(c, Combo.class).get(0).setText(host);
			List<Text> texts = Fox.controls(c, Text.class);
			texts.get(0).setText(user);
			texts.get(1).setText(pwd);
			texts.get(2).setText(String.valueOf(port));
			Button login = Fox.first(Fox.controls(c, Button.class), b -> (b.getStyle() & SWT.PUSH) != 0 && b.getText().toLowerCase().contains("login"));
			Fox.async(() -> Fox.press(login));
		});
	}

	/** Logs in through the port (as Fox.login does for the stand-in's own port). */
	public static void login(int port) {
		typeLogin("127.0.0.1", "admin", "1234", port);
		confirm("licen", 20000);
		Fox.expect("not logged in through " + port, () -> Fox.fox().getLoginData() != null && Fox.fox().getFoxConf().getConfig() != null
				&& !Fox.fox().getFoxConf().getConfig().isEmpty() && Use.trim("com.cydalia.foxcfgr.loginstatus").startsWith("Logged in to"));
		Fox.sleep(500);
	}

	/** Presses the dialog's button that opens another modal dialog (the UI thread then stays in that one). */
	public static void pressAsync(Shell dialog, String label) {
		Fox.async(() -> {
			Button b = Fox.first(Fox.controls(dialog, Button.class), x -> x.getText().replace("&", "").toLowerCase().contains(label.toLowerCase()));
			Fox.press(b);
		});
		Fox.sleep(300);
	}

	/** Closes the dialogs a failed step left open. */
	public static void closeDialogs() {
		for (int i = 0; i < 5; i++) {
			Shell s = Fox.dialog(null, 200);
			if (s == null) {
				return;
			}
			Fox.ui(() -> s.close());
			Fox.sleep(100);
		}
	}

	/** Logs in again after a test that logged out (Fox.login reads the configuration, which a logout leaves null). */
	public static void relogin() {
		closeDialogs();
		if (Fox.ui(() -> Fox.fox().getLoginData() == null || Fox.fox().getFoxConf().getConfig() == null)) {
			login(Fox.port());
		}
	}

	/** Logs out as the File menu's Logout does. */
	public static void logout() {
		if (Fox.ui(() -> Fox.fox().getLoginData() != null)) {
			menu("com.cydalia.foxcfgr.handledmenuitem.logout");
			Fox.expect("still logged in", () -> Fox.fox().getLoginData() == null);
		}
	}

	/** A TCP line from a free local port to the controller stand-in that the test can cut, as a lost server is. */
	public static final class Line implements AutoCloseable {
		private final ServerSocket server;
		private final List<Socket> open = new CopyOnWriteArrayList<>();

		public Line(int target) throws IOException {
			server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(() -> {
				while (!server.isClosed()) {
					try {
						Socket in = server.accept();
						Socket out = new Socket("127.0.0.1", target);
						open.add(in);
						open.add(out);
						pipe(in, out);
						pipe(out, in);
					} catch (IOException e) {
						// closed
					}
				}
			}, "line");
			t.setDaemon(true);
			t.start();
		}

		public int port() {
			return server.getLocalPort();
		}

		private void pipe(Socket from, Socket to) {
			Thread t = new Thread(() -> {
				byte[] b = new byte[8192];
				try (InputStream i = from.getInputStream(); OutputStream o = to.getOutputStream()) {
					int n;
					while ((n = i.read(b)) > 0) {
						o.write(b, 0, n);
						o.flush();
					}
				} catch (IOException e) {
					// cut
				}
				close(from);
				close(to);
			}, "pipe");
			t.setDaemon(true);
			t.start();
		}

		private static void close(Socket s) {
			try {
				s.close();
			} catch (IOException e) {
				// closed already
			}
		}

		@Override
		public void close() throws IOException {
			server.close();
			for (Socket s : open) {
				close(s);
			}
		}
	}
}
