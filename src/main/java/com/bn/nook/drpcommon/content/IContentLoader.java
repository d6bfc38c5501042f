/*
 * Contract ContentReader uses to open a source, read named resources as streams, query sizes and
 * names, report reading direction and release the source.
 */
package com.bn.nook.drpcommon.content;

import com.bn.nook.epub.Meta;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface IContentLoader {
	public boolean open(String fileName) throws IOException;

	public void close();

	public InputStream get(String name) throws IOException;

	public long getSize(String name) throws IOException;

	public List<String> getNames();
	
	public Meta.ReadingDirection getReadingDirection();
}
