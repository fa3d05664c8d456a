// Stand-in for the outside servers: what the store and backup stand-ins share, one request at a time over the store's data.
package com.cydalia.stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

abstract class StoreHandler implements HttpHandler {

	protected final StoreData d;

	StoreHandler(StoreData d) {
		this.d = d;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Http h = new Http(ex);
			synchronized (d) {
				route(h);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	abstract void route(Http h) throws IOException;
}
