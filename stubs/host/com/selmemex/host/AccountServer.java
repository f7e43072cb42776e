/*
 * Stand-in for the app's account server, which this machine lacks: a small HTTP server on the port
 * of R.string.account_server_url that keeps accounts, the form each was registered with, and each
 * account's uploaded hours in memory.
 * Commands (form posts, one line back, 403 on refusal): register, login (-> id), reset, last (the
 * newest uploaded hour, 0 when none), upload and download (hours as "millis:steps,...").
 */
package com.selmemex.host;

import com.selmemex.majestic.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AccountServer {
	private static class Account {
		String name, password;
		Map<String, String> form;
		TreeMap<Long, Integer> hours = new TreeMap<>();
	}

	private final List<Account> accounts = new ArrayList<>();
	private HttpServer server;

	public static AccountServer start() {
		try {
			AccountServer accountServer = new AccountServer();
			int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.account_server_url)).getPort();
			accountServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			accountServer.server.createContext("/", accountServer::handle);
			accountServer.server.start();
			return accountServer;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String command = exchange.getRequestURI().getPath().substring(1);
		Account named = null;
		for (Account a : accounts) {
			if (a.name.equals(form.get("name"))) {
				named = a;
			}
		}
		Account account = account(form.get("id"), form.get("password"));
		String reply = null;
		if (command.equals("register") && named == null) {
			named = new Account();
			named.name = form.get("name");
			named.password = form.get("password");
			named.form = form;
			accounts.add(named);
			reply = "";
		} else if (command.equals("login") && named != null && named.password.equals(form.get("password"))) {
			reply = String.valueOf(accounts.indexOf(named) + 1);
		} else if (account != null && command.equals("reset")) {
			account.password = form.get("new");
			reply = "";
		} else if (account != null && command.equals("last")) {
			reply = account.hours.isEmpty() ? "0" : String.valueOf(account.hours.lastKey());
		} else if (account != null && command.equals("upload")) {
			for (String hour : form.get("hours").split(",")) {
				if (!hour.isEmpty()) {
					String[] values = hour.split(":");
					account.hours.put(Long.parseLong(values[0]), Integer.parseInt(values[1]));
				}
			}
			reply = "";
		} else if (account != null && command.equals("download")) {
			StringBuilder hours = new StringBuilder();
			account.hours.forEach((millis, steps) -> hours.append(hours.length() > 0 ? "," : "").append(millis)
					.append(':').append(steps));
			reply = hours.toString();
		}
		byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reply == null ? 403 : 200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** A value of the form that the named account was registered with, or null. */
	public String registered(String name, String key) {
		for (Account a : accounts) {
			if (a.name.equals(name)) {
				return a.form.get(key);
			}
		}
		return null;
	}

	/** The account with this id and password, or null. */
	private Account account(String id, String password) {
		try {
			Account account = accounts.get(Integer.parseInt(id) - 1);
			return account.password.equals(password) ? account : null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
