/*
 * At context creation, start hands the context to Fox and begins recording events. When startup
 * completes, it starts runAll on its own thread. runAll finds the test classes, orders and filters
 * them, and passes each to runClass. runClass builds a fresh instance for each test method and
 * runs its setup, the test and its teardown, then closes any stray dialogs. Each outcome is added
 * to a shared list of tab-separated lines. That list is written to the results file once all tests
 * have run, and only then does the program exit.
 */
package com.cydalia.tests;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs the job tests inside the started product. product/src/test starts the product with
 * -lifeCycleURI bundleclass://com.cydalia.foxcfgr/com.cydalia.tests.TestRunner; once the workbench is up,
 * every *Test class of this fragment runs (its @BeforeEach, @Test and @AfterEach methods, off the UI thread),
 * the results go to the file named by fox.test.results, and the workbench closes.
 */
public class TestRunner {

	@PostContextCreate
	void start(IEclipseContext context) {
		// Every Fox lookup starts from this context, so it must be set before any test runs.
		Fox.app = context;
		IEventBroker broker = context.get(IEventBroker.class);
		// Recording from context creation keeps events sent during startup too, such as the
		// "conns" data that Fox.login waits for.
		Fox.record(broker);
		broker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, e -> {
			// Fox.ui blocks on syncExec and Fox.waitFor sleeps, so the tests run on their own
			// thread to keep the event loop free.
			Thread t = new Thread(this::runAll, "job tests");
			t.setDaemon(true);
			t.start();
		});
	}

	private void runAll() {
		List<String> results = new ArrayList<>();
		String include = System.getProperty("fox.test.include", ".*");
		try {
			Bundle host = FrameworkUtil.getBundle(TestRunner.class);
			List<String> names = new ArrayList<>();
			// Recursive search also finds subpackages such as access; findEntries may return null
			// when nothing matches.
			Enumeration<java.net.URL> e = host.findEntries("com/cydalia/tests", "*Test.class", true);
			while (e != null && e.hasMoreElements()) {
				String p = e.nextElement().getPath();
				// For example, "/com/cydalia/tests/access/LoginTest.class" becomes
				// "com.cydalia.tests.access.LoginTest".
				names.add(p.substring(1, p.length() - ".class".length()).replace('/', '.'));
			}
			// the tests that log out, lose the server or change controllers run last
			names.sort(Comparator.comparing((String n) -> n.contains(".access.") || n.contains(".multicore.")).thenComparing(n -> n));
			for (String name : names) {
				// The whole name must match, so include "LoginTest" selects LoginTest but not
				// LoginErrorsTest.
				if (name.matches(include) || name.substring(name.lastIndexOf('.') + 1).matches(include)) {
					runClass(host.loadClass(name), results);
				}
			}
		} catch (Throwable t) {
			// A failure here ends the loop, but the lines already collected are kept.
			results.add(line("FAIL", "TestRunner#runAll", 0, t));
		}
		try {
			Files.write(Paths.get(System.getProperty("fox.test.results", "test-results.txt")), results, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Fox.ui(() -> Fox.app.get(IWorkbench.class).close());
		// the program's own threads (poll, timers) outlive the workbench
		Fox.sleep(3000);
		System.exit(0);
	}

	private void runClass(Class<?> c, List<String> results) {
		Method[] methods = c.getDeclaredMethods();
		// getDeclaredMethods has no fixed order, so sorting by name gives a stable run order.
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		for (Method m : methods) {
			if (!m.isAnnotationPresent(Test.class) || Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			String id = c.getName() + "#" + m.getName();
			if (m.isAnnotationPresent(Disabled.class) || c.isAnnotationPresent(Disabled.class)) {
				results.add(line("SKIP", id, 0, null));
				continue;
			}
			long t0 = System.currentTimeMillis();
			Throwable failure = null;
			Object o = null;
			try {
				// The test classes are package-private, hence setAccessible.
				java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
				k.setAccessible(true);
				o = k.newInstance();
				invokeAll(c, o, BeforeEach.class);
				m.setAccessible(true);
				m.invoke(o);
			} catch (Throwable t) {
				// Unwrapping keeps the assertion's own stack trace instead of the reflection
				// wrapper.
				failure = t instanceof InvocationTargetException ? t.getCause() : t;
			}
			// Teardown runs whenever the instance exists, even after a failure; its own error
			// counts only if the test had passed.
			if (o != null) {
				try {
					invokeAll(c, o, AfterEach.class);
				} catch (Throwable t) {
					if (failure == null) {
						failure = t instanceof InvocationTargetException ? t.getCause() : t;
					}
				}
			}
			Fox.closeDialogs();
			// The time covers construction, setup, test, teardown and dialog closing.
			results.add(line(failure == null ? "PASS" : "FAIL", id, System.currentTimeMillis() - t0, failure));
			System.out.println("JOB TEST " + (failure == null ? "PASS " : "FAIL ") + id);
		}
	}

	/**
	 * The first exception stops the remaining annotated methods.
	 */
	private static void invokeAll(Class<?> c, Object o, Class<? extends java.lang.annotation.Annotation> a) throws Exception {
		for (Method m : c.getDeclaredMethods()) {
			if (m.isAnnotationPresent(a)) {
				m.setAccessible(true);
				m.invoke(o);
			}
		}
	}

	private static String line(String status, String id, long ms, Throwable t) {
		String msg = "";
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			// Backslashes are doubled first so the later \n escapes stay unambiguous; each result
			// keeps to one line.
			msg = sw.toString().replace("\\", "\\\\").replace("\t", " ").replace("\r", "").replace("\n", "\\n");
		}
		return status + "\t" + id + "\t" + ms + "\t" + msg;
	}
}
