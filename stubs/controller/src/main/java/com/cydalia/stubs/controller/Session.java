// Stand-in for the home-automation controller: one login session with its own queue of poll events.
package com.cydalia.stubs.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Session {
	final String id;
	final String user;
	final String from;
	final long loginTs = System.currentTimeMillis();
	final Core core;
	private ObjectNode batch = JsonNodeFactory.instance.objectNode();
	private boolean newConfig;
	private boolean ended;
	volatile long lastSeen = System.currentTimeMillis();

	Session(String id, String user, String from, Core core) {
		this.id = id;
		this.user = user;
		this.from = from;
		this.core = core;
	}

	/** Appends one element to the array of the given batch key; configsChanged and newConfig replace. */
	synchronized void add(String key, JsonNode element) {
		if ("configsChanged".equals(key)) {
			batch.set(key, element);
		} else {
			JsonNode arr = batch.get(key);
			if (arr == null) {
				arr = batch.putArray(key);
			}
			((ArrayNode) arr).add(element);
		}
		notifyAll();
	}

	/** The client drops everything else and reloads the tree, so pending events are dropped too. */
	synchronized void newConfig() {
		newConfig = true;
		batch = JsonNodeFactory.instance.objectNode();
		notifyAll();
	}

	/** The controller ends the session (reboot, halt): a waiting poll is cut. */
	synchronized void end() {
		ended = true;
		notifyAll();
	}

	private boolean pending() {
		return newConfig || batch.size() > 0;
	}

	/**
	 * Waits up to maxTime for events; once one is there, waits minTime more so that related events
	 * travel together. Returns the body to send: a batch, {"newConfig":1} or "timeout"; null once the session has ended.
	 */
	synchronized String poll(long maxTime, long minTime) throws InterruptedException {
		lastSeen = System.currentTimeMillis();
		long end = System.currentTimeMillis() + maxTime;
		while (!pending() && !ended) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return "timeout, no events";
			}
			wait(left);
		}
		if (!newConfig && minTime > 0) {
			long until = Math.min(end, System.currentTimeMillis() + minTime);
			long left;
			while ((left = until - System.currentTimeMillis()) > 0 && !newConfig) {
				wait(left);
			}
		}
		lastSeen = System.currentTimeMillis();
		if (ended) {
			return null;
		}
		if (newConfig) {
			newConfig = false;
			batch = JsonNodeFactory.instance.objectNode();
			return "{\"newConfig\":1}";
		}
		String body = Json.ordered(batch);
		batch = JsonNodeFactory.instance.objectNode();
		return body;
	}
}
