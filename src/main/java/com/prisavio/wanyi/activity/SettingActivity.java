/*
 * Hosts the settings screen, where each row in the layout is wired in onClick to one action: open
 * another screen, open the feedback screen, run an update check, clear the chat and image caches,
 * or log out. findview caches the views and init attaches this activity as their click listener,
 * so the two must run in that order. Cache clearing and logout ask for confirmation through a
 * WarningDialog first. The isClear flag is shared between onClick and the clear dialog so that the
 * cache is cleared at most once per activity instance.
 */
package com.prisavio.wanyi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.prisavio.wanyi.R;
import com.prisavio.wanyi.db.UidModleDao;
import com.prisavio.wanyi.fragment.MeFragment;
import com.prisavio.wanyi.utils.PreferenceUtils;
import com.prisavio.wanyi.views.WarningDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class SettingActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = SettingActivity.class.getSimpleName();
	private TextView tv_remind, tv_safe, tv_feedback, tv_logout, tv_about;
	private RelativeLayout updatelayout, deletecachelayout;
	private ProgressBar mProgressBar;
	private TextView mTextViewNewest;
	private TextView mTextViewNewest2;
	private ProgressBar mProgressBar2;
	private ImageView imageview, imageview2;
	/**
	 * Set only after a confirmed clear; it is never reset, so later taps on the clear row only
	 * show a toast.
	 */
	private boolean isClear = false;	
	private List<EMConversation> conversationList;
	private Context context;
	private View view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = SettingActivity.this;
		setContentView(R.layout.activity_setting);
		// findview must run before init, because init reads the view fields that findview fills.
		findview();
		init();		
	}

	private void findview() {
		tv_remind = (TextView) findViewById(R.id.tv_remind);
		tv_safe = (TextView) findViewById(R.id.tv_safe);
		tv_feedback = (TextView) findViewById(R.id.tv_feedback);
		tv_logout = (TextView) findViewById(R.id.tv_logout);
		tv_about = (TextView) findViewById(R.id.tv_about);
		updatelayout = (RelativeLayout) findViewById(R.id.update);
		deletecachelayout = (RelativeLayout) findViewById(R.id.deletecache);
		mProgressBar = (ProgressBar) findViewById(R.id.update_progress);
		mTextViewNewest = (TextView) findViewById(R.id.newest);
		imageview = (ImageView) findViewById(R.id.imageview);
		mProgressBar2 = (ProgressBar) findViewById(R.id.delete_progress);
		mTextViewNewest2 = (TextView) findViewById(R.id.newest2);
		imageview2 = (ImageView) findViewById(R.id.imageview2);
		view=findViewById(R.id.line);
	}

	private void init() {
		tv_remind.setOnClickListener(this);
		tv_safe.setOnClickListener(this);
		tv_feedback.setOnClickListener(this);		
		updatelayout.setOnClickListener(this);
		deletecachelayout.setOnClickListener(this);
		tv_logout.setOnClickListener(this);
		tv_about.setOnClickListener(this);
		// For foreign users the safe-settings entry and its separator line are both hidden, so no
		// stray divider is left behind.
		if (PreferenceUtils.getInstance(context).isForeign()) {
			tv_safe.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.tv_remind:
			startActivity(new Intent(SettingActivity.this, RemindActivity.class));
			break;
		case R.id.tv_safe:
			startActivity(new Intent(SettingActivity.this, SafeActivity.class));
			break;
		case R.id.tv_feedback:
			FeedbackAgent agent = new FeedbackAgent(context);
			agent.startFeedbackActivity();
			break;
		case R.id.update:
			// Swaps the row's icon and "newest" text for a spinner while the check runs; the
			// listener below hides the spinner again.
			imageview.setVisibility(View.GONE);
			mTextViewNewest.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);	
			// With the automatic popup turned off, the listener below decides what to show, and
			// only status 0 opens the update dialog.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(SettingActivity.this,updateInfo);
						break;
					case 1: // has no update
						mTextViewNewest.setVisibility(View.VISIBLE);
						break;
					case 2: // none wifi
						Toast.makeText(context, "没有wifi连接", Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();
						break;
					}
					// Runs after every status, including ones not listed above, so the spinner
					// never stays on screen.
					mProgressBar.setVisibility(View.GONE);
				}
			});
			// Starts the check that reports back through the listener set just above.
			UmengUpdateAgent.forceUpdate(this);
			break;
		case R.id.deletecache:
			if(!isClear){
				clearConfirm();
			}else{
				Toast.makeText(context, "缓存已经清理完毕。", Toast.LENGTH_SHORT).show();
			}
				
			break;
		case R.id.tv_about:
			startActivity(new Intent(SettingActivity.this,AboutActivity.class));
			break;
		case R.id.tv_logout:
			exitConfirm();
			break;
		default:
			break;
		}
	}

	/**
	 * Collects every conversation that holds at least one message, then orders them newest first.
	 * Because empty ones are filtered out, the comparator always has a last message to read.
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		// 获取所有会话，包括陌生人
		Hashtable<String, EMConversation> conversations = EMChatManager
				.getInstance().getAllConversations();
		// 过滤掉messages size为0的conversation
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			if (conversation.getAllMessages().size() != 0)
				list.add(conversation);
		}
		// 排序
		sortConversationByLastChatTime(list);
		return list;
	}

	/**
	 * Sorts in place by the time of each conversation's last message, newest first. For example,
	 * with con1 at 100 and con2 at 200, compare returns 1, so con2 is placed before con1.
	 */
	private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1,final EMConversation con2) {

				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				if (con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime())
					return 0;
				else if (con2LastMessage.getMsgTime() > con1LastMessage
						.getMsgTime())
					return 1;
				else
					return -1;
			}

		});
	}
	/**
	 * Logging out is not done here: confirming only returns RESULT_LOGOUT to the caller and
	 * finishes this screen.
	 */
	private void exitConfirm(){
		final WarningDialog dialog = new WarningDialog(this,R.style.NoTitleDialog);
		dialog.setWarning(getResources().getString(R.string.logoutwarning));
		dialog.setCanelListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setSureListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				SettingActivity.this.setResult(MeFragment.RESULT_LOGOUT, new Intent());
				SettingActivity.this.finish();
				dialog.dismiss();				
			}
		});
		dialog.show();
	}
	
	/**
	 * When confirmed, the work runs on the UI thread. For each user name it deletes the whole chat
	 * history and the matching UidModleDao contact, then clears the image loader's memory and disk
	 * caches and marks the activity as cleared.
	 */
	private void clearConfirm(){
		final WarningDialog dialog = new WarningDialog(this,R.style.NoTitleDialog);
		dialog.setWarning(getResources().getString(R.string.clearwarning));
		dialog.setCanelListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setSureListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				dialog.dismiss();
				imageview2.setVisibility(View.GONE);
				mTextViewNewest2.setVisibility(View.GONE);
				mProgressBar2.setVisibility(View.VISIBLE);
				conversationList = loadConversationsWithRecentChat();
				UidModleDao uidModleDao=new UidModleDao(context);
				// When there are no conversations, the loop is skipped, but the image caches are
				// still cleared below.
				if(!conversationList.isEmpty()){
					for(EMConversation c:conversationList){
						// 删除和某个user的整个的聊天记录
						EMChatManager.getInstance().deleteConversation(c.getUserName());
						uidModleDao.deleteContact(c.getUserName());
					}
				}
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiskCache();
				mTextViewNewest2.setVisibility(View.VISIBLE);
				mProgressBar2.setVisibility(View.GONE);
				isClear=true;
			}
		});
		dialog.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume and onPause are paired so that the analytics session covers only the time this
		// screen is in front.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public String getActivityName() {
		// Reports the simple class name as the screen's name.
		return TAG;
	}
}
