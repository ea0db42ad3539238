/*
 * Small on-disk string cache. get makes sure the directory exists under the app cache dir and
 * returns a new instance for it; put writes a key's value as UTF-8 into the key's own file;
 * getAsString reads the file back. Files are named by key.hashCode(), so keys with equal hash
 * codes map to the same file.
 */
package com.prisavio.wanyi.bean;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 按 key 缓存字符串，每个 key 一个文件，放在应用缓存目录的 ACache 文件夹下。
 */
public class ACache {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	public static ACache get(Context context) {
		File dir = new File(context.getCacheDir(), "ACache");
		// The mkdirs result is ignored; a directory that already exists is fine.
		dir.mkdirs();
		return new ACache(dir);
	}

	private File fileOf(String key) {
		// The name is the decimal hash code, which may carry a minus sign.
		return new File(cacheDir, String.valueOf(key.hashCode()));
	}

	/**
	 * 写入失败时不保存（缓存可以丢）。
	 */
	public void put(String key, String value) {
		// FileOutputStream truncates, so a later put replaces the earlier value; value must not be
		// null.
		try (OutputStream out = new FileOutputStream(fileOf(key))) {
			out.write(value.getBytes(UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return 缓存的字符串，没有时返回 null
	 */
	public String getAsString(String key) {
		File file = fileOf(key);
		// A missing file gives null without an exception; a read error below also gives null.
		if (!file.exists()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads whole in 4 KB chunks before decoding, so UTF-8 characters split across chunk
			// borders stay intact.
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
