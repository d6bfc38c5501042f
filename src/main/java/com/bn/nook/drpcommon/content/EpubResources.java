/*
 * Serves the resources of an EPUB through static EPUBContentLoader calls, while the EPUBFile
 * supplies the license and the reading direction. get decrypts with the license's decrypted key
 * bytes when the book has a license, otherwise reads the bytes as they are, then drops a leading
 * UTF-8 byte order mark. open succeeds only when EPUBContentLoader.open returns 0. Sizes and names
 * are not available: getSize gives 0 and getNames gives null.
 */
package com.bn.nook.drpcommon.content;

import android.util.Log;

import com.bn.nook.afdrm.EPUBContentLoader;
import com.bn.nook.epub.EPUBFile;
import com.bn.nook.epub.License;
import com.bn.nook.epub.Meta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class EpubResources implements IContentLoader {
	private static final String TAG = "EpubResources";
	/**
	 * Null after close, which makes get return null.
	 */
	private EPUBFile mZip;

	public EpubResources() {
	}

	public EpubResources(EPUBFile zip) {
		mZip = zip;
	}

	/**
	 * EPUBContentLoader is static state separate from mZip, so it is closed even when mZip was
	 * null or failed to close.
	 */
	public void close() {
        if (mZip != null) {
            try {
                mZip.close();
                mZip = null;
            } catch (IOException e) {
                // Not much we can do if we cannot close the zip file
            }
        }

        EPUBContentLoader.close();
    }

	public InputStream get(String name) throws IOException {
		if (mZip != null) {
			byte[] data = null;
			License license = mZip.getDocumentLicense();
			if (license != null) {
				// For encrypted books ContentReader unseals this key through activation info or
				// the activity before building this loader.
				byte[] key = license.getDecryptedKeyBytes();
				data = EPUBContentLoader.get(name, key);
			} else {
				data = EPUBContentLoader.getNoDecrypt(name);
			}
			// skip a UTF-8 byte order mark
			if (data == null) {
				return null;
			} else if (data.length > 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
				return new ByteArrayInputStream(data, 3, data.length - 3);
			} else {
				return new ByteArrayInputStream(data);
			}
		}
		
		return null;
	}

	public boolean open(String fileName) throws IOException {
		// Keeps an EPUBFile passed to the constructor rather than parsing the file a second time.
		if (mZip == null) {
			mZip = new EPUBFile(fileName);
		}
		
		return (EPUBContentLoader.open(fileName) == 0);
	}

	public long getSize(String name) throws IOException {
		return 0;
	}

	public List<String> getNames() {
		return null;
	}

	public Meta.ReadingDirection getReadingDirection() {
		String dir = "";
		try {
			dir = mZip.getReadingDirection();
		} catch (IOException e) {
			Log.d(TAG, "ioexception when getting reading direction " + e.getMessage());
		}
		return Meta.ReadingDirection.fromString(dir);
	}
}
