package com.cydalia.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cydalia.access.FoxNode;
import com.cydalia.access.FoxService;
import com.cydalia.foxcfgr.parts.LoginPart;

/**
 * What the tests run the program's own classes in: a display and shell, an e4 context with the test broker,
 * FoxService made by e4's injector, and the controller stand-in started from its jar on a free port of
 * 127.0.0.1 with a state file of its own. The model and part services are empty stand-ins: outside the
 * workbench there is no model to find parts in.
 */
public class FoxTestEnv implements AutoCloseable {

	public final Display display = Display.getDefault();
	public final Shell shell = new Shell(display);
	public final TestBroker broker = new TestBroker(display);
	public final IEclipseContext context = EclipseContextFactory.create("test");
	public final FoxService foxService;
	public final File stateFile;
	public int port;
	private Process controller;

	public FoxTestEnv() throws IOException {
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 700);
		stateFile = Files.createTempFile("foxcore", ".cfg").toFile();
		stateFile.delete();
		MApplication app = MApplicationFactory.INSTANCE.createApplication();
		context.set(IEventBroker.class, broker);
		context.set(MApplication.class, app);
		context.set(EModelService.class, empty(EModelService.class));
		context.set(EPartService.class, empty(EPartService.class));
		context.set(Shell.class, shell);
		context.set(Display.class, display);
		foxService = broker.register(ContextInjectionFactory.make(FoxService.class, context));
		context.set(FoxService.class, foxService);
	}

	@SuppressWarnings("unchecked")
	private static <T> T empty(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Class<?> r = m.getReturnType();
			if (List.class.isAssignableFrom(r) || r == java.util.Collection.class) {
				return new ArrayList<>();
			}
			if (r == boolean.class) {
				return false;
			}
			if (r == int.class) {
				return 0;
			}
			if ("equals".equals(m.getName())) {
				return p == a[0];
			}
			if ("hashCode".equals(m.getName())) {
				return System.identityHashCode(p);
			}
			return null;
		});
	}

	/** Starts the controller stand-in (its shaded jar, built before these tests) and waits until it is ready. */
	public FoxTestEnv startController() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File jar = new File("../../stubs/controller/target/controller-standin.jar");
		controller = new ProcessBuilder("java", "-Dfoxcore.port=" + port, "-Dfoxcore.state=" + stateFile.getAbsolutePath(),
				"-jar", jar.getAbsolutePath()).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(controller.getInputStream()));
		String line;
		while ((line = in.readLine()) != null && !line.contains("STARTING COMPLETE")) {
		}
		if (line == null) {
			throw new IOException("controller stand-in did not start");
		}
		// keep the pipe drained
		Thread t = new Thread(() -> {
			try {
				while (in.readLine() != null) {
				}
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stopController() {
		if (controller != null) {
			controller.destroy();
			try {
				controller.waitFor();
			} catch (InterruptedException e) {
			}
		}
	}

	/** Makes a part the way the workbench renders one: its class injected with a composite in its own context. */
	public <T> T makePart(Class<T> partClass, Object partObject) {
		IEclipseContext partContext = context.createChild(partClass.getSimpleName());
		Composite parent = new Composite(shell, SWT.NONE);
		parent.setLayout(new FillLayout());
		partContext.set(Composite.class, parent);
		org.eclipse.e4.ui.model.application.ui.basic.MPart part = org.eclipse.e4.ui.model.application.ui.basic.impl.BasicFactoryImpl.eINSTANCE.createPart();
		part.setObject(partObject);
		part.setContext(partContext);
		partContext.set(org.eclipse.e4.ui.model.application.ui.basic.MPart.class, part);
		partContext.set(org.eclipse.e4.ui.model.application.ui.MDirtyable.class, part);
		T o = ContextInjectionFactory.make(partClass, partContext);
		broker.register(o);
		shell.layout(true, true);
		return o;
	}

	/** Logs in through the LoginPart as a user does: host, user, password and port typed, then Login pressed. */
	public LoginPart login(String user, String pwd) {
		LoginPart lp = makePart(LoginPart.class, null);
		List<Control> all = controls(shell);
		((Combo) find(all, c -> c instanceof Combo)).setText("127.0.0.1");
		List<Control> texts = new ArrayList<>();
		all.stream().filter(c -> c instanceof Text).forEach(texts::add);
		// user, password and (under "Advanced") port, in the order LoginPart makes them
		((Text) texts.get(0)).setText(user);
		((Text) texts.get(1)).setText(pwd);
		((Text) texts.get(2)).setText(String.valueOf(port));
		Button login = (Button) find(all, c -> c instanceof Button && (((Button) c).getStyle() & SWT.PUSH) != 0
				&& ((Button) c).getText().toLowerCase().contains("login"));
		login.notifyListeners(SWT.Selection, new Event());
		return lp;
	}

	/** Logs in and waits until the configuration and its connections are loaded. */
	public void loginAndLoad() {
		login("admin", "1234");
		if (!broker.waitForTopic("conns", 20000)) {
			throw new IllegalStateException("login did not load the configuration");
		}
		broker.waitFor(() -> false, 300);
	}

	/** The first node of the configuration with the description id. */
	public FoxNode node(String descId) {
		return first(foxService.getFoxConf().getConfig(), descId);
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

	public static <T> T find(List<? extends T> list, Predicate<T> p) {
		for (T t : list) {
			if (p.test(t)) {
				return t;
			}
		}
		return null;
	}

	@Override
	public void close() {
		stopController();
		broker.waitFor(() -> false, 50);
		shell.dispose();
		stateFile.delete();
	}
}
