/*
 * STAND-IN for the ad server of the ad SDK (package unnamed): a small HTTP server on this machine
 * (127.0.0.1, port chosen at start). Point the SDK at it with the system property "ads.server"
 * (see url()). It answers the requests the SDK makes, in the forms the SDK parses, and serves the
 * pages its answers point to. It keeps every request's path and form so a test can see them.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

	private static final String SUCCESS = "{\"status\":200,\"message\":\"Success\"}";

	/** The ad document MFP ads are shown in, with the marks AdContentData fills. */
	private static final String AD_DOC = "<html><body><h1>{title}</h1><p>{text}</p><a href=\"{click}\"><img src=\"{image}\"></a></body></html>";

	private final HttpServer server;

	/** Each request as its path followed by its form, e.g. "/v2/api.php {model=user, action=setuserinfo, type=app}". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** Starts a server and points the SDK at it. */
	public static AdServer start() throws IOException {
		AdServer adServer = new AdServer();
		System.setProperty("ads.server", adServer.url());
		return adServer;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		System.clearProperty("ads.server");
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new LinkedHashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		requests.add(path + " " + form);
		String type = "application/json";
		String reply;
		if (path.equals("/appwall/getid.php")) {
			reply = "{\"status\":200,\"message\":\"Success\",\"adtype\":\"AW\",\"url\":\"" + url() + "/wall.html\"}";
		} else if (path.equals("/v2/api.php")) {
			String action = String.valueOf(form.get("action"));
			if (action.equals("getdoc")) {
				reply = AD_DOC;
				type = "text/html";
			} else if (action.equals("getvideo")) {
				reply = "<?xml version=\"1.0\"?><VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles><MediaFile>" + url()
						+ "/video.html</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
				type = "application/xml";
			} else if (action.equals("setuserinfo") || action.equals("seterror")) {
				reply = SUCCESS;
			} else {
				reply = "{\"status\":100,\"message\":\"Unknown action " + action + "\"}";
			}
		} else {
			reply = "<html><head><title>Stand-in ad " + path + "</title></head><body>Stand-in ad page " + path + "</body></html>";
			type = "text/html";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
