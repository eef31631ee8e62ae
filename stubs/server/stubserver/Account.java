// Stand-in for the account backend https://app-backend.example/acc_update.php: takes the form
// accEmail, accId, reqToken, a; accepts it when reqToken is characters 1 to 20 of the lowercase
// hex MD5 of accId + "YOUR_TOKEN_SALT" (200, remembering the account), else answers 403.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Account implements HttpHandler {

	/** The last accepted account, null until one is accepted. */
	public static volatile String lastAccountEmail = null;
	public static volatile String lastAccountId = null;
	public static volatile String lastAccountApp = null;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		List<String[]> form = StubServers.readForm(exchange);
		String email = StubServers.first(form, "accEmail");
		String id = StubServers.first(form, "accId");
		String token = StubServers.first(form, "reqToken");
		if (!"POST".equals(exchange.getRequestMethod()) || email == null || id == null || token == null
				|| !token.equals(md5Hex(id + "YOUR_TOKEN_SALT").substring(1, 21))) {
			StubServers.send(exchange, 403, "text/plain", "forbidden");
			return;
		}
		lastAccountId = id;
		lastAccountApp = StubServers.first(form, "a");
		lastAccountEmail = email;
		StubServers.send(exchange, 200, "text/plain", "ok");
	}

	private static String md5Hex(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
