// Replacement for the EPUB library's reader: reads a whole EPUB (zip) into a book through
// META-INF/container.xml, the OPF manifest and its spine.
package a.a.a.b;

import a.a.a.a.b;
import a.a.a.a.j;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class d {

	private static final String OPF_NS = "http://www.idpf.org/2007/opf";
	private static final String CONTAINER_NS = "urn:oasis:names:tc:opendocument:xmlns:container";

	public b a(InputStream in) throws IOException {
		Map<String, byte[]> entries = new HashMap<>();
		ZipInputStream zip = new ZipInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			out.reset();
			for (int n; (n = zip.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			entries.put(entry.getName(), out.toByteArray());
		}

		Element rootfile = (Element) parse(entries, "META-INF/container.xml")
				.getElementsByTagNameNS(CONTAINER_NS, "rootfile").item(0);
		if (rootfile == null) {
			throw new IOException("No rootfile in META-INF/container.xml");
		}
		String opfPath = rootfile.getAttribute("full-path");
		String opfDir = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
		Document opf = parse(entries, opfPath);

		b book = new b();
		Map<String, j> byId = new HashMap<>();
		NodeList items = opf.getElementsByTagNameNS(OPF_NS, "item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String href = item.getAttribute("href");
			byte[] data = entries.get(opfDir + href);
			if (data != null) {
				j resource = new j(data);
				byId.put(item.getAttribute("id"), resource);
				book.addResource(href, resource);
			}
		}
		NodeList itemrefs = opf.getElementsByTagNameNS(OPF_NS, "itemref");
		for (int i = 0; i < itemrefs.getLength(); i++) {
			j resource = byId.get(((Element) itemrefs.item(i)).getAttribute("idref"));
			if (resource != null) {
				book.addSpineDocument(resource);
			}
		}
		return book;
	}

	private static Document parse(Map<String, byte[]> entries, String name) throws IOException {
		byte[] data = entries.get(name);
		if (data == null) {
			throw new IOException("Missing " + name + " in the EPUB");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new IOException("Cannot parse " + name, e);
		}
	}
}
