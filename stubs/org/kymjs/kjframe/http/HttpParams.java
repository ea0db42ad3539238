/*
 * Stand-in for KJFrame's HttpParams (org.kymjs.kjframe.http.HttpParams): the request's
 * key/value pairs, written out form-encoded in UTF-8 by toString().
 */
package org.kymjs.kjframe.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {

	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		urlParams.put(key, value);
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	/** The pairs as "k1=v1&k2=v2", URL-encoded in UTF-8; a null value is sent empty. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				if (builder.length() > 0) {
					builder.append('&');
				}
				builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				if (entry.getValue() != null) {
					builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return builder.toString();
	}
}
