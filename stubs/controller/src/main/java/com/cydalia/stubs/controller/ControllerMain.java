// Stand-in for the home-automation controller ("core"): starts the HTTP interface and the UDP controller
// search, then prints the STARTING COMPLETE line the client waits for.
package com.cydalia.stubs.controller;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

public final class ControllerMain {
	private ControllerMain() {
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("foxcore.port", 8080);
		int udpPort = Integer.getInteger("foxcore.udpport", 60308);
		Path state = Path.of(System.getProperty("foxcore.state", "data/configs/current.cfg"));
		Model model = new Model(state);
		Api api = new Api(model);

		List<HttpServer> servers = new ArrayList<>();
		HttpServer v4 = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
		servers.add(v4);
		try {
			servers.add(HttpServer.create(new InetSocketAddress(InetAddress.getByName("::1"), port), 64));
		} catch (IOException e) {
			// no IPv6 loopback here: 127.0.0.1 alone
		}
		for (HttpServer s : servers) {
			s.createContext("/", api);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "http");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}

		try {
			Thread udp = new Thread(new Discovery(model, udpPort), "udp");
			udp.setDaemon(true);
			udp.start();
		} catch (IOException e) {
			System.out.println("controller search port " + udpPort + " not available: " + e.getMessage());
		}

		// sessions that stopped polling for 5 minutes are dropped
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "sessions");
			t.setDaemon(true);
			return t;
		}).scheduleAtFixedRate(() -> {
			synchronized (model) {
				long limit = System.currentTimeMillis() - 300_000L;
				model.sessions.values().removeIf(s -> {
					if (s.lastSeen < limit) {
						s.core.sessions.remove(s);
						return true;
					}
					return false;
				});
			}
		}, 60, 60, TimeUnit.SECONDS);

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			synchronized (model) {
				model.save();
			}
		}));

		System.out.println("Controller stand-in " + model.main.serial + " on 127.0.0.1:" + port + ", state " + state);
		System.out.println("STARTING COMPLETE");
		System.out.flush();
	}
}
