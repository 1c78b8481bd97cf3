/*
 * Starts a JDK HttpServer on a loopback port that echoes the method, raw query, body and Cookie
 * header and sets a cookie chosen by path, then sends KobUrl requests to it. All calls share one
 * KobUrl, so each request sees the cookies kept from earlier answers and the order of the four
 * requests matters.
 */
package jp.renmeza.kob.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class KobUrlTest {

	@Test
	void getAndPostCarryValuesAndTheCookie() throws Exception {
		HttpServer objServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		objServer.createContext("/", exchange -> {
			// Fields are joined with single spaces, so an empty body shows as two spaces in a row.
			String strBody = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ new String(exchange.getRequestBody().readAllBytes()) + " " + exchange.getRequestHeaders().getFirst("Cookie");
			String strPath = exchange.getRequestURI().getPath();
			// Paths under /app get S=1 limited to /app; all others get R=2.
			exchange.getResponseHeaders().add("Set-Cookie", strPath.startsWith("/app") ? "S=1; Path=/app" : "R=2");
			// The bare host is answered with no Content-Type.
			if (!"/".equals(strPath)) {
				exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			}
			byte[] byteBody = strBody.getBytes("UTF-8");
			// The length given matches the bytes written, so the body goes out with a fixed
			// length.
			exchange.sendResponseHeaders(200, byteBody.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(byteBody);
			}
		});
		objServer.start();
		try {
			String strUrl = "http://127.0.0.1:" + objServer.getAddress().getPort() + "/app/x";
			KobUrl objUrl = new KobUrl();
			StringBuilder sbResult = new StringBuilder();
			// The third map goes into the query and the fourth into the body; the space in a b is
			// sent as +, and no cookie is known yet.
			assertEquals(200, objUrl.sendRequestToString("GET", strUrl, Map.of("q", "a b"), Map.of(), sbResult));
			assertEquals("GET q=a+b  null", sbResult.toString());

			sbResult.setLength(0);
			// The & in the value is sent as %26, and S=1 from the first answer comes back because
			// /app/x lies under /app.
			assertEquals(200, objUrl.sendRequestToString("POST", strUrl, Map.of(), Map.of("v", "1&2"), sbResult));
			assertEquals("POST null v=1%262 S=1", sbResult.toString());

			sbResult.setLength(0);
			// /other lies outside /app, so no cookie is sent; this answer sets R=2.
			objUrl.sendRequestToString("GET", strUrl.replace("/app/x", "/other"), Map.of(), Map.of(), sbResult);
			assertEquals("GET null  null", sbResult.toString());

			// A URL with no path gets the cookie stored under "/".
			sbResult.setLength(0);
			assertEquals(200, objUrl.sendRequestToString("GET", strUrl.replace("/app/x", ""), Map.of(), Map.of(), sbResult));
			// R=2 from the /other answer is sent to the bare host.
			assertEquals("GET null  R=2", sbResult.toString());
		} finally {
			objServer.stop(0);
		}
	}
}
