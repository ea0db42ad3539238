/*
 * Stand-in for Umeng's UmengUpdateAgent (com.umeng.update.UmengUpdateAgent): the update service is
 * not rebuilt, so every check answers "no update" (status 1) to the listener on the main thread.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UmengUpdateAgent {

	private static final String TAG = "UmengUpdateAgent";
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener updateListener;

	private UmengUpdateAgent() {
	}

	/** No dialog is ever popped up here: there is never an update to offer. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void forceUpdate(Context context) {
		final UmengUpdateListener listener = updateListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(
					() -> listener.onUpdateReturned(STATUS_NO_UPDATE, null));
		}
	}

	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
		Log.i(TAG, "no update to show");
	}
}
