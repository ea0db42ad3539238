/*
 * Stand-in for the app's customised copy of Maxwin's XListView (me.maxwin.view.XListView): a
 * ListView with pull-to-refresh (a header row, drawn in code, that grows when the list is dragged
 * down at its top) and load-more (a footer row, tapped or reached by scrolling or dragging up at
 * the bottom), both reported to an IXListViewListener.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Adds a pull-down header and a load-more footer to a ListView, both reporting to
 * IXListViewListener. While dragging at the top, the header grows by half the finger's movement;
 * releasing at refreshHeight or beyond calls startrefresh then dorefresh, and releasing short of
 * it collapses the header. The footer is added on the first setAdapter and its hint shows only
 * after setPullLoadEnable(true). loadingMore blocks repeat onLoadMore calls until stopLoadMore,
 * and only stopRefresh collapses a refreshing header.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float PULL_RESISTANCE = 2f;

	private final RelativeLayout header;
	private final TextView headerHint;
	private final LinearLayout footer;
	private final TextView footerHint;
	private final int refreshHeight;
	private IXListViewListener listViewListener;
	private OnScrollListener scrollListener;
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loadingMore;
	private boolean footerAdded;
	private float lastY = -1;
	private float downY;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int padding = dp(10);
		refreshHeight = dp(60);

		// The container wraps the content row, whose height is the pulled-down distance.
		LinearLayout headerContainer = new LinearLayout(context);
		header = new RelativeLayout(context);
		header.setGravity(Gravity.CENTER);
		headerHint = new TextView(context);
		headerHint.setPadding(padding, padding, padding, padding);
		header.addView(headerHint);
		headerContainer.addView(header, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerContainer);

		footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		footerHint = new TextView(context);
		footerHint.setPadding(padding, padding, padding, padding);
		footerHint.setText("点击加载更多");
		footerHint.setVisibility(View.GONE);
		footerHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerHint);

		super.setOnScrollListener(this);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The header's content, whose gravity places the hint as the header grows. */
	public RelativeLayout getrl() {
		return header;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * The view registers itself as the real scroll listener in the constructor, so a caller's
	 * listener is kept here and forwarded each event.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	public void setXListViewListener(IXListViewListener listener) {
		listViewListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		if (!enable && !refreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (!enable) {
			loadingMore = false;
		}
		footerHint.setText("点击加载更多");
		footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/** Shows the header in its refreshing state. */
	public void startrefresh() {
		refreshing = true;
		headerHint.setText("刷新中…");
		setHeaderHeight(refreshHeight);
	}

	/** Asks the listener for fresh data. */
	public void dorefresh() {
		if (listViewListener != null) {
			listViewListener.onRefresh();
		}
	}

	public void stopRefresh() {
		refreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loadingMore = false;
		footerHint.setText("点击加载更多");
	}

	private void startLoadMore() {
		if (!pullLoadEnable || loadingMore) {
			return;
		}
		loadingMore = true;
		footerHint.setText("加载中…");
		if (listViewListener != null) {
			listViewListener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		return header.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = header.getLayoutParams();
		params.height = Math.max(0, height);
		header.setLayoutParams(params);
	}

	private boolean atBottom() {
		return getCount() > 0 && getLastVisiblePosition() == getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			downY = lastY;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY < 0) {
				lastY = ev.getRawY();
				downY = lastY;
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// At density 1, refreshHeight is 60px, so the finger must travel 120px down before
				// "松手立即刷新" shows.
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RESISTANCE));
				headerHint.setText(getHeaderHeight() >= refreshHeight ? "松手立即刷新" : "下拉可以刷新");
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean draggedUp = lastY >= 0 && ev.getRawY() < downY;
			lastY = -1;
			if (!refreshing && getHeaderHeight() > 0) {
				if (pullRefreshEnable && getHeaderHeight() >= refreshHeight) {
					startrefresh();
					dorefresh();
				} else {
					setHeaderHeight(0);
				}
			} else if (draggedUp && atBottom()) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && atBottom()) {
			startLoadMore();
		}
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
