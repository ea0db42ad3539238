package com.prisavio.wanyi.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.photo.util.Bimp;

/**
 * 预览已选图片，从第 "ID" 张开始左右翻看；删除当前一张（从 Bimp.tempSelectBitmap 移除），删完即返回。
 */
public class GalleryActivity extends BaseActivity {
	private static final String TAG = GalleryActivity.class.getSimpleName();
	private ViewPager pager;
	private PagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_camera_gallery);
		pager = (ViewPager) findViewById(R.id.gallery01);
		adapter = new PagerAdapter() {
			public int getCount() {
				return Bimp.tempSelectBitmap.size();
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(GalleryActivity.this);
				ImageLoader.getInstance().displayImage(
						"file://" + Bimp.tempSelectBitmap.get(position).getImagePath(), image);
				container.addView(image);
				return image;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		};
		pager.setAdapter(adapter);
		pager.setCurrentItem(getIntent().getIntExtra("ID", 0));
		findViewById(R.id.gallery_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.gallery_del).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int current = pager.getCurrentItem();
				Bimp.tempSelectBitmap.remove(current);
				if (Bimp.tempSelectBitmap.isEmpty()) {
					finish();
					return;
				}
				pager.setAdapter(adapter);
				pager.setCurrentItem(Math.min(current, Bimp.tempSelectBitmap.size() - 1));
			}
		});
	}

	@Override
	public String getActivityName() {
		return TAG;
	}
}
