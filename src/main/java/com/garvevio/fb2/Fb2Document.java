/*
 * Reads an FB2 book, plain or as the first entry of a .fb2.zip, through a SAX parser driven by
 * FbSaxHandler and keeps the paragraph list it builds. parse must run before getParagraphs, which
 * returns null until a parse completes; a failed parse leaves the previous result in place.
 */
package com.garvevio.fb2;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Fb2Document {
	private final String filePath;
	private List<String> parsedParagraphs = null;

	public Fb2Document(String filePath) {
		this.filePath = filePath;
	}
	
	public void parse() throws IOException, ParserConfigurationException, SAXException {		
		InputStream inputStream = null;
		ZipFile zipFile = null;
		InputStreamReader inputReader = null; 
		try {
			// Create InputStream
			if (filePath.endsWith(".fb2.zip")) {
				zipFile = new ZipFile(filePath);
				// Only the first archive entry is read; an archive with no entries throws
				// NoSuchElementException.
				inputStream = zipFile.getInputStream(zipFile.entries().nextElement());
			} else {
				inputStream = new FileInputStream(filePath);
			}
			
			// Parse document with custom handler
			javax.xml.parsers.SAXParserFactory spf = javax.xml.parsers.SAXParserFactory.newInstance();
			// The handler reads local names, which only a namespace-aware parser reports.
			spf.setNamespaceAware(true);
			javax.xml.parsers.SAXParser sp = spf.newSAXParser();
			org.xml.sax.XMLReader xr = sp.getXMLReader();
			FbSaxHandler handler = new FbSaxHandler();
			xr.setContentHandler(handler);
			// Never load external entities
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			// With a character stream set, the parser decodes nothing itself, so this reader
			// decodes by the encoding that the prolog declares, or by the default charset.
			inputStream = new BufferedInputStream(inputStream);
			// Up to 200 bytes are peeked and the stream rewound; an empty file reads -1, which max
			// turns into 0.
			inputStream.mark(200);
			byte[] prolog = new byte[200];
			int prologLength = Math.max(inputStream.read(prolog), 0);
			inputStream.reset();
			// ISO-8859-1 maps each byte to one char, so an ASCII prolog can be matched before the
			// real encoding is known: encoding="windows-1251" yields windows-1251. An unknown name
			// makes the reader throw UnsupportedEncodingException.
			Matcher declared = Pattern.compile("encoding=[\"']([\\w.:-]+)").matcher(new String(prolog, 0, prologLength, "ISO-8859-1"));
			inputReader = declared.find() ? new InputStreamReader(inputStream, declared.group(1)) : new InputStreamReader(inputStream); 
			org.xml.sax.InputSource source = new org.xml.sax.InputSource();
			source.setCharacterStream(inputReader);
			// Only records the name; the reader does the decoding.
			source.setEncoding(inputReader.getEncoding());

			xr.parse(source);
			parsedParagraphs = handler.getParagraphs();
		} finally {
			if (inputStream != null)
				inputStream.close();
			if (inputReader != null)
				inputReader.close();
			if (zipFile != null)
				zipFile.close();
		}
	}
	
	public List<String> getParagraphs() {
		return parsedParagraphs;
	}
	
}
