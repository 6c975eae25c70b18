// Stand-in for the game's servers, on this machine: the app server's sign-in (ACSID cookie, then
// the game token) over plain HTTP/1.0 sockets, the game service's auth and api hosts over HTTPS, and
// the shop's coin registration over HTTP. Every answer is computed from the requests it has seen;
// a test points the code's host names here.
package com.galnenia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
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
	private final ServerSocket app;
	private final HttpServer shop;
	private final HttpsServer https;

	/** Serves the app server on appPort, the shop on shopPort and HTTPS with ssl on httpsPort, on loopback. */
	public GameServer(int appPort, int shopPort, int httpsPort, SSLContext ssl) throws IOException {
		app = new ServerSocket(appPort, 50, InetAddress.getLoopbackAddress());
		shop = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), shopPort), 0);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { shop, https }) {
			server.createContext("/", this::handle);
			server.start();
		}
		Thread appThread = new Thread(this::serveApp, "app-server");
		appThread.setDaemon(true);
		appThread.start();
	}

	public void stop() throws IOException {
		app.close();
		shop.stop(0);
		https.stop(0);
	}

	/** The game token of a user ("google:" and a Google token, or "amazon:" and an Amazon id), made once. */
	private String gameToken(String user) {
		String token = gameTokenByUser.computeIfAbsent(user, u -> UUID.randomUUID().toString().replace("-", ""));
		userByGameToken.put(token, user);
		return token;
	}

	/** Answers one request: the status, an ACSID cookie to set or null, and the body. */
	private Object[] answer(String path, Map<String, String> form, String cookie) {
		String gameUser = form.get("at") == null ? null : userByGameToken.get(form.get("at"));
		if (path.equals("/_ah/login") && form.get("auth") != null) {
			String acsid = UUID.randomUUID().toString();
			googleTokenByAcsid.put(acsid, form.get("auth"));
			return new Object[] { 200, acsid, "" };
		} else if (path.equals("/authcreate")) {
			Matcher acsid = Pattern.compile("ACSID=([^;]+)").matcher(cookie == null ? "" : cookie);
			String googleToken = acsid.find() ? googleTokenByAcsid.get(acsid.group(1)) : null;
			return googleToken == null ? new Object[] { 401, null, "" }
					: new Object[] { 200, null, gameToken("google:" + googleToken) };
		} else if (path.equals("/checkAuth")) {
			return new Object[] { 200, null, "{\"result\":" + (gameUser != null) + "}" };
		} else if (path.equals("/getAsoid") && gameUser != null) {
			return new Object[] { 200, null, "{\"asoid\":\"" + Integer.toHexString(gameUser.hashCode()) + "\"}" };
		} else if (path.equals("/getAuthAmazon") && form.get("aih") != null) {
			return new Object[] { 200, null, "{\"token\":\"" + gameToken("amazon:" + form.get("aih")) + "\"}" };
		} else if (path.equals("/api/coinRegisterAmazon")) {
			Matcher purchase = Pattern.compile("\"purchaseToken\":\"([^\"]*)\"").matcher(String.valueOf(form.get("receipt_data")));
			String code = !userByGameToken.containsKey(String.valueOf(form.get("galnenia_token"))) ? "30001"
					: !purchase.find() || !registeredPurchases.add(purchase.group(1)) ? "40001" : "0";
			return new Object[] { 200, null, "{\"receipt_result_code\":\"" + code + "\",\"receipt_result\":[{\"result_code\":\"" + code + "\"}]}" };
		}
		return new Object[] { 404, null, "" };
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
		form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		Object[] answer = answer(exchange.getRequestURI().getPath(), form, exchange.getRequestHeaders().getFirst("Cookie"));
		byte[] body = ((String) answer[2]).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The app server speaks HTTP/1.0 itself, one request a connection, with its headers as written. */
	private void serveApp() {
		while (!app.isClosed()) {
			try (Socket socket = app.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String[] request = in.readLine().split(" ");
				String cookie = null;
				for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
					if (line.regionMatches(true, 0, "Cookie:", 0, 7))
						cookie = line.substring(7).trim();
				}
				URI uri = URI.create(request[1]);
				Object[] answer = answer(uri.getPath(), parse(uri.getRawQuery()), cookie);
				String response = "HTTP/1.0 " + answer[0] + (answer[0].equals(200) ? " OK" : " Error") + "\r\n"
						+ (answer[1] == null ? "" : "Set-Cookie: ACSID=" + answer[1] + "; Path=/\r\n")
						+ "Content-Type: text/plain\r\n\r\n" + (request[0].equals("HEAD") ? "" : answer[2]);
				socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				// A closed server ends the loop; a broken request only ends its connection.
			}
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
}
