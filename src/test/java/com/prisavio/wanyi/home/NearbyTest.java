package com.prisavio.wanyi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.prisavio.wanyi.MainActivity;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.activity.ContactActivity;
import com.prisavio.wanyi.activity.GoodsActivity;
import com.prisavio.wanyi.activity.MessageActivity;
import com.prisavio.wanyi.activity.PublishActivity;
import com.prisavio.wanyi.activity.ShakeActivity;
import com.prisavio.wanyi.fragment.GoodsFragment;
import com.prisavio.wanyi.fragment.LeisureFragment;

import me.maxwin.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs: the main screen's bars, and the nearby leisure and goods lists. */
public class NearbyTest extends HomeTestBase {

	@Test
	public void nearbyListsLoadFromCacheAndServerRefreshAndLoadMore() throws Exception {
		JSONObject me = signIn("Ann");
		int first = post(me, true, "第一条闲时", "type", "1", "picture", "p/original/a.jpg|p/original/b.jpg");
		for (int i = 0; i < 20; i++) {
			post(me, true, "闲时 " + i);
		}
		MainActivity main = mainWithTop(first + 20);
		LeisureFragment leisure = leisure(main);
		XListView list = leisure.getmListView();
		assertEquals(20, count(list));
		assertEquals(View.GONE, main.findViewById(R.id.tv_nocontent).getVisibility());
		View top = row(list, 0);
		assertEquals("Ann", text(top, R.id.tv_name));
		assertEquals("闲时 19", text(top, R.id.tv_content));
		assertEquals(" ", text(top, R.id.tv_like));

		more(list);
		waitUntil(() -> index(leisure.getmList(), first) >= 20);
		View withPictures = row(list, index(leisure.getmList(), first));
		assertEquals(View.VISIBLE, withPictures.findViewById(R.id.iv_1).getVisibility());
		assertEquals(View.GONE, withPictures.findViewById(R.id.iv_2).getVisibility());

		int newest = post(me, true, "刚发的");
		pull(list);
		waitUntil(() -> leisure.getmList().get(0).getTid() == newest);
		assertEquals(20, count(list));
		// a new main screen shows what the last refresh cached, then what the server has
		int newer = post(me, true, "又一条");
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, new Intent()).create();
		LeisureFragment cached = leisure(again.get());
		assertEquals(newest, cached.getmList().get(0).getTid());
		again.start().resume();
		waitUntil(() -> cached.getmList().get(0).getTid() == newer);

		int good = post(me, false, "九成新的自行车", "mark", "2", "condition", "九成新", "type", "3");
		click(main, R.id.nearby_nav_goods);
		GoodsFragment goods = (GoodsFragment) main.getSupportFragmentManager().findFragmentByTag("GoodsFragment");
		waitUntil(() -> !goods.getmList().isEmpty() && goods.getmList().get(0).getTid() == good);
		View row = row(goods.getmListView(), 0);
		assertEquals("Ann", text(row, R.id.tv_name));
		assertEquals("九成新的自行车", text(row, R.id.tv_content));
		assertEquals("九成新", text(row, R.id.tv_remark));
	}

	@Test
	public void theBarsSwitchTabsAndOpenTheScreensNothingElseOpens() throws Exception {
		signIn("Bea");
		MainActivity main = start(MainActivity.class, new Intent());
		click(main, R.id.nearby_nav_goods);
		click(main, R.id.tv_info);
		assertTrue(main.findViewById(R.id.tv_info).isSelected());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("GoodsFragment").isHidden());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("TopicFragment").isHidden());
		assertEquals(View.GONE, main.findViewById(R.id.nearby_nav).getVisibility());
		click(main, R.id.tv_me);
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("MeFragment").isHidden());
		click(main, R.id.tv_x);
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("GoodsFragment").isHidden());
		assertTrue(main.findViewById(R.id.nearby_nav_goods).isSelected());

		Object[][] entries = { { R.id.btn_message, MessageActivity.class }, { R.id.ll_goods, GoodsActivity.class },
				{ R.id.ll_shake, ShakeActivity.class }, { R.id.iv_contact, ContactActivity.class },
				{ R.id.time_publish, PublishActivity.class } };
		for (Object[] entry : entries) {
			click(main, (Integer) entry[0]);
			assertEquals(((Class<?>) entry[1]).getName(), waitForNext(main).getComponent().getClassName());
		}
	}
}
