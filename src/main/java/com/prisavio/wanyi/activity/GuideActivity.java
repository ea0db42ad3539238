package com.prisavio.wanyi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.prisavio.wanyi.R;

/**
 * 引导界面:未登录时进入,可登录或注册
 */
public class GuideActivity extends BaseActivity {
	private static final String TAG = GuideActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
	}

	/**
	 * 登录
	 */
	public void login(View view) {
		startActivity(new Intent(this, LoginActivity.class));
	}

	/**
	 * 注册
	 */
	public void register(View view) {
		Intent intent = new Intent(this, VerificationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("do", LoginActivity.REGISTER);
		intent.putExtras(bundle);
		startActivity(intent);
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
