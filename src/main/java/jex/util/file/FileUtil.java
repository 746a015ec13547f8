package jex.util.file;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}
}
