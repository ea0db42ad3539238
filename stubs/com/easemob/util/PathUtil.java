// Stands in for the Easemob chat client's PathUtil: where pictures (camera shots) are kept.
package com.easemob.util;

import java.io.File;

public class PathUtil {
	private static final PathUtil instance = new PathUtil();

	public static PathUtil getInstance() {
		return instance;
	}

	/** A folder under the system's temporary folder, made when missing. */
	public File getImagePath() {
		File folder = new File(System.getProperty("java.io.tmpdir"), "wanyi/image");
		folder.mkdirs();
		return folder;
	}
}
