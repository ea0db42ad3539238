// Part of the stand-in for the app's backend server (see BackendServer): users, sessions,
// profiles, contacts, good-guy cards and albums.
package backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Accounts {
	/** The chat password of users from QQ or Weibo is the MD5 of this. */
	static final String FOREIGN_PASSWORD = "thirdParty123456";
	static final String GOOD_CARD = "好人卡";
	static final int GOOD_CARD_IID = 1;
	private static final int FIRST_GOOD_CARDS = 3;

	static final class User {
		int uid;
		String phone = "", password, chatPassword, name, avatar, signature = "", birthday = "", constellation = "";
		String buxianNo, skey;
		int gender = 1, level, score, goodCards = FIRST_GOOD_CARDS;
		final Map<Integer, String> albums = new LinkedHashMap<>();
		final Set<Integer> contacts = new LinkedHashSet<>();
	}

	private final BackendServer server;
	final Chat chat;
	private final String defaultAvatar;
	private final Map<Integer, User> users = new HashMap<>();
	/** "source/oid" of a QQ or Weibo identity to its user. */
	private final Map<String, User> foreign = new HashMap<>();
	private int lastAid;

	Accounts(BackendServer server) {
		this.server = server;
		defaultAvatar = server.saveImage("default.jpg", BackendServer.solidImage(0x9E9E9E));
		chat = new Chat(server, this);
		server.route("isLogin", this::isLogin);
		server.route("userLocalLogin", this::localLogin);
		server.route("userForeignLogin", this::foreignLogin);
		server.route("userRegister", this::register);
		server.route("checkPhone", r -> Json.code(byPhone(r.get("phone")) == null ? 1 : 2));
		server.route("resetUserPassword", this::resetPassword);
		server.route("modifyUserInfo", this::modifyInfo);
		server.route("modifyUserPassword", this::modifyPassword);
		server.route("modifyUserPhone", this::modifyPhone);
		server.route("uploadUserAvatar", this::uploadAvatar);
		server.route("getOtherUserInfo", this::otherUserInfo);
		server.route("getUserItemList", this::itemList);
		server.route("sendItem", this::sendItem);
		server.route("addContacts", this::addContact);
		server.route("deleteContacts", this::deleteContact);
		server.route("getContacts", this::contacts);
		server.route("uploadAlbum", this::uploadAlbum);
		server.route("addAlbum", this::addAlbum);
		server.route("deleteAlbum", this::deleteAlbum);
	}

	User user(String uid) {
		try {
			return users.get(Integer.parseInt(uid.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The user whose uid and secretKey the request carries, or null. */
	User auth(Req r) {
		User u = user(r.get("uid"));
		return u != null && u.skey != null && u.skey.equals(r.get("secretKey")) ? u : null;
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (!phone.isEmpty() && phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private User create(String name, String password, int gender, String avatar) {
		User u = new User();
		u.uid = users.size() + 1;
		u.buxianNo = String.valueOf(100000 + u.uid);
		u.name = name;
		u.gender = gender;
		u.avatar = avatar.isEmpty() ? defaultAvatar : avatar;
		setPassword(u, password);
		users.put(u.uid, u);
		return u;
	}

	/** The account password and the chat password (its MD5) change together. */
	private static void setPassword(User u, String password) {
		u.password = password;
		u.chatPassword = md5(password);
	}

	/** A new session: the previous secret key stops working. */
	private static String newSession(User u) {
		u.skey = UUID.randomUUID().toString().replace("-", "");
		return u.skey;
	}

	/** A user as posts, comments and contacts show them. */
	static Json brief(User u) {
		return Json.obj("uid", String.valueOf(u.uid), "name", u.name, "avatar", u.avatar, "gender", u.gender,
				"signature", u.signature, "level", u.level);
	}

	private Json isLogin(Req r) {
		if (!r.has("uid") || !r.has("secretKey")) {
			return Json.code(0);
		}
		return Json.code(1, "isLogin", auth(r) != null);
	}

	private Json localLogin(Req r) {
		User u = byPhone(r.get("phone"));
		if (u == null || !u.password.equals(r.get("password"))) {
			return Json.code(2);
		}
		String skey = newSession(u);
		return Json.code(1, "skey", skey, "user", Json.obj("uid", String.valueOf(u.uid), "name", u.name,
				"phone", u.phone, "avatar", u.avatar, "gender", String.valueOf(u.gender), "birthday", u.birthday,
				"level", u.level, "score", u.score, "constellation", u.constellation, "buxianNo", u.buxianNo,
				"signature", u.signature));
	}

	private Json foreignLogin(Req r) {
		if (r.get("oid").isEmpty()) {
			return Json.code(2);
		}
		String key = r.get("source") + "/" + r.get("oid");
		User u = foreign.get(key);
		boolean newUser = u == null;
		if (newUser) {
			u = create(r.get("name"), FOREIGN_PASSWORD, r.getInt("gender", 1), r.get("avatar"));
			foreign.put(key, u);
		}
		String skey = newSession(u);
		return Json.code(1, "uid", String.valueOf(u.uid), "skey", skey, "newUser", newUser, "name", u.name,
				"avatar", u.avatar, "gender", String.valueOf(u.gender), "birthday", u.birthday,
				"constellation", u.constellation, "level", u.level, "score", u.score, "buxianNo", u.buxianNo,
				"signature", u.signature);
	}

	/** 0 when the name is allowed, else the reply code: 5 not starting with a letter, 6 not 2 to 12 long. */
	private static int checkName(String name) {
		if (name.isEmpty() || !Character.isLetter(name.charAt(0))) {
			return 5;
		}
		return name.length() < 2 || name.length() > 12 ? 6 : 0;
	}

	private Json register(Req r) {
		String name = r.get("name").trim();
		int nameCode = checkName(name);
		if (nameCode != 0) {
			return Json.code(nameCode);
		}
		if (byPhone(r.get("phone")) != null) {
			return Json.code(7);
		}
		if (r.get("phone").isEmpty() || r.get("password").isEmpty()) {
			return Json.code(2);
		}
		User u = create(name, r.get("password"), r.getInt("gender", 1), r.get("avatar"));
		u.phone = r.get("phone");
		u.signature = r.get("signature");
		String skey = newSession(u);
		return Json.code(1, "uid", String.valueOf(u.uid), "skey", skey, "buxianNo", u.buxianNo,
				"constellation", u.constellation, "avatar", u.avatar);
	}

	private Json resetPassword(Req r) {
		User u = byPhone(r.get("phone"));
		if (u == null || r.get("newPassword").isEmpty()) {
			return Json.code(2);
		}
		setPassword(u, r.get("newPassword"));
		return Json.code(1);
	}

	private Json modifyInfo(Req r) {
		User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		if (r.has("name")) {
			int nameCode = checkName(r.get("name").trim());
			if (nameCode != 0) {
				return Json.code(nameCode);
			}
			u.name = r.get("name").trim();
		}
		u.gender = r.getInt("gender", u.gender);
		u.signature = r.has("signature") ? r.get("signature") : u.signature;
		u.avatar = r.has("avatar") ? r.get("avatar") : u.avatar;
		u.birthday = r.has("birthday") ? r.get("birthday") : u.birthday;
		u.constellation = r.has("constellation") ? r.get("constellation") : u.constellation;
		return Json.code(1);
	}

	/** 1 changed, 2 old password wrong, 3 new password empty. */
	private Json modifyPassword(Req r) {
		User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		if (!u.password.equals(r.get("oldPassword"))) {
			return Json.code(2);
		}
		if (r.get("newPassword").isEmpty()) {
			return Json.code(3);
		}
		setPassword(u, r.get("newPassword"));
		return Json.code(1);
	}

	/** 1 changed, 2 the phone belongs to another user, 3 empty. */
	private Json modifyPhone(Req r) {
		User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		User owner = byPhone(r.get("phone"));
		if (owner != null && owner != u) {
			return Json.code(2);
		}
		if (r.get("phone").isEmpty()) {
			return Json.code(3);
		}
		u.phone = r.get("phone");
		return Json.code(1);
	}

	private Json uploadAvatar(Req r) {
		User u = auth(r);
		if (u == null || r.upload == null) {
			return Json.code(u == null ? 0 : 2);
		}
		u.avatar = server.saveImage(r.upload);
		return Json.code(1, "avatar", u.avatar);
	}

	private Json otherUserInfo(Req r) {
		User u = auth(r);
		User other = user(r.get("otherUid"));
		if (u == null || other == null) {
			return Json.code(u == null ? 0 : 2);
		}
		List<Json> albums = new ArrayList<>();
		other.albums.forEach((aid, picture) -> albums.add(Json.obj("aid", String.valueOf(aid), "picture", picture)));
		return Json.code(1, "albums", Json.arr(albums), "user", Json.obj("uid", String.valueOf(other.uid),
				"name", other.name, "avatar", other.avatar, "gender", String.valueOf(other.gender),
				"signature", other.signature, "level", other.level, "score", other.score,
				"buxianNo", other.buxianNo, "birthday", other.birthday, "constellation", other.constellation));
	}

	private Json itemList(Req r) {
		User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		User other = r.has("otherUid") ? user(r.get("otherUid")) : u;
		if (other == null) {
			return Json.code(2);
		}
		return Json.code(1, "items", Json.arr(List.of(Json.obj("iid", GOOD_CARD_IID, "name", GOOD_CARD,
				"amount", other.goodCards))));
	}

	/** Moves cards to the receiver and sends him the card message in chat. 2 bad receiver or item, 3 too few cards. */
	private Json sendItem(Req r) {
		User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		User receiver = user(r.get("receiver"));
		int num = r.getInt("num", 1);
		if (receiver == null || receiver == u || r.getInt("iid", 0) != GOOD_CARD_IID || num < 1) {
			return Json.code(2);
		}
		if (u.goodCards < num) {
			return Json.code(3);
		}
		u.goodCards -= num;
		receiver.goodCards += num;
		String message = u.name + "送给你" + num + "张" + GOOD_CARD + "~";
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put("nickname", u.name);
		attributes.put("avatar", u.avatar);
		attributes.put("type", 1);
		chat.deliver(u, receiver, message, attributes);
		return Json.code(1, "message", message);
	}

	/** 1 added, 2 already a contact, 3 no such user. */
	private Json addContact(Req r) {
		User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		User friend = user(r.get("fid"));
		if (friend == null || friend == u) {
			return Json.code(3);
		}
		return Json.code(u.contacts.add(friend.uid) ? 1 : 2);
	}

	/** 1 removed, 2 was no contact. */
	private Json deleteContact(Req r) {
		User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		User friend = user(r.get("fid"));
		return Json.code(friend != null && u.contacts.remove(friend.uid) ? 1 : 2);
	}

	/** 2 when there are no contacts. */
	private Json contacts(Req r) {
		User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		List<Json> list = new ArrayList<>();
		for (int fid : u.contacts) {
			list.add(Json.obj("friend", brief(users.get(fid))));
		}
		return list.isEmpty() ? Json.code(2) : Json.code(1, "contactsList", Json.arr(list));
	}

	private Json uploadAlbum(Req r) {
		User u = auth(r);
		if (u == null || r.upload == null) {
			return Json.code(u == null ? 0 : 2);
		}
		return Json.code(1, "albumImgUrl", server.saveImage(r.upload));
	}

	/** 2 when the album already holds four pictures or none is named. */
	private Json addAlbum(Req r) {
		User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		if (u.albums.size() >= 4 || r.get("picture").isEmpty()) {
			return Json.code(2);
		}
		u.albums.put(++lastAid, r.get("picture"));
		return Json.code(1, "aid", String.valueOf(lastAid));
	}

	private Json deleteAlbum(Req r) {
		User u = auth(r);
		if (u == null) {
			return Json.code(0);
		}
		return Json.code(u.albums.remove(r.getInt("aid", -1)) != null ? 1 : 2);
	}
}
