// Stand-in for the game's servers, on this machine: the app server's sign-in (ACSID cookie, then
// the game token), the game service's auth and api hosts, and the shop's coin registration. Every
// answer is computed from the requests it has seen; a test points the code's host names here.
package com.galnenia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class GameServer {
	private final Map<String, String> googleTokenByAcsid = new ConcurrentHashMap<String, String>();
	private final Map<String, String> userByGameToken = new ConcurrentHashMap<String, String>();
	private final Map<String, String> gameTokenByUser = new ConcurrentHashMap<String, String>();
	private final Set<String> registeredPurchases = ConcurrentHashMap.newKeySet();
	private final HttpServer http;
	private final HttpsServer https;

	/** Serves plain HTTP on httpPort and HTTPS with the given context on httpsPort, on loopback. */
	public GameServer(int httpPort, int httpsPort, SSLContext ssl) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.start();
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The game token of a user ("google:" and the Google token's owner, or "amazon:" and its id), made once. */
	private String gameToken(String user) {
		String token = gameTokenByUser.computeIfAbsent(user, u -> UUID.randomUUID().toString().replace("-", ""));
		userByGameToken.put(token, user);
		return token;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
		form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String gameUser = form.get("at") == null ? null : userByGameToken.get(form.get("at"));
		if (path.equals("/_ah/login") && form.get("auth") != null) {
			String acsid = UUID.randomUUID().toString();
			googleTokenByAcsid.put(acsid, form.get("auth"));
			exchange.getResponseHeaders().add("Set-Cookie", "ACSID=" + acsid + "; Path=/");
			reply(exchange, 200, "");
		} else if (path.equals("/authcreate")) {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			Matcher acsid = Pattern.compile("ACSID=([^;]+)").matcher(cookie == null ? "" : cookie);
			String googleToken = acsid.find() ? googleTokenByAcsid.get(acsid.group(1)) : null;
			if (googleToken == null)
				reply(exchange, 401, "");
			else
				reply(exchange, 200, gameToken("google:" + googleToken));
		} else if (path.equals("/checkAuth")) {
			reply(exchange, 200, "{\"result\":" + (gameUser != null) + "}");
		} else if (path.equals("/getAsoid") && gameUser != null) {
			reply(exchange, 200, "{\"asoid\":\"" + Integer.toHexString(gameUser.hashCode()) + "\"}");
		} else if (path.equals("/getAuthAmazon") && form.get("aih") != null) {
			reply(exchange, 200, "{\"token\":\"" + gameToken("amazon:" + form.get("aih")) + "\"}");
		} else if (path.equals("/api/coinRegisterAmazon")) {
			Matcher purchase = Pattern.compile("\"purchaseToken\":\"([^\"]*)\"").matcher(String.valueOf(form.get("receipt_data")));
			if (!userByGameToken.containsKey(String.valueOf(form.get("galnenia_token"))))
				reply(exchange, 200, "{\"receipt_result_code\":\"30001\"}");
			else if (!purchase.find() || !registeredPurchases.add(purchase.group(1)))
				reply(exchange, 200, "{\"receipt_result_code\":\"40001\"}");
			else
				reply(exchange, 200, "{\"receipt_result_code\":\"0\",\"receipt_result\":[{\"result_code\":\"0\"}]}");
		} else {
			reply(exchange, 404, "");
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(code, head || bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head)
				out.write(bytes);
		}
	}
}
