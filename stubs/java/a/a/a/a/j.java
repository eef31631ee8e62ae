// Replacement for the EPUB library's resource: one file of the EPUB, held in memory.
package a.a.a.a;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class j {

	private static final Pattern XML_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)");

	private final byte[] data;

	public j(byte[] data) {
		this.data = data;
	}

	/** The content as a stream. */
	public InputStream a() {
		return new ByteArrayInputStream(data);
	}

	/** The encoding named in the XML declaration, else UTF-8. */
	public String f() {
		String head = new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1);
		Matcher matcher = XML_ENCODING.matcher(head);
		return matcher.find() ? matcher.group(1) : "UTF-8";
	}

	/** Close: the content stays in memory, so there is nothing to release. */
	public void c() {
	}
}
