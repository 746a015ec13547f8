package jex.resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jex.util.file.FileUtil;

/**
 * Resources of a context, released when it closes: files and folders added here are deleted.
 */
public class ResourceManager {

	private final List<File> _files = new ArrayList<File>();

	public synchronized void addExtResource(File file) {
		_files.add(file);
	}

	public synchronized void close() {
		for (File file : _files) {
			FileUtil.delete(file);
		}
		// Cleared, so a second close() deletes nothing.
		_files.clear();
	}
}
