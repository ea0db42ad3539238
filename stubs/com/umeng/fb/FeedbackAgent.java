/*
 * Stand-in for Umeng's FeedbackAgent (com.umeng.fb.FeedbackAgent): the feedback service is not
 * rebuilt, so starting its screen only logs the request.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {

	private static final String TAG = "FeedbackAgent";

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		Log.i(TAG, "feedback requested from " + context.getClass().getSimpleName()
				+ " (no feedback service here)");
	}
}
