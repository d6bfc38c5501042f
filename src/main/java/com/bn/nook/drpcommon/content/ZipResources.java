/*
 * Serves the entries of a plain zip archive. open closes any earlier archive, opens the new one
 * and indexes every non-directory entry by name, so getNames lists names in sorted order. get and
 * getSize look names up in that index; unknown names give null and -1, and exceptions while
 * reading are logged and mapped to the same results. open and close lock on the index map.
 */
package com.bn.nook.drpcommon.content;

import android.util.Log;

import com.bn.nook.epub.Meta;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResources implements IContentLoader {
	/**
	 * Sorted by entry path so the name list comes out ordered; directory entries are left out.
	 */
	private Map<String, ZipEntry> entries = new TreeMap<String, ZipEntry>();
	private ZipFile mZip;

	public boolean open(String fileName) throws IOException {
        synchronized (entries) {
            if (mZip != null) {
                mZip.close();
            }

            mZip = new ZipFile(fileName);
            loadEntries();
            // Always true; a bad archive surfaces as an IOException from ZipFile instead.
            return true;
        }
	}

	public void close() {
        if (mZip != null) {
            try {
                mZip.close();
                mZip = null;
            } catch (IOException e) {
                // Not much we can do if we cannot close the zip file
            }
        }

        synchronized (entries) {
            // An empty index makes get return null, getSize -1 and getNames an empty list after
            // close.
            entries.clear();
        }
    }

	public InputStream get(String name) throws IOException {
        try {
            if (entries.size() > 0 && entries.containsKey(name)) {
                return mZip.getInputStream(entries.get(name));
            }
        } catch (Exception e) {
            Log.e("ZipResources", "failed to unzip content: " + name, e);
        }

        return null;
    }

	public long getSize(String name) throws IOException {
        try {
            if (entries.size() > 0 && entries.containsKey(name)) {
                // ZipEntry.getSize itself gives -1 when the archive does not record the size.
                return entries.get(name).getSize();
            }
        } catch (Exception e) {
            Log.e("ZipResources", "failed to unzip content: " + name, e);
        }

        return -1;
	}

	public List<String> getNames() {
		// A new list, so callers cannot change the index.
		return new ArrayList<String>(entries.keySet());
	}

	private void loadEntries() {
		entries.clear();
		Enumeration<? extends ZipEntry> e = mZip.entries();
		while (e.hasMoreElements()) {
			ZipEntry entry = e.nextElement();
			if (!entry.isDirectory()) {
				entries.put(entry.getName(), entry);
			}
		}
	}

	@Override
	public Meta.ReadingDirection getReadingDirection() {
		return Meta.ReadingDirection.leftToRight;
	}
}
