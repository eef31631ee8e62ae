// Stand-in for the translation endpoint https://www.googleapis.com/language/translate/v2: takes
// key, source, target and repeated q from the query string and the form body, and answers
// {"data":{"translations":[{"translatedText":...}]}} with one entry per q, in order. No machine
// translation: each text is the q marked with its target language, "[<target>] <q>".
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

public class Translate implements HttpHandler {

	/** While true every request gets 503, as if the host were unreachable. */
	public static volatile boolean translateDown = false;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		List<String[]> params = StubServers.parseForm(exchange.getRequestURI().getRawQuery());
		params.addAll(StubServers.readForm(exchange));
		if (translateDown) {
			StubServers.sendStatus(exchange, 503);
			return;
		}
		String target = StubServers.first(params, "target");
		List<String> qs = StubServers.all(params, "q");
		if (StubServers.first(params, "key") == null || target == null || qs.isEmpty()) {
			StubServers.send(exchange, 400, "application/json; charset=UTF-8",
					"{\"error\":{\"code\":400,\"message\":" + StubServers.json("Required parameter missing") + "}}");
			return;
		}
		StringBuilder body = new StringBuilder("{\"data\":{\"translations\":[");
		for (int i = 0; i < qs.size(); i++) {
			if (i > 0) {
				body.append(',');
			}
			body.append("{\"translatedText\":").append(StubServers.json("[" + target + "] " + qs.get(i))).append('}');
		}
		body.append("]}}");
		StubServers.send(exchange, 200, "application/json; charset=UTF-8", body.toString());
	}
}
