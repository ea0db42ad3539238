/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform): a sign-in platform whose
 * showUser authorises with ShareSDK's local identity and calls the listener's onComplete on a
 * background thread.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

	public static final int ACTION_USER_INFOR = 8;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public PlatformDb getDb() {
		return db;
	}

	/** Single sign-on through an installed client does not exist here. */
	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void removeAccount() {
		db.set(null, null, null, null);
	}

	public void showUser(String account) {
		new Thread(() -> {
			String[] identity = ShareSDK.getLocalIdentity(name);
			db.set(identity[0], identity[1], identity[2], identity[3]);
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("id", identity[0]);
			res.put("nickname", identity[1]);
			res.put("icon", identity[2]);
			res.put("gender", identity[3]);
			if (listener != null) {
				listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
			}
		}, "ShareSDK-" + name).start();
	}
}
