/*
 * Stand-in for KJFrame's KJHttp (org.kymjs.kjframe.KJHttp): real HTTP requests with
 * java.net.HttpURLConnection on a background executor, results delivered on the main thread.
 */
package org.kymjs.kjframe;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

/**
 * Runs each GET or POST with HttpURLConnection on a shared cached pool of daemon threads, with
 * 15-second connect and read timeouts, and posts the outcome to the main looper. Only status 200
 * counts as success. The body is read fully and decoded as UTF-8, and onLoading fires once, just
 * before onSuccess. IO and runtime errors become onFailure(-1, exception text).
 */
public class KJHttp {

	private static final int TIMEOUT_MILLIS = 15000;

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "KJHttp");
		thread.setDaemon(true);
		return thread;
	});

	/** GET with the params as the query string. */
	public void get(String url, HttpParams params, HttpCallBack callBack) {
		String query = params == null ? "" : params.toString();
		if (!query.isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		request("GET", url, null, callBack);
	}

	/** POST with the params form-encoded (UTF-8) in the body. */
	public void post(String url, HttpParams params, HttpCallBack callBack) {
		request("POST", url, params == null ? "" : params.toString(), callBack);
	}

	private void request(final String method, final String url, final String body,
			final HttpCallBack callBack) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(() -> {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod(method);
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				if (body != null) {
					byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
					connection.setFixedLengthStreamingMode(bytes.length);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(bytes);
					}
				}
				final int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					final String message = connection.getResponseMessage();
					mainHandler.post(() -> callBack.onFailure(code, message));
					return;
				}
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] chunk = new byte[8192];
					int read;
					while ((read = in.read(chunk)) != -1) {
						buffer.write(chunk, 0, read);
					}
				}
				final long current = buffer.size();
				final long count = connection.getContentLengthLong() < 0 ? current
						: connection.getContentLengthLong();
				final String result = buffer.toString(StandardCharsets.UTF_8.name());
				mainHandler.post(() -> {
					callBack.onLoading(count, current);
					callBack.onSuccess(result);
				});
			} catch (final IOException | RuntimeException e) {
				mainHandler.post(() -> callBack.onFailure(-1, String.valueOf(e)));
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		});
	}
}
