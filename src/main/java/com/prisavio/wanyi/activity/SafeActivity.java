/*
 * Account security screens for phone users, with one activity class serving three layouts chosen
 * by the "do" extra: MODIFY_PWD gives the password form, MODIFY_PHONE the phone form, and any
 * other value the menu. The menu buttons start a new instance of this same class with the matching
 * "do" value. Only the views of the chosen layout are looked up, so each click handler works only
 * with its own layout. Both forms post uid, secretKey and ver from getHttpParams plus their own
 * fields, and branch on the integer "code" in the JSON reply.
 */
package com.prisavio.wanyi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.WanyiApplication;
import com.prisavio.wanyi.utils.CommonUtils;
import com.prisavio.wanyi.utils.LogUtils;
import com.prisavio.wanyi.utils.PreferenceUtils;
import com.prisavio.wanyi.utils.Url;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

/**
 * 账号安全(手机号登录的用户):按 "do" 显示入口(activity_safe)、修改密码(activity_forgetpwd,
 * 带原密码一行)或修改手机号(activity_modifyphone)
 */
public class SafeActivity extends BaseActivity {
	private static final String TAG = SafeActivity.class.getSimpleName();
	/**
	 * Values of the "do" extra; any other value, including the default 0, selects the menu layout.
	 */
	private static final int MODIFY_PWD = 1;
	private static final int MODIFY_PHONE = 2;
	private Context context;
	/**
	 * Each is assigned only in the onCreate branch that inflates its layout and stays null in the
	 * other modes.
	 */
	private EditText oldEditText, pwdEditText, phoneEditText;
	private TextView pwddisplayTextView, tv_error;
	private View waitinglayout;
	private Button pwd_btn;
	/**
	 * false masks the new password; flipped on each call to displaypassword.
	 */
	private boolean displayFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		int todo = getIntent().getIntExtra("do", 0);
		// The menu title is the default and each form overrides it; every layout must contain
		// tv_title.
		int title = R.string.safe;
		if (todo == MODIFY_PWD) {
			setContentView(R.layout.activity_forgetpwd);
			title = R.string.modifypwd;
			oldEditText = (EditText) findViewById(R.id.first_password);
			pwdEditText = (EditText) findViewById(R.id.second_password);
			pwddisplayTextView = (TextView) findViewById(R.id.btn_display_password);
			waitinglayout = findViewById(R.id.waitinglayout);
			pwd_btn = (Button) findViewById(R.id.pwd_btn);
		} else if (todo == MODIFY_PHONE) {
			setContentView(R.layout.activity_modifyphone);
			title = R.string.modifyphone;
			phoneEditText = (EditText) findViewById(R.id.mobilephone);
			tv_error = (TextView) findViewById(R.id.login_error);
		} else {
			setContentView(R.layout.activity_safe);
		}
		((TextView) findViewById(R.id.tv_title)).setText(title);
	}

	public void modifypwd(View view) {
		startActivity(new Intent(this, SafeActivity.class).putExtra("do", MODIFY_PWD));
	}

	public void modifyphone(View view) {
		startActivity(new Intent(this, SafeActivity.class).putExtra("do", MODIFY_PHONE));
	}

	/**
	 * Common base for both requests: identity from WanyiApplication plus the fixed "ver" value
	 * "1".
	 */
	private HttpParams getHttpParams() {
		HttpParams params = new HttpParams();
		params.put("uid", WanyiApplication.getInstance().getUid());
		params.put("secretKey", WanyiApplication.getInstance().getSecretKey());
		params.put("ver", "1");
		return params;
	}

	/**
	 * 修改密码(activity_forgetpwd 的确定按钮):1 成功,2 原密码错误
	 */
	public void forgotpwd(View view) {
		// Only the new password goes through CommonUtils.isLegal; the old one is checked just for
		// emptiness and then judged by the server (code 2).
		String oldPassword = oldEditText.getText().toString();
		String password = pwdEditText.getText().toString();
		if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(password)) {
			Toast.makeText(context, "原密码和新密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!CommonUtils.isLegal(password)) {
			Toast.makeText(context, "密码格式不正确，必须为6~20位的数字字母符号组成哦~", Toast.LENGTH_SHORT).show();
			return;
		}
		// The button stays disabled and the wait layer visible until either callback restores
		// them, which blocks a second submit in the meantime.
		pwd_btn.setEnabled(false);
		waitinglayout.setVisibility(View.VISIBLE);
		HttpParams params = getHttpParams();
		params.put("oldPassword", oldPassword);
		params.put("newPassword", password);
		new KJHttp().post(Url.MODIFYPWD_STRING, params, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				LogUtils.e(TAG, t);
				pwd_btn.setEnabled(true);
				waitinglayout.setVisibility(View.GONE);
				try {
					// A reply without "code", or one that is not JSON, goes to the catch after the
					// button has already been restored, and no message is shown.
					switch (new JSONObject(t).getInt("code")) {
					case 1:
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
						finish();
						break;
					case 2:
						Toast.makeText(context, "原密码错误", Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				pwd_btn.setEnabled(true);
				waitinglayout.setVisibility(View.GONE);
				Toast.makeText(context, R.string.http_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void displaypassword(View view) {
		displayFlag = !displayFlag;
		// Only the new password field toggles; the old password stays masked.
		pwdEditText.setTransformationMethod(displayFlag ? HideReturnsTransformationMethod.getInstance()
				: PasswordTransformationMethod.getInstance());
		pwddisplayTextView.setText(displayFlag ? R.string.login_display_password_no
				: R.string.login_display_password);
	}

	/**
	 * 修改手机号(activity_modifyphone 的确定按钮):1 成功,2 手机号已被注册
	 */
	public void submit(View view) {
		// Trimmed before the empty check, so input of only spaces counts as empty.
		final String phone = phoneEditText.getText().toString().trim();
		// Clears an earlier "already exists" message before the new attempt.
		tv_error.setVisibility(View.GONE);
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(context, "手机号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		HttpParams params = getHttpParams();
		params.put("phone", phone);
		new KJHttp().post(Url.MODIFYPHONE_STRING, params, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				LogUtils.e(TAG, t);
				try {
					switch (new JSONObject(t).getInt("code")) {
					case 1:
						// The stored phone is updated only after the server confirms with code 1.
						PreferenceUtils.getInstance(context).setPhone(phone);
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
						finish();
						break;
					case 2:
						tv_error.setText("手机号已存在");
						tv_error.setVisibility(View.VISIBLE);
						break;
					default:
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				Toast.makeText(context, R.string.http_fail, Toast.LENGTH_SHORT).show();
			}
		});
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
