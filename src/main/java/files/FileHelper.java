package files;

import java.io.File;

public class FileHelper {
	public static void deleteFile(String path) {
		if (path != null) {
			File f = new File(path);
			if (f.isFile())
				f.delete();
		}
	}
}
