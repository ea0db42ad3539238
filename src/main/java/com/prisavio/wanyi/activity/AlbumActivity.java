package com.prisavio.wanyi.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.photo.util.Bimp;
import com.prisavio.wanyi.photo.util.ImageItem;
import com.prisavio.wanyi.photo.util.PublicWay;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册：列出设备上的图片（MediaStore），点选或取消，已选的连同之前选的合计不超过 PublicWay.num 张；
 * 完成时写回 Bimp.tempSelectBitmap，返回则不改。
 */
public class AlbumActivity extends BaseActivity {
	private static final String TAG = AlbumActivity.class.getSimpleName();
	private List<ImageItem> images = new ArrayList<ImageItem>();
	private List<ImageItem> chosen = new ArrayList<ImageItem>(Bimp.tempSelectBitmap);
	private Button okButton;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_camera_album);
		loadImages();
		if (images.isEmpty()) {
			findViewById(R.id.myText).setVisibility(View.VISIBLE);
		}
		adapter = new BaseAdapter() {
			public int getCount() {
				return images.size();
			}

			public Object getItem(int position) {
				return images.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.plugin_camera_select_imageview, parent, false);
				}
				String path = images.get(position).getImagePath();
				ImageLoader.getInstance().displayImage("file://" + path,
						(ImageView) convertView.findViewById(R.id.image_view));
				convertView.findViewById(R.id.choosedbt).setVisibility(
						indexOf(path) >= 0 ? View.VISIBLE : View.GONE);
				return convertView;
			}
		};
		GridView grid = (GridView) findViewById(R.id.myGrid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(images.get(position));
			}
		});
		okButton = (Button) findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bimp.tempSelectBitmap.clear();
				Bimp.tempSelectBitmap.addAll(chosen);
				finish();
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		updateOkButton();
	}

	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			ImageItem item = new ImageItem();
			item.setImagePath(cursor.getString(0));
			images.add(item);
		}
		cursor.close();
	}

	private int indexOf(String path) {
		for (int i = 0; i < chosen.size(); i++) {
			if (chosen.get(i).getImagePath().equals(path)) {
				return i;
			}
		}
		return -1;
	}

	private void toggle(ImageItem item) {
		int index = indexOf(item.getImagePath());
		if (index >= 0) {
			chosen.remove(index);
		} else if (chosen.size() >= PublicWay.num) {
			Toast.makeText(this, R.string.only_choose_num, Toast.LENGTH_SHORT).show();
			return;
		} else {
			chosen.add(item);
		}
		adapter.notifyDataSetChanged();
		updateOkButton();
	}

	private void updateOkButton() {
		okButton.setText(getString(R.string.finish) + "(" + chosen.size() + "/" + PublicWay.num + ")");
	}

	@Override
	public String getActivityName() {
		return TAG;
	}
}
