package com.cydalia.test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The event broker of the tests: outside OSGi e4 has none. Like e4's injector it delivers each topic to the
 * methods of the registered objects whose parameter carries @UIEventTopic or @EventTopic (send at once, post
 * through the display's queue), and it keeps every event for the assertions.
 */
public class TestBroker implements IEventBroker {

	private final List<Object[]> receivers = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, List<Object>> events = Collections.synchronizedMap(new HashMap<>());
	private final Display display;

	public TestBroker(Display display) {
		this.display = display;
	}

	/** Joins the @UIEventTopic / @EventTopic methods of the object, as e4's injector does. */
	public <T> T register(T target) {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getParameterCount() != 1) {
					continue;
				}
				for (Object a : m.getParameterAnnotations()[0]) {
					String topic = a instanceof UIEventTopic ? ((UIEventTopic) a).value()
							: a instanceof EventTopic ? ((EventTopic) a).value() : null;
					if (topic != null) {
						m.setAccessible(true);
						receivers.add(new Object[] { topic, target, m });
					}
				}
			}
		}
		return target;
	}

	public void unregister(Object target) {
		receivers.removeIf(r -> r[1] == target);
	}

	/** The data of every event of the topic so far. */
	public List<Object> events(String topic) {
		synchronized (events) {
			return new ArrayList<>(events.getOrDefault(topic, Collections.emptyList()));
		}
	}

	/** Runs the display's queue until the condition holds; false after the time is up. */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean waitForTopic(String topic, long millis) {
		return waitFor(() -> !events(topic).isEmpty(), millis);
	}

	private void deliver(String topic, Object data) {
		events.computeIfAbsent(topic, t -> Collections.synchronizedList(new ArrayList<>())).add(data);
		Object[][] copy;
		synchronized (receivers) {
			copy = receivers.toArray(new Object[0][]);
		}
		for (Object[] r : copy) {
			String t = (String) r[0];
			if (t.equals(topic) || (t.endsWith("*") && topic.startsWith(t.substring(0, t.length() - 1)))) {
				Method m = (Method) r[2];
				Object arg = m.getParameterTypes()[0] == Event.class ? new Event(topic, Map.of(DATA, data)) : data;
				try {
					if (arg == null || m.getParameterTypes()[0].isInstance(arg) || m.getParameterTypes()[0].isPrimitive()) {
						m.invoke(r[1], arg);
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(topic + " -> " + m, e.getCause() != null ? e.getCause() : e);
				}
			}
		}
	}

	@Override
	public boolean send(String topic, Object data) {
		if (Thread.currentThread() == display.getThread()) {
			deliver(topic, data);
		} else {
			display.syncExec(() -> deliver(topic, data));
		}
		return true;
	}

	@Override
	public boolean post(String topic, Object data) {
		display.asyncExec(() -> deliver(topic, data));
		return true;
	}

	@Override
	public boolean subscribe(String topic, EventHandler eventHandler) {
		return false;
	}

	@Override
	public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
		return false;
	}

	@Override
	public boolean unsubscribe(EventHandler eventHandler) {
		return false;
	}
}
