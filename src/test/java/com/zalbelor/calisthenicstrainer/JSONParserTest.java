/*
 * Runs JSONParser against a real HTTP server started on the loopback address for each test and
 * stopped after it. /echo.php answers with JSON giving success 1, the request method, the raw
 * query and each decoded form field. /broken.php answers 500 with HTML. One test checks that POST
 * sends the form body and GET sends the query. The other checks that an error status gives null
 * and an unreachable server gives an empty object.
 */
package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the base URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with the method, the decoded form body and the query it received.
		server.createContext("/echo.php", exchange -> {
			// ISO-8859-1 turns each byte into one character, so the UTF-8 bytes of "José" arrive
			// as characters the test can turn back into bytes.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			JSONObject json = new JSONObject();
			try {
				json.put("success", 1);
				json.put("method", exchange.getRequestMethod());
				// A GET with no query would give null, which String.valueOf turns into "null".
				json.put("query", String.valueOf(exchange.getRequestURI().getRawQuery()));
				// Each pair is split at its first "=" only, and pairs without one are skipped, so
				// the empty body of a GET adds no fields.
				for (String pair : body.split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2) {
						json.put(kv[0], URLDecoder.decode(kv[1], "ISO-8859-1"));
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			send(exchange, 200, json.toString());
		});
		server.createContext("/broken.php", exchange -> send(exchange, 500, "<html>error</html>"));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, int code, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		// The exact byte length is sent as the content length before the body is written.
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void postSendsTheFormAndGetSendsTheQuery() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("credentials_id", "12"));
		params.add(new BasicNameValuePair("comment", "a & b = c"));
		// Callers pass text through Globals.toUTF8, so each UTF-8 byte travels as one character.
		params.add(new BasicNameValuePair("name", new String("José".getBytes("UTF-8"), "ISO-8859-1")));

		JSONObject post = new JSONParser().makeHttpRequest(base + "echo.php", "POST", params);
		assertEquals(1, post.getInt("success"));
		assertEquals("POST", post.getString("method"));
		assertEquals("12", post.getString("credentials_id"));
		assertEquals("a & b = c", post.getString("comment"));
		assertEquals("José", new String(post.getString("name").getBytes("ISO-8859-1"), "UTF-8"));

		// Only the first parameter is passed, so the query must be exactly credentials_id=12.
		JSONObject get = new JSONParser().makeHttpRequest(base + "echo.php", "GET", params.subList(0, 1));
		assertEquals("GET", get.getString("method"));
		assertEquals("credentials_id=12", get.getString("query"));
	}

	@Test
	public void failuresGiveNullOrAnEmptyObject() {
		JSONParser parser = new JSONParser();
		// An HTTP 500 with an HTML body makes makeHttpRequest return null.
		assertNull(parser.makeHttpRequest(base + "broken.php", "POST", new ArrayList<NameValuePair>()));
		// Once the server is stopped the connection fails, and getJSONFromUrl returns an object
		// with no keys.
		server.stop(0);
		JSONObject json = parser.getJSONFromUrl(base + "echo.php");
		assertFalse(json.keys().hasNext());
	}
}
