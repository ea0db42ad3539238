/*
 * Grid adapter for one page of the expression panel, where each item is a drawable name turned
 * into a resource id each time a cell is displayed.
 */
package com.prisavio.wanyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.prisavio.wanyi.R;

import java.util.List;

/**
 * 表情面板一页的格子:每项是表情图片的名字(ee_1…ee_71, delete_expression)
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

	public ExpressionAdapter(Context context, int textViewResourceId,
			List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only its image is rebound below.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.row_expression, null);
		}
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.iv_expression);
		// Looks the name up among this package's drawables; an unknown name gives 0, and
		// setImageResource(0) leaves the cell without an image.
		int resId = getContext().getResources().getIdentifier(
				getItem(position), "drawable", getContext().getPackageName());
		imageView.setImageResource(resId);
		return convertView;
	}
}
