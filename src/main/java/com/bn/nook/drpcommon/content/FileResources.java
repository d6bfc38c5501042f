/*
 * Serves an unpacked book directory by appending resource names to a base path that open stores
 * with a trailing slash, so open("/book") then get("a.html") reads "/book/a.html". Before open or
 * after close, get returns null and getSize 0. getNames returns only the base path, and the
 * reading direction is always left to right.
 */
package com.bn.nook.drpcommon.content;

import com.bn.nook.epub.Meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileResources implements IContentLoader {
	private String baseDir;

	public void close() {
		baseDir = null;
	}

	public InputStream get(String name) throws IOException {
		return (baseDir != null) ? new FileInputStream(baseDir + name) : null;
	}

	public long getSize(String name) throws IOException {
		if (baseDir == null) {
			return 0;
		}

		return new File(baseDir + name).length();
	}

	public boolean open(String fileName) throws IOException {
		// open never checks the path and always reports success.
		baseDir = fileName;
		if (!baseDir.endsWith("/")) {
			baseDir += "/";
		}
		return true;
	}

	public List<String> getNames() {
		List<String> ret = new ArrayList<String>();
		ret.add(baseDir);
		return ret;
	}

	@Override
	public Meta.ReadingDirection getReadingDirection() {
		return Meta.ReadingDirection.leftToRight;
	}
}
