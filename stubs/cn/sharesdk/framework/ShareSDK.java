/*
 * Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK), used for QQ/Weibo sign-in.
 * The sign-in services are not rebuilt: each platform authorises at once with a local identity.
 * Test hook: setLocalIdentity(userId, userName, userIcon, userGender) sets the identity every
 * platform answers with; setLocalIdentity(null, null, null, null) goes back to the default, which
 * is derived from the platform name.
 */
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {

	private static String[] localIdentity;

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	/** There are no web sign-in cookies here. */
	public static void removeCookieOnAuthorize(boolean remove) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}

	/** Sets the identity (gender "m" or "f"; the icon an "http://" URL) sign-in answers with. */
	public static synchronized void setLocalIdentity(String userId, String userName,
			String userIcon, String userGender) {
		localIdentity = userId == null ? null
				: new String[] { userId, userName, userIcon, userGender };
	}

	/** { userId, userName, userIcon, userGender } for the named platform. */
	static synchronized String[] getLocalIdentity(String platformName) {
		if (localIdentity != null) {
			return localIdentity.clone();
		}
		String id = platformName.toLowerCase();
		return new String[] { id + "_local_user", platformName + "_user",
				"http://localhost/avatar/" + id + "/40", "m" };
	}
}
