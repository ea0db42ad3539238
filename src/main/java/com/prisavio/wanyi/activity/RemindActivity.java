/*
 * Settings screen with four message-reminder toggles: notification, sound, vibrate and speaker. A
 * click on a row inverts the matching flag in PreferenceUtils, and showSwitches then redraws all
 * four from the stored values, so the screen shows what is saved rather than any view state of its
 * own. Each toggle is drawn as a pair of images, one for on and one for off, with exactly one
 * visible at a time.
 */
package com.prisavio.wanyi.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.utils.PreferenceUtils;

/**
 * 消息提醒:新消息通知、声音、震动、扬声器四个开关,保存在 PreferenceUtils
 */
public class RemindActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = RemindActivity.class.getSimpleName();
	private PreferenceUtils preferenceUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.remind);
		preferenceUtils = PreferenceUtils.getInstance(this);
		findViewById(R.id.rl_switch_notification).setOnClickListener(this);
		findViewById(R.id.rl_switch_sound).setOnClickListener(this);
		findViewById(R.id.rl_switch_vibrate).setOnClickListener(this);
		findViewById(R.id.rl_switch_speaker).setOnClickListener(this);
		// Draws the stored state once on entry, before any click has happened.
		showSwitches();
	}

	@Override
	public void onClick(View v) {
		// Each case reads the current value and writes its negation; an id not listed changes
		// nothing but still reaches the redraw.
		switch (v.getId()) {
		case R.id.rl_switch_notification:
			preferenceUtils.setSettingMsgNotification(!preferenceUtils.getSettingMsgNotification());
			break;
		case R.id.rl_switch_sound:
			preferenceUtils.setSettingMsgSound(!preferenceUtils.getSettingMsgSound());
			break;
		case R.id.rl_switch_vibrate:
			preferenceUtils.setSettingMsgVibrate(!preferenceUtils.getSettingMsgVibrate());
			break;
		case R.id.rl_switch_speaker:
			preferenceUtils.setSettingMsgSpeaker(!preferenceUtils.getSettingMsgSpeaker());
			break;
		default:
			break;
		}
		// All four switches are redrawn, not only the clicked one, which keeps every row in step
		// with the stored values.
		showSwitches();
	}

	private void showSwitches() {
		showSwitch(R.id.iv_switch_open_notification, R.id.iv_switch_close_notification,
				preferenceUtils.getSettingMsgNotification());
		showSwitch(R.id.iv_switch_open_sound, R.id.iv_switch_close_sound,
				preferenceUtils.getSettingMsgSound());
		showSwitch(R.id.iv_switch_open_vibrate, R.id.iv_switch_close_vibrate,
				preferenceUtils.getSettingMsgVibrate());
		showSwitch(R.id.iv_switch_open_speaker, R.id.iv_switch_close_speaker,
				preferenceUtils.getSettingMsgSpeaker());
	}

	/** 开着显示"开"的图,关着显示"关"的图 */
	private void showSwitch(int openId, int closeId, boolean open) {
		// INVISIBLE rather than GONE keeps the hidden image's space, so the row does not shift
		// when toggled.
		findViewById(openId).setVisibility(open ? View.VISIBLE : View.INVISIBLE);
		findViewById(closeId).setVisibility(open ? View.INVISIBLE : View.VISIBLE);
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
