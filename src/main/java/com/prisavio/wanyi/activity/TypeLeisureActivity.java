/*
 * Shows a grid of leisure types whose labels and colors come from paired string arrays: the filter
 * arrays when the "flag" extra is 1, the publish arrays otherwise. Handling a selection is left to
 * TypeLeisureAdapter, which receives this activity.
 */
package com.prisavio.wanyi.activity;

import android.os.Bundle;
import android.widget.GridView;

import com.prisavio.wanyi.R;
import com.prisavio.wanyi.adapter.TypeLeisureAdapter;

/**
 * 休闲类型选择："flag" 为 1 时是筛选（含"全部"），否则是发布；选中由 TypeLeisureAdapter 保存并关闭本页。
 */
public class TypeLeisureActivity extends BaseActivity {
	private static final String TAG = TypeLeisureActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_leisure);
		// A missing flag defaults to 2, which selects the publish arrays.
		boolean filter = getIntent().getIntExtra("flag", 2) == 1;
		String[] types = getResources().getStringArray(
				filter ? R.array.type_leisure_filter : R.array.type_leisure_array);
		String[] colors = getResources().getStringArray(
				filter ? R.array.color_leisure_type_filter : R.array.color_leisure_type);
		GridView gv_type = (GridView) findViewById(R.id.gv_type);
		// The same flag chooses both arrays, so labels and colors always come from the same set.
		gv_type.setAdapter(new TypeLeisureAdapter(types, colors, this));
	}

	@Override
	public String getActivityName() {
		return TAG;
	}
}
