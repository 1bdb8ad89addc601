/*
 * Tracks running uploads as a set of MD5 strings that any thread may add, remove or check.
 */
package upload;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The uploads in progress, by file MD5.
 */
public class UploadTaskManager {
	/**
	 * Each call is atomic on its own, but a containsTask followed by addTask is two separate
	 * steps.
	 */
	private final Set<String> runningMd5s = Collections.synchronizedSet(new HashSet<>());

	public void addTask(String md5) {
		runningMd5s.add(md5);
	}

	public void removeTask(String md5) {
		runningMd5s.remove(md5);
	}

	public boolean containsTask(String md5) {
		return runningMd5s.contains(md5);
	}
}
