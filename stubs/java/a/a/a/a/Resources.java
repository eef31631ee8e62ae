// Replacement for the EPUB library's resource list: the manifest's files keyed by href
// (relative to the OPF folder, as the manifest gives it).
package a.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class Resources {

	private final Map<String, j> byHref = new HashMap<>();

	void put(String href, j resource) {
		byHref.put(href, resource);
	}

	/** The resource with this href, or null. */
	public j e(String href) {
		return byHref.get(href);
	}
}
