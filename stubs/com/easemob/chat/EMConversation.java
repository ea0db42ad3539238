// Stands in for the Easemob chat client's conversation: the messages with one other user.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String userName;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String userName) {
		this.userName = userName;
	}

	/** The other user's name (his uid). */
	public String getUserName() {
		return userName;
	}

	/** Adds a message here only; EMChatManager.sendMessage also sends it. */
	public synchronized void addMessage(EMMessage message) {
		messages.add(message);
	}

	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/** Oldest first. */
	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages);
	}
}
