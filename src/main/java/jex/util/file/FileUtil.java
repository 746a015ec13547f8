package jex.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

	/**
	 * A new empty folder under parent (null: the system's temp folder).
	 */
	public static File createTempDirectory(String prefix, String name, File parent) throws IOException {
		// For example, prefix up and name a give a folder named up_a_ followed by random
		// characters.
		String strPrefix = prefix + "_" + name + "_";
		return (parent == null ? Files.createTempDirectory(strPrefix) : Files.createTempDirectory(parent.toPath(), strPrefix)).toFile();
	}

	/**
	 * A new empty file in dir whose name ends with name.
	 */
	public static File createTempFile(String prefix, String name, File dir) throws IOException {
		// prefix plus "_" must come to at least three characters, or createTempFile throws
		// IllegalArgumentException.
		return File.createTempFile(prefix + "_", "_" + name, dir);
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Failed deletes are ignored.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}
}
