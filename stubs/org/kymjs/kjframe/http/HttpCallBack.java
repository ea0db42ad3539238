/*
 * Stand-in for KJFrame's HttpCallBack (org.kymjs.kjframe.http.HttpCallBack): the results of a
 * KJHttp request, all called on the main thread.
 */
package org.kymjs.kjframe.http;

public abstract class HttpCallBack {

	/** The response body of an HTTP 200 answer. */
	public void onSuccess(String t) {
	}

	/** The HTTP status code (or -1 when the request failed) and a message. */
	public void onFailure(int errorNo, String strMsg) {
	}

	/** Bytes expected (count) and received (current); called once the body is read. */
	public void onLoading(long count, long current) {
	}
}
