// Stands in for the Easemob chat client's manager (com.easemob.chat.EMChatManager). The chat server
// is played by the app's backend replacement (stubs/backend/Chat.java), found like the app's
// backend through the system property wanyi.host. A chat user name is the app user's uid.
// It keeps its last login in the app's preferences and signs in again as that user when the app
// starts (init). While signed in it fetches the others' new messages every two seconds and
// announces them with a broadcast. Its calls to the chat server go out one after another on one
// thread.
package com.easemob.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.easemob.EMCallBack;

public class EMChatManager {
	private static final long RECEIVE_SECONDS = 2;
	private static EMChatManager instance;
	private final Context context;
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "chat");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	/** The ids of the messages from the chat server that are in a conversation. */
	private final Set<String> received = new HashSet<String>();
	/** Whether the next fetch loads the conversations afresh, with the user's own messages. */
	private boolean fresh = true;
	private volatile String user, token;

	private EMChatManager(Context context) {
		this.context = context;
		worker.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (token != null) {
					loadAllConversations();
				}
			}
		}, RECEIVE_SECONDS, RECEIVE_SECONDS, TimeUnit.SECONDS);
	}

	/** Starts the client as the app starts: signed in again as the last user who logged in here. */
	public static synchronized void init(Context context) {
		if (instance != null) {
			instance.worker.shutdownNow();
		}
		instance = new EMChatManager(context.getApplicationContext());
		SharedPreferences last = instance.lastLogin();
		instance.user = last.getString("user", null);
		if (instance.user != null) {
			instance.login(instance.user, last.getString("password", null), null);
		}
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	private SharedPreferences lastLogin() {
		return context.getSharedPreferences("chat", Context.MODE_PRIVATE);
	}

	/** The broadcast sent when new messages have come in. */
	public String getNewMessageBroadcastAction() {
		return context.getPackageName() + ".chat.NEW_MESSAGE";
	}

	String getCurrentUser() {
		return user;
	}

	/**
	 * Checks the password with the chat server on the client's thread, and keeps the login; the
	 * callback (may be null) runs there. Another user's login drops the conversations here.
	 */
	public void login(final String user, final String password, final EMCallBack callback) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject reply = post("chat/login", "username", user, "password", password);
					if (reply.getInt("code") != 1) {
						if (callback != null) {
							callback.onError(reply.getInt("code"), "wrong user name or password");
						}
						return;
					}
					synchronized (EMChatManager.this) {
						if (!user.equals(EMChatManager.this.user)) {
							conversations.clear();
							received.clear();
							fresh = true;
						}
						EMChatManager.this.user = user;
						token = reply.getString("token");
						if (fresh) {
							loadAllConversations();
						}
					}
					lastLogin().edit().putString("user", user).putString("password", password).commit();
					if (callback != null) {
						callback.onSuccess();
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(-1, e.toString());
					}
				}
			}
		});
	}

	/**
	 * Adds the messages that are not here yet from the chat server (a network call, off the main
	 * thread), and announces them. The user's own messages come only when loading afresh: as the
	 * client starts or another user signs in; later fetches bring what the others sent.
	 */
	public synchronized void loadAllConversations() {
		try {
			JSONObject reply = post("chat/messages", "username", user, "token", token);
			if (reply.getInt("code") != 1) {
				return;
			}
			JSONArray messages = reply.getJSONArray("messages");
			boolean any = false;
			for (int i = 0; i < messages.length(); i++) {
				JSONObject json = messages.getJSONObject(i);
				EMMessage message = EMMessage.fromJson(json);
				boolean mine = user.equals(message.getFrom());
				if ((fresh || !mine) && received.add(json.getString("id"))) {
					getConversation(mine ? message.getTo() : message.getFrom()).addMessage(message);
					any = true;
				}
			}
			fresh = false;
			if (any) {
				context.sendBroadcast(new Intent(getNewMessageBroadcastAction()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The conversation with the user, made empty when there is none. */
	public EMConversation getConversation(String username) {
		synchronized (conversations) {
			EMConversation conversation = conversations.get(username);
			if (conversation == null) {
				conversation = new EMConversation(username);
				conversations.put(username, conversation);
			}
			return conversation;
		}
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return conversations;
	}

	/** Forgets the conversation here and, on the client's thread, on the chat server. */
	public boolean deleteConversation(final String username) {
		boolean existed = conversations.remove(username) != null;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					post("chat/delete", "username", user, "token", token, "peer", username);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return existed;
	}

	/**
	 * Adds the message to the conversation with its receiver and sends it on the client's
	 * thread, after the messages sent before it; the callback (may be null) runs there.
	 */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		getConversation(message.getTo()).addMessage(message);
		final List<String> params = new ArrayList<String>();
		for (Map.Entry<String, Object> attribute : message.attributes.entrySet()) {
			params.add((attribute.getValue() instanceof Integer ? "attrInt." : "attr.") + attribute.getKey());
			params.add(String.valueOf(attribute.getValue()));
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String[] fixed = {"username", user, "token", token, "to", message.getTo(), "body", message.getBody().getMessage()};
					for (String value : fixed) {
						params.add(value);
					}
					JSONObject reply = post("chat/send", params.toArray(new String[0]));
					if (reply.getInt("code") == 1) {
						synchronized (EMChatManager.this) {
							received.add(reply.getJSONObject("message").getString("id"));
						}
						if (callback != null) {
							callback.onSuccess();
						}
					} else if (callback != null) {
						callback.onError(reply.getInt("code"), "not sent");
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(-1, e.toString());
					}
				}
			}
		});
	}

	private static JSONObject post(String endpoint, String... keysAndValues) throws IOException, JSONException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(keysAndValues[i + 1]), "UTF-8"));
		}
		URL url = new URL(System.getProperty("wanyi.host", "https://app.backend.example") + "/" + endpoint);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(bytes.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}
}
