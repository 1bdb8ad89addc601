/*
 * Deletes a file by path and skips null paths, directories and missing files.
 */
package files;

import java.io.File;

public class FileHelper {
	public static void deleteFile(String path) {
		if (path != null) {
			File file = new File(path);
			if (file.isFile())
				file.delete();
		}
	}
}
