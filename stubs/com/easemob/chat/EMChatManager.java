// Stands in for the Easemob chat client's manager (com.easemob.chat.EMChatManager). The chat server
// is played by the app's backend replacement (stubs/backend/Chat.java), found like the app's
// backend through the system property wanyi.host. A chat user name is the app user's uid.
package com.easemob.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.easemob.EMCallBack;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private volatile String user, token;

	public static EMChatManager getInstance() {
		return instance;
	}

	String getCurrentUser() {
		return user;
	}

	/** Checks the password with the chat server on a background thread; the callback runs there. */
	public void login(final String user, final String password, final EMCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject reply = post("chat/login", "username", user, "password", password);
					if (reply.getInt("code") != 1) {
						callback.onError(reply.getInt("code"), "wrong user name or password");
						return;
					}
					conversations.clear();
					EMChatManager.this.user = user;
					token = reply.getString("token");
					callback.onSuccess();
				} catch (Exception e) {
					callback.onError(-1, e.toString());
				}
			}
		}).start();
	}

	/** Loads the logged-in user's conversations from the chat server (a network call, off the main thread). */
	public void loadAllConversations() {
		try {
			JSONObject reply = post("chat/messages", "username", user, "token", token);
			if (reply.getInt("code") != 1) {
				return;
			}
			for (EMConversation conversation : conversations.values()) {
				conversation.clear();
			}
			JSONArray messages = reply.getJSONArray("messages");
			for (int i = 0; i < messages.length(); i++) {
				EMMessage message = EMMessage.fromJson(messages.getJSONObject(i));
				getConversation(user.equals(message.getFrom()) ? message.getTo() : message.getFrom()).addMessage(message);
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

	/** Forgets the conversation here and, on a background thread, on the chat server. */
	public boolean deleteConversation(final String username) {
		boolean existed = conversations.remove(username) != null;
		final String user = this.user, token = this.token;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					post("chat/delete", "username", user, "token", token, "peer", username);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		return existed;
	}

	/**
	 * Adds the message to the conversation with its receiver and sends it on a background thread;
	 * the callback (may be null) runs there.
	 */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		getConversation(message.getTo()).addMessage(message);
		final List<String> params = new ArrayList<String>();
		for (Map.Entry<String, Object> attribute : message.attributes.entrySet()) {
			params.add((attribute.getValue() instanceof Integer ? "attrInt." : "attr.") + attribute.getKey());
			params.add(String.valueOf(attribute.getValue()));
		}
		String[] fixed = {"username", user, "token", token, "to", message.getTo(), "body", message.getBody().getMessage()};
		for (String value : fixed) {
			params.add(value);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject reply = post("chat/send", params.toArray(new String[0]));
					if (callback != null && reply.getInt("code") == 1) {
						callback.onSuccess();
					} else if (callback != null) {
						callback.onError(reply.getInt("code"), "not sent");
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(-1, e.toString());
					}
				}
			}
		}).start();
	}

	private static JSONObject post(String endpoint, String... keysAndValues) throws IOException, JSONException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(keysAndValues[i + 1]), "UTF-8"));
		}
		URL url = new URL(System.getProperty("wanyi.host", "http://app.backend.example") + "/" + endpoint);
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
