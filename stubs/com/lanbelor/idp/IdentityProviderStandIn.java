/*
 * Stand-in for the identity provider web application (SpiritIdentityProvider2), a host program
 * that is not rebuilt here: a plain HTTP server on a loopback port that answers 200 to
 * /SpiritIdentityProvider2/RELOAD_CONFIGURATION and 404 to any other path. It prints each request
 * it receives and counts the reload requests.
 */
package com.lanbelor.idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class IdentityProviderStandIn {

	public static final String RELOAD_PATH = "/SpiritIdentityProvider2/RELOAD_CONFIGURATION";

	private final HttpServer server;
	private final AtomicInteger reloads = new AtomicInteger();

	public IdentityProviderStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				System.out.println("Identity provider stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
				boolean reload = RELOAD_PATH.equals(exchange.getRequestURI().getPath());
				if (reload) {
					reloads.incrementAndGet();
				}
				exchange.sendResponseHeaders(reload ? 200 : 404, -1);
				exchange.close();
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * How many reload requests it has answered.
	 */
	public int getReloadCount() {
		return reloads.get();
	}

	/**
	 * Starts it on the port given, 8081 when none is.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		new IdentityProviderStandIn(port).start();
		System.out.println("Identity provider stand-in listening on localhost:" + port);
	}
}
