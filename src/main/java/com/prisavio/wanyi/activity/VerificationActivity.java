/*
 * Checks a phone number with the server before either registration or a password reset, with the
 * mode taken from the "do" extra and compared with LoginActivity.REGISTER and FORGETPWD. submit
 * validates the form locally, locks the button and calls checkPhone, which posts the phone and
 * treats the number as registered when the reply's code is 2. Registration continues to
 * TagsSelectActivity with username, password, phone and gender only for an unregistered number; a
 * reset continues to ForgetPwdActivity with the phone only for a registered one. Every other
 * outcome stays on this screen with an error line.
 */
package com.prisavio.wanyi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.utils.CommonUtils;
import com.prisavio.wanyi.utils.LogUtils;
import com.prisavio.wanyi.utils.Url;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

/**
 * 验证手机号:注册时手机号须未注册(并填写用户名、密码、性别),找回密码时须已注册
 */
public class VerificationActivity extends BaseActivity {
	private static final String TAG = VerificationActivity.class.getSimpleName();
	private int todo;
	private EditText et_phone;
	private EditText et_username;
	private EditText et_password;
	private RadioButton btn_female;
	private TextView tv_error;
	private Button btn_submit;
	private View ll_wait;
	/**
	 * Trimmed phone from the last submit, read again in the HTTP callback.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification);
		// Extras must be present; "do" is 0 when absent, which matches neither mode's branch
		// below.
		todo = getIntent().getExtras().getInt("do");
		((TextView) findViewById(R.id.tv_title))
				.setText(todo == LoginActivity.REGISTER ? R.string.register_title
						: R.string.resetpwd);
		findViewById(R.id.tv_function).setVisibility(View.GONE);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_username = (EditText) findViewById(R.id.username);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_female = (RadioButton) findViewById(R.id.btn_female);
		tv_error = (TextView) findViewById(R.id.tv_error);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		ll_wait = findViewById(R.id.ll_wait);
		// Outside registration the username, password and gender block is hidden and is never
		// validated.
		if (todo != LoginActivity.REGISTER) {
			findViewById(R.id.layout1).setVisibility(View.GONE);
		}
	}

	public void submit(View view) {
		tv_error.setVisibility(View.GONE);
		phone = et_phone.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(getApplicationContext(), "手机号不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Checked only when registering; the username is trimmed for the empty test, the password
		// is not.
		if (todo == LoginActivity.REGISTER) {
			if (TextUtils.isEmpty(et_username.getText().toString().trim())
					|| TextUtils.isEmpty(et_password.getText().toString())) {
				Toast.makeText(getApplicationContext(), "用户名密码不能为空",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (!CommonUtils.isLegal(et_password.getText().toString())) {
				Toast.makeText(getApplicationContext(),
						"密码格式不正确，必须为6~20位的数字字母符号组成哦~", Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}
		// Button and wait view stay locked until a checkPhone callback restores them.
		btn_submit.setEnabled(false);
		ll_wait.setVisibility(View.VISIBLE);
		checkPhone();
	}

	/**
	 * 检验手机号:1 未注册,2 已注册
	 */
	private void checkPhone() {
		KJHttp kjh = new KJHttp();
		HttpParams params = new HttpParams();
		params.put("phone", phone);
		params.put("ver", "1");
		LogUtils.e(TAG, Url.CHECKPHONE_STRING);
		kjh.post(Url.CHECKPHONE_STRING, params, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				btn_submit.setEnabled(true);
				ll_wait.setVisibility(View.GONE);
				try {
					// Any code other than 2 counts as unregistered, e.g. 1 or an unexpected 0.
					boolean registered = new JSONObject(t).getInt("code") == 2;
					if (todo == LoginActivity.REGISTER && !registered) {
						Bundle bundle = new Bundle();
						bundle.putString("username", et_username.getText()
								.toString().trim());
						bundle.putString("password", et_password.getText()
								.toString());
						bundle.putString("phone", phone);
						// Sends "2" when the female button is checked and "1" in every other case.
						bundle.putString("gender", btn_female.isChecked() ? "2"
								: "1");
						startActivity(new Intent(VerificationActivity.this,
								TagsSelectActivity.class).putExtras(bundle));
						// This screen finishes, so Back from the next step skips it.
						finish();
					} else if (todo == LoginActivity.FORGETPWD && registered) {
						Bundle bundle = new Bundle();
						bundle.putString("phone", phone);
						startActivity(new Intent(VerificationActivity.this,
								ForgetPwdActivity.class).putExtras(bundle));
						finish();
					} else {
						// Reached for a registered number while registering, an unregistered one
						// while resetting, or a mode that is neither; the message follows only the
						// registered flag.
						tv_error.setText(registered ? "手机号已存在" : "该手机号尚未注册");
						tv_error.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				btn_submit.setEnabled(true);
				ll_wait.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), R.string.http_fail,
						Toast.LENGTH_SHORT).show();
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
