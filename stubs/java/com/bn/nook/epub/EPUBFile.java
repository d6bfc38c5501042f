package com.bn.nook.epub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stand-in for the device platform's EPUB file library: a small working replacement written from
 * its callers. Reads the zip's encryption marker and the spine's reading direction.
 */
public class EPUBFile {
	private ZipFile zip;
	private boolean encrypted;

	/**
	 * Throws IOException for a missing or broken file. The book is encrypted when
	 * META-INF/encryption.xml lists encrypted data.
	 */
	public EPUBFile(String fileName) throws IOException {
		zip = new ZipFile(fileName);
		byte[] xml = read("META-INF/encryption.xml");
		encrypted = xml != null && new String(xml, StandardCharsets.UTF_8).contains("EncryptedData");
	}

	public boolean usesEncryption() {
		return encrypted;
	}

	/**
	 * A license only for an encrypted book; null otherwise, so entries are read as stored.
	 */
	public License getDocumentLicense() {
		return encrypted ? new License() : null;
	}

	/**
	 * The spine's page-progression-direction of the OPF named by META-INF/container.xml, or null
	 * when the spine names none.
	 */
	public String getReadingDirection() throws IOException {
		String opf = attribute("META-INF/container.xml", "rootfile", "full-path");
		if (opf == null) {
			throw new IOException("no rootfile in META-INF/container.xml");
		}
		return attribute(opf, "spine", "page-progression-direction");
	}

	public void close() throws IOException {
		zip.close();
	}

	private byte[] read(String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			return null;
		}
		try (InputStream in = zip.getInputStream(entry)) {
			return in.readAllBytes();
		}
	}

	/**
	 * The attribute of the first element with the given local name in entry name.
	 */
	private String attribute(String name, String element, String attr) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			throw new IOException("missing " + name);
		}
		try (InputStream in = zip.getInputStream(entry)) {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && element.equals(parser.getName())) {
					return parser.getAttributeValue(null, attr);
				}
			}
			return null;
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}
}
