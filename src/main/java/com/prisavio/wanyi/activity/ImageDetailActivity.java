package com.prisavio.wanyi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.fragment.MeFragment;
import com.prisavio.wanyi.utils.ImageOptions;

/**
 * 查看一张相册图片("albumpath");从"我"打开时可删除,带着"aid"返回;"cancel"为true时只查看
 */
public class ImageDetailActivity extends BaseActivity {
	private static final String TAG = ImageDetailActivity.class.getSimpleName();
	private String aid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagedetail);
		Bundle bundle = getIntent().getExtras();
		// Callers must pass extras, because getExtras() is used without a check; a missing "aid"
		// leaves the field null.
		aid = bundle.getString("aid");
		ImageLoader.getInstance().displayImage(
				"http://" + bundle.getString("albumpath"),
				(ImageView) findViewById(R.id.image),
				ImageOptions.getAlbumOptions());
		if (bundle.getBoolean("cancel")) {
			findViewById(R.id.operation_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * 删除这张图片:交给"我"去删
	 */
	public void delete(View view) {
		// Only the aid travels back; the image itself is untouched until the caller acts on
		// RESULT_DELETE.
		setResult(MeFragment.RESULT_DELETE, new Intent().putExtra("aid", aid));
		finish();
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
