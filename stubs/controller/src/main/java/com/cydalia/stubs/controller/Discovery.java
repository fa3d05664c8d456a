// Stand-in for the home-automation controller: the UDP controller search on port 60308 (probe 'X') and the
// one-way network commands W/S (set addresses), P (write protection) and R (run program).
package com.cydalia.stubs.controller;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Discovery implements Runnable {
	private static final String[] NET = { "ip1", "mask1", "gw1", "dns1", "dns2", "dns3", "ip2", "mask2", "gw2" };

	private final List<ObjectNode> controllers = new ArrayList<>();
	private final Path networkFile = Path.of("data", "network.json").toAbsolutePath();
	private final DatagramSocket socket;

	Discovery(Model model, int port) throws IOException {
		JsonNode saved = Files.exists(networkFile) ? Json.read(Files.readAllBytes(networkFile)) : null;
		for (JsonNode c : model.data.path("udp")) {
			ObjectNode o = ((ObjectNode) c).deepCopy();
			if (saved != null) {
				for (JsonNode s : saved) {
					if (s.path("mac").asText().equals(o.path("mac").asText())) {
						o = ((ObjectNode) s).deepCopy();
					}
				}
			}
			controllers.add(o);
		}
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
	}

	@Override
	public void run() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
				handle(msg, p);
			} catch (IOException e) {
				if (socket.isClosed()) {
					return;
				}
			}
		}
	}

	private synchronized void handle(String msg, DatagramPacket from) throws IOException {
		if (msg.isEmpty()) {
			return;
		}
		char c = msg.charAt(0);
		if (c == 'X') {
			for (ObjectNode o : controllers) {
				StringBuilder sb = new StringBuilder("A").append(o.path("mac").asText()).append('/')
						.append(o.path("version").asText("0312")).append("/foxcore/").append(o.path("serial").asText()).append('/')
						.append(o.path("name").asText()).append('/');
				for (String k : NET) {
					sb.append(o.path(k).asText("")).append('/');
				}
				byte[] b = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
				socket.send(new DatagramPacket(b, b.length, from.getSocketAddress()));
			}
			return;
		}
		String[] parts = msg.substring(1).split("/", -1);
		ObjectNode target = null;
		for (ObjectNode o : controllers) {
			if (o.path("mac").asText().equals(parts[0])) {
				target = o;
			}
		}
		if (target == null) {
			return;
		}
		if ((c == 'W' || c == 'S') && parts.length >= 11) {
			for (int i = 0; i < NET.length; i++) {
				target.put(NET[i], parts[2 + i]);
			}
			if (c == 'W') {
				target.put("permanent", true);
				save();
			}
		} else if (c == 'P') {
			target.put("writeProtected", true);
			save();
		} else if (c == 'R' && parts.length >= 2) {
			target.put("lastProgram", parts[1]);
		}
	}

	private void save() throws IOException {
		ArrayNode a = Json.arr();
		for (ObjectNode o : controllers) {
			if (o.path("permanent").asBoolean() || o.path("writeProtected").asBoolean()) {
				a.add(o);
			}
		}
		Files.createDirectories(networkFile.getParent());
		Files.write(networkFile, Json.ordered(a).getBytes(StandardCharsets.UTF_8));
	}
}
