/*
 * Grid of the images chosen for a post, read from the shared Bimp.tempSelectBitmap list, with an
 * add cell after the last image while the limit PublicWay.num allows. The list is read on every
 * call, so the grid follows changes after notifyDataSetChanged.
 */
package com.prisavio.wanyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.photo.util.Bimp;
import com.prisavio.wanyi.photo.util.PublicWay;

/**
 * 发布页已选图片：Bimp.tempSelectBitmap 的缩略图，未满 PublicWay.num 张时最后一格是"添加"。
 */
public class SelectedImageAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	public SelectedImageAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// One extra cell for adding, capped at the limit: with 3 images and num 9 the count is 4;
		// with 9 images it stays 9 and no add cell shows.
		return Math.min(Bimp.tempSelectBitmap.size() + 1, PublicWay.num);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
		// The cell right after the last image is the add cell.
		if (position == Bimp.tempSelectBitmap.size()) {
			// Cancels a pending load on this recycled view, so a late image cannot overwrite the
			// add icon.
			ImageLoader.getInstance().cancelDisplayTask(image);
			image.setImageResource(R.drawable.picture);
		} else {
			ImageLoader.getInstance().displayImage(
					"file://" + Bimp.tempSelectBitmap.get(position).getImagePath(), image);
		}
		return convertView;
	}
}
