package com.prisavio.wanyi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.util.PathUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.WanyiApplication;
import com.prisavio.wanyi.fragment.MeFragment;
import com.prisavio.wanyi.utils.HttpUtils;
import com.prisavio.wanyi.utils.ImageOptions;
import com.prisavio.wanyi.utils.LogUtils;
import com.prisavio.wanyi.utils.PreferenceUtils;
import com.prisavio.wanyi.utils.Url;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

/**
 * 编辑个人资料:头像(选好即上传)、昵称、性别、个性签名,保存后返回"我"
 */
public class EditUserActivity extends BaseActivity {
	private static final String TAG = EditUserActivity.class.getSimpleName();
	private static final int REQUEST_NAME = 1;
	private static final int REQUEST_SEX = 2;
	private static final int RESULT_NAME = 6;
	private static final int RESULT_MALE = 4;
	private static final int RESULT_FEMALE = 3;
	private ImageView iv_avatar;
	private TextView tv_username, tv_sex;
	private EditText et_signature;
	private String name, gender;
	private File cameraFile;
	private File cropFile = new File(PathUtil.getInstance().getImagePath(), "avatar.jpg");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edituser);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.edituser);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		tv_username = (TextView) findViewById(R.id.username);
		tv_sex = (TextView) findViewById(R.id.sex);
		et_signature = (EditText) findViewById(R.id.edituser_tag);
		name = WanyiApplication.getInstance().getUserName();
		gender = PreferenceUtils.getInstance(this).getSex();
		tv_username.setText(name);
		tv_sex.setText("1".equals(gender) ? R.string.male : R.string.female);
		et_signature.setText(PreferenceUtils.getInstance(this).getSignature());
		showAvatar();
	}

	private void showAvatar() {
		ImageLoader.getInstance().displayImage(
				"http://"
						+ PreferenceUtils.getInstance(this).getAvatar()
								.replace("original", "small"), iv_avatar,
				ImageOptions.getAvatarOptions());
	}

	public void modifyAvatar(View view) {
		new AlertDialog.Builder(this).setItems(new String[] { "拍照", "从相册选择" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							cameraFile = new File(PathUtil.getInstance()
									.getImagePath(), System.currentTimeMillis()
									+ ".jpg");
							startActivityForResult(new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(cameraFile)),
									MeFragment.USERPIC_REQUEST_CODE_CAMERA);
						} else {
							startActivityForResult(new Intent(
									Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
									MeFragment.USERPIC_REQUEST_CODE_LOCAL);
						}
					}
				}).show();
	}

	public void modifyName(View view) {
		startActivityForResult(new Intent(this, ModifyNameActivity.class)
				.putExtra("username", name), REQUEST_NAME);
	}

	public void selectSex(View view) {
		startActivityForResult(new Intent(this, SelectSexActivity.class)
				.putExtra("gender", gender), REQUEST_SEX);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_NAME && resultCode == RESULT_NAME) {
			name = data.getStringExtra("newusername");
			tv_username.setText(name);
		} else if (requestCode == REQUEST_SEX && resultCode == RESULT_MALE) {
			gender = "1";
			tv_sex.setText(R.string.male);
		} else if (requestCode == REQUEST_SEX && resultCode == RESULT_FEMALE) {
			gender = "2";
			tv_sex.setText(R.string.female);
		} else if (resultCode != RESULT_OK) {
			return;
		} else if (requestCode == MeFragment.USERPIC_REQUEST_CODE_CAMERA) {
			crop(Uri.fromFile(cameraFile));
		} else if (requestCode == MeFragment.USERPIC_REQUEST_CODE_LOCAL
				&& data != null && data.getData() != null) {
			crop(data.getData());
		} else if (requestCode == MeFragment.USERPIC_REQUEST_CODE_CUT) {
			new UploadTask().execute(BitmapFactory.decodeFile(cropFile
					.getPath()));
		}
	}

	/**
	 * 裁剪成 600×600 的方图,存到 cropFile
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		intent.putExtra("return-data", false);
		startActivityForResult(intent, MeFragment.USERPIC_REQUEST_CODE_CUT);
	}

	private class UploadTask extends AsyncTask<Bitmap, Integer, String> {

		@Override
		protected String doInBackground(Bitmap... params) {
			if (params[0] == null) {
				return null;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("uid", WanyiApplication.getInstance().getUid());
			map.put("secretKey", WanyiApplication.getInstance().getSecretKey());
			return HttpUtils.uploadFile(params[0], Url.UPLOADUSERAVATAR_STRING,
					map);
		}

		@Override
		protected void onPostExecute(String result) {
			LogUtils.e(TAG, "" + result);
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("code") == 1) {
					PreferenceUtils.getInstance(EditUserActivity.this)
							.setAvatar(json.getString("avatar"));
					showAvatar();
					setResult(MeFragment.RESULT_EDIT);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(EditUserActivity.this, "上传头像失败",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 保存昵称、性别和个性签名
	 */
	public void save(View view) {
		final String signature = et_signature.getText().toString().trim();
		KJHttp kjh = new KJHttp();
		HttpParams params = new HttpParams();
		params.put("uid", WanyiApplication.getInstance().getUid());
		params.put("secretKey", WanyiApplication.getInstance().getSecretKey());
		params.put("name", name);
		params.put("gender", gender);
		params.put("signature", signature);
		params.put("ver", "1");
		kjh.post(Url.MODIFYUSERINFO_STRING, params, new HttpCallBack() {
			@Override
			public void onSuccess(String response) {
				LogUtils.e(TAG, response);
				try {
					switch (new JSONObject(response).getInt("code")) {
					case 1:
						WanyiApplication.getInstance().setUserName(name);
						PreferenceUtils.getInstance(EditUserActivity.this)
								.setSex(gender);
						PreferenceUtils.getInstance(EditUserActivity.this)
								.setSignature(signature);
						setResult(MeFragment.RESULT_EDIT);
						finish();
						break;
					case 5:
						Toast.makeText(EditUserActivity.this,
								"用户名不是以字母开头，修改失败", Toast.LENGTH_SHORT).show();
						break;
					case 6:
						Toast.makeText(EditUserActivity.this,
								"用户名长度为2-12不合要求，修改失败", Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(EditUserActivity.this, "修改失败",
								Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				Toast.makeText(EditUserActivity.this, R.string.http_fail,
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
