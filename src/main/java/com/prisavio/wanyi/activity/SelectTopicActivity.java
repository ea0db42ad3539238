/*
 * Lets the user pick a topic from a list fetched from the server and returns it to the caller.
 * onCreate sets up an empty ArrayAdapter, then loadTopics posts uid and secretKey and, when the
 * reply's code is 1, appends the "name" of each entry in "topicList". A tap returns that name as
 * the "topic" extra with RESULT_OK and finishes.
 */
package com.prisavio.wanyi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavio.wanyi.R;
import com.prisavio.wanyi.WanyiApplication;
import com.prisavio.wanyi.utils.LogUtils;
import com.prisavio.wanyi.utils.Url;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

/**
 * 选择话题：列出 getTopicList 的话题，选中后以 "topic"（如 #闲晃#）返回 RESULT_OK。
 */
public class SelectTopicActivity extends BaseActivity {
	private static final String TAG = SelectTopicActivity.class.getSimpleName();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acy_selecttopic);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.select_topic);
		ListView lv_topics = (ListView) findViewById(R.id.lv_topics);
		// Starts empty; the field is shared with the click listener and the HTTP callback, which
		// fills it later.
		adapter = new ArrayAdapter<String>(this, R.layout.item_selecttopic, R.id.tv_name);
		lv_topics.setAdapter(adapter);
		lv_topics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name is returned exactly as the server sent it.
				setResult(RESULT_OK, new Intent().putExtra("topic", adapter.getItem(position)));
				finish();
			}
		});
		loadTopics();
	}

	private void loadTopics() {
		HttpParams params = new HttpParams();
		params.put("uid", WanyiApplication.getInstance().getUid());
		params.put("secretKey", WanyiApplication.getInstance().getSecretKey());
		new KJHttp().post(Url.GETTOPICLIST_STRING, params, new HttpCallBack() {
			@Override
			public void onSuccess(String t) {
				LogUtils.e(TAG, t);
				try {
					JSONObject jsonObject = new JSONObject(t);
					// Any other code leaves the list empty with no message; a malformed reply is
					// only printed by the catch.
					if (jsonObject.getInt("code") == 1) {
						JSONArray topics = jsonObject.getJSONArray("topicList");
						for (int i = 0; i < topics.length(); i++) {
							// ArrayAdapter.add notifies the ListView itself, so no separate
							// notifyDataSetChanged is needed; loading runs once per onCreate, so
							// no entry is added twice.
							adapter.add(topics.getJSONObject(i).getString("name"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				Toast.makeText(SelectTopicActivity.this, R.string.http_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public String getActivityName() {
		return TAG;
	}
}
