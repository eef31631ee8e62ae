// Stand-in for the download mirrors site-one.example and site-two.example: serves the files under
// /dict2/ and /library2/ from a local folder (system property stub.mirror, else stubs/mirror),
// with a content type and length, and no redirects.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Mirror implements HttpHandler {

	/** Host names (as in the Host header, without port) that answer 503. */
	public static final Set<String> downMirrors = ConcurrentHashMap.newKeySet();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host != null && host.indexOf(':') >= 0) {
			host = host.substring(0, host.indexOf(':'));
		}
		if (host != null && downMirrors.contains(host)) {
			StubServers.sendStatus(exchange, 503);
			return;
		}
		// The query (?v=NN) is not part of the path, so it is ignored.
		File file = new File(System.getProperty("stub.mirror", "stubs/mirror"), exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			StubServers.sendStatus(exchange, 404);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".gz")) {
			return "application/gzip";
		} else if (name.endsWith(".epub")) {
			return "application/epub+zip";
		} else if (name.endsWith(".zip")) {
			return "application/zip";
		}
		return "application/octet-stream";
	}
}
