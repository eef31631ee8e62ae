// Stand-in for Quizlet's API at https://api.quizlet.com: POST /oauth/token trades an
// authorization code for a bearer token (Basic client credentials, grant_type
// authorization_code, redirect_uri englishbooksreader://quizlet_after_auth; codes starting with
// "ok-" are valid), and POST /2.0/sets with that token creates a set from terms[] and
// definitions[] (201 with set_id and term_count).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Quizlet implements HttpHandler {

	/** The client id and secret the app sends. */
	static final String CLIENT_ID = "QUIZLET_CLIENT_ID";
	static final String CLIENT_SECRET = "QUIZLET_CLIENT_SECRET";
	static final String REDIRECT_URI = "englishbooksreader://quizlet_after_auth";

	/** A created set. */
	public static class StudySet {
		public final int id;
		public final String title;
		public final String langTerms;
		public final String langDefinitions;
		public final List<String> terms;
		public final List<String> definitions;

		StudySet(int id, String title, String langTerms, String langDefinitions, List<String> terms, List<String> definitions) {
			this.id = id;
			this.title = title;
			this.langTerms = langTerms;
			this.langDefinitions = langDefinitions;
			this.terms = terms;
			this.definitions = definitions;
		}
	}

	/** Every set created, in order. */
	public static final List<StudySet> sets = new CopyOnWriteArrayList<StudySet>();

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		List<String[]> form = StubServers.readForm(exchange);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (!"POST".equals(exchange.getRequestMethod())) {
			StubServers.sendStatus(exchange, 405);
		} else if (exchange.getRequestURI().getPath().equals("/oauth/token")) {
			token(exchange, auth, form);
		} else {
			createSet(exchange, auth, form);
		}
	}

	private void token(HttpExchange exchange, String auth, List<String[]> form) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(CLIENT_ID + ":" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
		String code = StubServers.first(form, "code");
		if (auth == null || !auth.trim().equals(expected)) {
			error(exchange, 401, "invalid_client", "Unknown client credentials");
		} else if (!"authorization_code".equals(StubServers.first(form, "grant_type"))) {
			error(exchange, 400, "unsupported_grant_type", "grant_type must be authorization_code");
		} else if (code == null || !code.startsWith("ok-")) {
			error(exchange, 400, "invalid_grant", "Invalid authorization code");
		} else if (!REDIRECT_URI.equals(StubServers.first(form, "redirect_uri"))) {
			error(exchange, 400, "invalid_grant", "redirect_uri does not match");
		} else {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			StubServers.send(exchange, 200, "application/json", "{\"access_token\":" + StubServers.json(token)
					+ ",\"token_type\":\"bearer\",\"expires_in\":3600,\"scope\":\"write_set\",\"user_id\":\"stub_user\"}");
		}
	}

	private void createSet(HttpExchange exchange, String auth, List<String[]> form) throws IOException {
		List<String> terms = StubServers.all(form, "terms[]");
		List<String> definitions = StubServers.all(form, "definitions[]");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
			error(exchange, 401, "invalid_token", "Unknown access token");
		} else if (StubServers.first(form, "title") == null || terms.size() != definitions.size()) {
			error(exchange, 400, "invalid_request", "A title and as many definitions as terms are required");
		} else {
			StudySet set;
			synchronized (sets) {
				set = new StudySet(sets.size() + 1, StubServers.first(form, "title"), StubServers.first(form, "lang_terms"),
						StubServers.first(form, "lang_definitions"), terms, definitions);
				sets.add(set);
			}
			StubServers.send(exchange, 201, "application/json",
					"{\"set_id\":" + set.id + ",\"title\":" + StubServers.json(set.title) + ",\"term_count\":" + terms.size() + "}");
		}
	}

	private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
		StubServers.send(exchange, status, "application/json",
				"{\"error\":" + StubServers.json(error) + ",\"error_description\":" + StubServers.json(description) + "}");
	}
}
