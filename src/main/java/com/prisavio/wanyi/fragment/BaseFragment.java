package com.prisavio.wanyi.fragment;

import android.support.v4.app.Fragment;

/**
 * 主界面各页的基础类
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * 页面名称,也是它在主界面的标签
	 */
	public abstract String getFragmentName();
}
