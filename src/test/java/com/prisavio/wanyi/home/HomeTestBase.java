package com.prisavio.wanyi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.prisavio.wanyi.AppTestBase;
import com.prisavio.wanyi.MainActivity;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.WanyiApplication;
import com.prisavio.wanyi.bean.ItemModle;
import com.prisavio.wanyi.fragment.LeisureFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import me.maxwin.view.XListView;

import org.json.JSONObject;

/** What the home tests share: posts made through the backend, and a user's gestures on lists. */
abstract class HomeTestBase extends AppTestBase {

	static String[] session(JSONObject user, String... more) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("uid", user.getString("uid"),
				"secretKey", user.getString("skey")));
		args.addAll(Arrays.asList(more));
		return args.toArray(new String[0]);
	}

	/** A leisure (or goods) post by the user, made as another device would; returns its id. */
	static int post(JSONObject user, boolean leisure, String title, String... more) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(session(user, "title", title)));
		args.addAll(Arrays.asList(more));
		return call(leisure ? "addLeisure" : "addGoods", args.toArray(new String[0]))
				.getInt(leisure ? "lid" : "gid");
	}

	/** The post as the server has it now. */
	static JSONObject server(JSONObject user, boolean leisure, int id) throws Exception {
		return call(leisure ? "getLeisureByLid" : "getGoodsByGid",
				session(user, leisure ? "lid" : "gid", "" + id)).getJSONObject(leisure ? "leisure" : "goods");
	}

	/** Main with the nearby leisure list loaded from the server and the post with this id on top. */
	static MainActivity mainWithTop(int lid) {
		MainActivity main = start(MainActivity.class, new Intent());
		LeisureFragment leisure = leisure(main);
		waitUntil(() -> !leisure.getmList().isEmpty() && leisure.getmList().get(0).getTid() == lid);
		return main;
	}

	/** Where the post with this id is in the list, or -1. */
	static int index(List<ItemModle> items, int tid) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getTid() == tid) {
				return i;
			}
		}
		return -1;
	}

	static LeisureFragment leisure(MainActivity main) {
		return (LeisureFragment) main.getSupportFragmentManager().findFragmentByTag("LeisureFragment");
	}

	/** Rows of the list's own adapter, headers and footers aside. */
	static int count(XListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The view the list shows for row index. */
	static View row(XListView list, int index) {
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	/** The post at the top of a detail screen's list. */
	static View header(Activity detail) {
		XListView list = (XListView) detail.findViewById(R.id.lv_comment);
		return list.getAdapter().getView(1, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void tapRow(XListView list, int index) {
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(null, position, position);
	}

	static void pressRow(XListView list, int index) {
		int position = index + list.getHeaderViewsCount();
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, position));
	}

	/** Drags the list down from its top and lets go. */
	static void pull(XListView list) {
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			list.onTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
		}
	}

	/** Taps the "点击加载更多" row at the list's end. */
	static void more(XListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		View hint = ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertTrue(hint.performClick());
	}

	static View find(View view, Predicate<View> test) {
		if (test.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The view that shows this text, or null. */
	static View withText(Activity activity, CharSequence text) {
		return find(activity.getWindow().getDecorView(),
				v -> v instanceof TextView && text.toString().equals(((TextView) v).getText().toString()));
	}

	static void tap(Activity activity, CharSequence text) {
		assertTrue(withText(activity, text).performClick());
	}

	/** The intent as another screen gets it: through a parcel, so it holds copies of its items. */
	static Intent parceled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String uid() {
		return WanyiApplication.getInstance().getUid();
	}
}
