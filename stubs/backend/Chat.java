// Part of the stand-in for the app's backend server (see BackendServer): it also plays the chat
// (Easemob) server for the chat client in stubs/com/easemob. A chat user is an app user: name =
// uid, password = MD5 of the account password. Each user keeps his own copy of his conversations.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Chat {
	private static final class Message {
		int id;
		long time;
		String from, to, body;
		Map<String, Object> attributes;
	}

	private final Accounts accounts;
	private final Map<Accounts.User, List<Message>> mailboxes = new HashMap<>();
	private final Map<Accounts.User, String> tokens = new HashMap<>();
	private int lastId;

	Chat(BackendServer server, Accounts accounts) {
		this.accounts = accounts;
		server.route("chat/login", this::login);
		server.route("chat/send", this::send);
		server.route("chat/messages", this::messages);
		server.route("chat/delete", this::delete);
	}

	/** Stores a message in the sender's and the receiver's conversations. */
	Json deliver(Accounts.User from, Accounts.User to, String body, Map<String, Object> attributes) {
		Message m = new Message();
		m.id = ++lastId;
		m.time = System.currentTimeMillis();
		m.from = String.valueOf(from.uid);
		m.to = String.valueOf(to.uid);
		m.body = body;
		m.attributes = attributes;
		mailbox(from).add(m);
		if (to != from) {
			mailbox(to).add(m);
		}
		return json(m);
	}

	private List<Message> mailbox(Accounts.User u) {
		return mailboxes.computeIfAbsent(u, k -> new ArrayList<>());
	}

	private static Json json(Message m) {
		return Json.obj("id", String.valueOf(m.id), "from", m.from, "to", m.to, "time", m.time, "body", m.body,
				"attributes", m.attributes);
	}

	/** The chat user of username + token, or null. */
	private Accounts.User auth(Req r) {
		Accounts.User u = accounts.user(r.get("username"));
		return u != null && r.get("token").equals(tokens.get(u)) ? u : null;
	}

	/** 1 with a token for the other chat calls, 2 wrong user or password. */
	private Json login(Req r) {
		Accounts.User u = accounts.user(r.get("username"));
		if (u == null || !u.chatPassword.equals(r.get("password"))) {
			return Json.code(2);
		}
		String token = UUID.randomUUID().toString();
		tokens.put(u, token);
		return Json.code(1, "token", token);
	}

	/** to, body, and attributes as "attr.NAME" (text) or "attrInt.NAME" (number). 2 unknown receiver. */
	private Json send(Req r) {
		Accounts.User u = auth(r);
		Accounts.User to = accounts.user(r.get("to"));
		if (u == null || to == null) {
			return Json.code(u == null ? 0 : 2);
		}
		Map<String, Object> attributes = new LinkedHashMap<>(r.withPrefix("attr."));
		r.withPrefix("attrInt.").forEach((k, v) -> attributes.put(k, Integer.parseInt(v)));
		return Json.code(1, "message", deliver(u, to, r.get("body"), attributes));
	}

	/** All messages of the user's conversations, oldest first. */
	private Json messages(Req r) {
		Accounts.User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		List<Json> list = new ArrayList<>();
		for (Message m : mailbox(u)) {
			list.add(json(m));
		}
		return Json.code(1, "messages", Json.arr(list));
	}

	/** Drops the user's copy of his conversation with "peer". */
	private Json delete(Req r) {
		Accounts.User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		String peer = r.get("peer");
		mailbox(u).removeIf(m -> m.from.equals(peer) || m.to.equals(peer));
		return Json.code(1);
	}
}
