package com.prisavio.wanyi.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.utils.CommonUtils;

/**
 * 关于:应用名和版本号
 */
public class AboutActivity extends BaseActivity {
	private static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acy_about);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.about);
		((TextView) findViewById(R.id.tv_detail)).setText(getString(R.string.app_name)
				+ " v" + CommonUtils.getAppVersionName(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public String getActivityName() {
		return TAG;
	}
}
