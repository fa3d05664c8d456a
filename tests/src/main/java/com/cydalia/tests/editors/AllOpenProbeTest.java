package com.cydalia.tests.editors;

import org.junit.jupiter.api.Test;

import com.cydalia.foxcfgr.editors.AbstractEditor;

class AllOpenProbeTest {
	@Test
	void openAll() {
		StringBuilder fails = new StringBuilder();
		for (String id : new String[] { "fox.irtrans", "fox.globalcache.gc100", "fox.kwikwai", "ch.sallegra.kwikwai", "fox.philips.hue",
				"fox.multiroom.zonegrp", "fox.multiroom.matrix", "fox.upnp.contentdirectory", "fox.upnp.linn.sekritdsm", "fox.amadeo",
				"fox.doorstation", "fox.camctrl", "fox.voipdialer", "fox.httpclient", "fox.httpserver", "fox.service.vpn",
				"fox.remotesupport", "fox.apple.homekit.bridge" }) {
			try {
				AbstractEditor e = Ed.open(id, AbstractEditor.class);
				Ed.shot(id);
				Ed.close(e);
			} catch (Throwable t) {
				fails.append(id).append(": ").append(t).append('\n');
			}
		}
		if (fails.length() > 0) {
			throw new AssertionError(fails.toString());
		}
	}
}
