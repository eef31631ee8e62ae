// Replacement for the EPUB library's book: its resources and its spine.
package a.a.a.a;

import java.util.ArrayList;
import java.util.List;

public class b {

	private final Resources resources = new Resources();
	private final List<j> spine = new ArrayList<>();

	/** All manifest resources. */
	public Resources a() {
		return resources;
	}

	/** The spine documents in reading order. */
	public List<j> f() {
		return spine;
	}

	public void addResource(String href, j resource) {
		resources.put(href, resource);
	}

	public void addSpineDocument(j resource) {
		spine.add(resource);
	}
}
