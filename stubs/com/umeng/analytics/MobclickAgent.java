/*
 * Stand-in for Umeng analytics' MobclickAgent (com.umeng.analytics.MobclickAgent): the analytics
 * service is not rebuilt, so the session and page events are accepted and dropped.
 */
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}
}
