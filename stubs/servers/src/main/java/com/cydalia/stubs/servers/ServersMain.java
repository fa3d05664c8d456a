// Stand-in for the outside servers of the configurator: starts the store/licence, backup and documentation stand-ins.
package com.cydalia.stubs.servers;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Starts on 127.0.0.1: store and licence server (default port 8181, path /store/), backup server
 * (8182) and documentation service plus help pages (8183). Ports can be changed with
 * -Dstore.port, -Dbackup.port, -Ddocs.port.
 */
public final class ServersMain {

	public static void main(String[] args) throws IOException {
		StoreData data;
		try (InputStream in = ServersMain.class.getResourceAsStream("/store-seed.json")) {
			data = StoreData.load(in);
		}
		DocServer docs;
		try (InputStream in = ServersMain.class.getResourceAsStream("/docs-seed.json")) {
			docs = new DocServer(in, data);
		}
		int storePort = Integer.getInteger("store.port", 8181);
		int backupPort = Integer.getInteger("backup.port", 8182);
		int docsPort = Integer.getInteger("docs.port", 8183);
		start(storePort, "/store", new StoreServer(data));
		start(backupPort, "/", new BackupServer(data));
		start(docsPort, "/", docs);
		System.out.println("store/licence http://127.0.0.1:" + storePort + "/store/, backup http://127.0.0.1:" + backupPort
				+ "/, docs http://127.0.0.1:" + docsPort + "/ (users: " + String.join(", ", data.users.keySet()) + ")");
	}

	private static void start(int port, String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, handler);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}
}
