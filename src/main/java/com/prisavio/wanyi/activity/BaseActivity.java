package com.prisavio.wanyi.activity;

import android.app.Activity;
import android.view.View;

/**
 * 界面基础类
 */
public abstract class BaseActivity extends Activity {

	/**
	 * 界面名称,用于统计和日志
	 */
	public abstract String getActivityName();

	/**
	 * 标题栏的返回按钮
	 */
	public void back(View view) {
		finish();
	}
}
