// Stands in for the Easemob chat client's PathUtil: where pictures (camera shots) are kept.
package com.easemob.util;

import android.os.Environment;

import java.io.File;

public class PathUtil {
	private static final PathUtil instance = new PathUtil();

	public static PathUtil getInstance() {
		return instance;
	}

	/** A folder on the device's external storage, where outside camera and crop apps can write; made when missing. */
	public File getImagePath() {
		File folder = new File(Environment.getExternalStorageDirectory(), "wanyi/image");
		folder.mkdirs();
		return folder;
	}
}
