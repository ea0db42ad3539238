package com.prisavio.wanyi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prisavio.wanyi.bean.AlbumModle;
import com.prisavio.wanyi.db.DbOpenHelper;
import com.prisavio.wanyi.utils.LikeProcessor;

import java.util.List;

/**
 * 应用全局:保存登录用户(uid、密钥、用户名,重启后仍在)、定位和相册路径
 */
public class WanyiApplication extends Application {
	/** 登录用户保存在手机里面的文件名 */
	private static final String PREFERENCE_NAME = "loginInfo";
	private static final String KEY_UID = "uid";
	private static final String KEY_SECRETKEY = "secretKey";
	private static final String KEY_USERNAME = "userName";

	private static WanyiApplication instance;
	private SharedPreferences mSharedPreferences;
	private List<AlbumModle> albumPaths;

	public static WanyiApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mSharedPreferences = getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));
		LikeProcessor.getInstance().start();
		// 聊天:以上次登录的用户重新登录
		EMChatManager.init(this);
	}

	public String getUid() {
		return mSharedPreferences.getString(KEY_UID, null);
	}

	public void setUid(String uid) {
		mSharedPreferences.edit().putString(KEY_UID, uid).commit();
	}

	public String getSecretKey() {
		return mSharedPreferences.getString(KEY_SECRETKEY, null);
	}

	public void setSecretKey(String secretKey) {
		mSharedPreferences.edit().putString(KEY_SECRETKEY, secretKey).commit();
	}

	public String getUserName() {
		return mSharedPreferences.getString(KEY_USERNAME, null);
	}

	public void setUserName(String userName) {
		mSharedPreferences.edit().putString(KEY_USERNAME, userName).commit();
	}

	public void setAlbumPaths(List<AlbumModle> albumPaths) {
		this.albumPaths = albumPaths;
	}

	/**
	 * 设备最近一次的定位,没有定位时为null
	 */
	public BDLocation getLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null) {
				return new BDLocation(location.getLatitude(),
						location.getLongitude());
			}
		}
		return null;
	}

	/**
	 * 退出登录:清除登录用户,关闭该用户的本地数据库
	 */
	public void logout() {
		mSharedPreferences.edit().clear().commit();
		DbOpenHelper.getInstance(this).closeDB();
	}
}
