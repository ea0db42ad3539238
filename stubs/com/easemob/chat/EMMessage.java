// Stands in for the Easemob chat client's message (text messages only).
package com.easemob.chat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMessage {
	public enum Type {
		TXT
	}

	private String from, to;
	private long msgTime = System.currentTimeMillis();
	private TextMessageBody body;
	final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	/** A message from the logged-in user. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage();
		message.from = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	/** A message as the chat server keeps it: id, from, to, time, body, attributes. */
	static EMMessage fromJson(JSONObject json) throws JSONException {
		EMMessage message = new EMMessage();
		message.from = json.getString("from");
		message.to = json.getString("to");
		message.msgTime = json.getLong("time");
		message.body = new TextMessageBody(json.getString("body"));
		JSONObject attributes = json.getJSONObject("attributes");
		for (Iterator<String> keys = attributes.keys(); keys.hasNext();) {
			String key = keys.next();
			message.attributes.put(key, attributes.get(key));
		}
		return message;
	}

	public void addBody(TextMessageBody body) {
		this.body = body;
	}

	public TextMessageBody getBody() {
		return body;
	}

	/** The receiver's user name (his uid). */
	public void setReceipt(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public String getFrom() {
		return from;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void setAttribute(String name, int value) {
		attributes.put(name, value);
	}

	public long getMsgTime() {
		return msgTime;
	}
}
