// Part of the stand-in for the app's backend server (see BackendServer): leisure and goods posts,
// topics, comments, likes, the message box, reports, pictures and the shake tickets.
package backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import backend.Accounts.User;

final class Posts {
	/** The one date format of every reply. */
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** Names shown for anonymous kinds 1, 2, 3 (the app shows hermit, swordsman and diver pictures). */
	private static final String[] ANONYMOUS_NAMES = {"", "隐士", "剑客", "潜水员"};
	private static final String ANONYMOUS_PLACE = "神秘的地方";

	private static final class Post {
		int id, type, mark, anonym;
		boolean leisure;
		User owner;
		String title, condition, tags, picture, latitude, longitude, date;
		final Set<Integer> likes = new LinkedHashSet<>();
		final List<Comment> comments = new ArrayList<>();
	}

	private static final class Comment {
		int id;
		User owner;
		Integer receiver;
		String content, time;
	}

	/** An entry of a user's message box: type 1 goods comment, 2 goods like, 3 leisure comment, 4 leisure like. */
	private static final class BoxMessage {
		User to;
		Json json;
	}

	private final BackendServer server;
	private final Accounts accounts;
	/** Leisure and goods posts, oldest first; ids are counted apart for each kind. */
	private final Map<Integer, Post> leisures = new LinkedHashMap<>(), goods = new LinkedHashMap<>();
	private final List<BoxMessage> box = new ArrayList<>();
	private final List<Json> topics = new ArrayList<>(), tickets = new ArrayList<>(), reports = new ArrayList<>();
	private final Random random = new Random();
	private int lastLid, lastGid, lastCid;

	Posts(BackendServer server, Accounts accounts) {
		this.server = server;
		this.accounts = accounts;
		topic("#闲晃#", "闲着也是闲着，出去晃一晃", 0x4CAF50);
		topic("#求陪伴#", "一起吃饭、看电影、跑步，找个伴", 0xFF9800);
		topic("#吐槽#", "有什么不开心，说出来就好了", 0x2196F3);
		ticket("去操场跑三圈", "出一身汗，烦恼都跑掉", 0xE91E63);
		ticket("找家没去过的小店", "尝一道从没吃过的菜", 0x9C27B0);
		ticket("给老朋友打个电话", "好久不联系，问声好", 0x009688);
		ticket("去图书馆翻一本闲书", "随手挑一本，读上十页", 0x795548);
		server.route("getTopicList", r -> reply(r, x -> Json.code(1, "topicList", Json.arr(topics))));
		server.route("getRandomTicket", r -> reply(r, x -> Json.code(1, "ticket", tickets.get(random.nextInt(tickets.size())))));
		server.route("addReport", this::report);
		server.route("uploadGoodsPicture", r -> reply(r, u -> r.upload == null ? Json.code(2)
				: Json.code(1, "goodsImgUrl", server.saveImage(r.upload))));
		server.route("addLeisure", r -> reply(r, u -> add(r, u, true)));
		server.route("addGoods", r -> reply(r, u -> add(r, u, false)));
		server.route("getNearbyLeisure", r -> reply(r, u -> list(r, leisures, nearby(r))));
		server.route("getNearbyGoods", r -> reply(r, u -> list(r, goods, nearby(r))));
		server.route("getLeisureByTopic", r -> reply(r, u -> list(r, leisures, p -> p.title.contains("#" + r.get("name") + "#"))));
		server.route("getLeisureList", r -> reply(r, u -> list(r, leisures, p -> p.owner == u)));
		server.route("getGoodsList", r -> reply(r, u -> list(r, goods, p -> p.owner == u)));
		server.route("getOtherLeisureList", r -> reply(r, u -> list(r, leisures, p -> p.owner == accounts.user(r.get("otherUid")) && p.anonym == 0)));
		server.route("getOtherGoodsList", r -> reply(r, u -> list(r, goods, p -> p.owner == accounts.user(r.get("otherUid")))));
		server.route("getLeisureByLid", r -> reply(r, u -> detail(leisures.get(r.getInt("lid", -1)), "leisure")));
		server.route("getGoodsByGid", r -> reply(r, u -> detail(goods.get(r.getInt("gid", -1)), "goods")));
		server.route("deleteLeisure", r -> reply(r, u -> delete(leisures, r.getInt("lid", -1), u)));
		server.route("deleteGoods", r -> reply(r, u -> delete(goods, r.getInt("gid", -1), u)));
		server.route("getLeisureComments", r -> reply(r, u -> comments(r, leisures.get(r.getInt("lid", -1)))));
		server.route("getGoodsComments", r -> reply(r, u -> comments(r, goods.get(r.getInt("gid", -1)))));
		server.route("addLeisureComment", r -> reply(r, u -> addComment(r, u, leisures.get(r.getInt("lid", -1)))));
		server.route("addGoodsComment", r -> reply(r, u -> addComment(r, u, goods.get(r.getInt("gid", -1)))));
		server.route("deleteLeisureComment", r -> reply(r, u -> deleteComment(r, u, leisures)));
		server.route("deleteGoodsComment", r -> reply(r, u -> deleteComment(r, u, goods)));
		server.route("loveLeisure", r -> reply(r, u -> love(u, leisures.get(r.getInt("lid", -1)), true)));
		server.route("cancelLoveLeisure", r -> reply(r, u -> love(u, leisures.get(r.getInt("lid", -1)), false)));
		server.route("loveGoods", r -> reply(r, u -> love(u, goods.get(r.getInt("gid", -1)), true)));
		server.route("cancelLoveGoods", r -> reply(r, u -> love(u, goods.get(r.getInt("gid", -1)), false)));
		server.route("getMessageBox", r -> reply(r, this::messageBox));
		server.route("confirmMessageBox", r -> reply(r, u -> {
			box.removeIf(m -> m.to == u);
			return Json.code(1);
		}));
	}

	private void topic(String name, String description, int colour) {
		String picture = server.saveImage("topic" + (topics.size() + 1) + ".jpg", BackendServer.solidImage(colour));
		topics.add(Json.obj("tid", topics.size() + 1, "name", name, "description", description, "picture", picture));
	}

	/** The shake screen shows the ticket's picture as it comes, so its address has the scheme. */
	private void ticket(String title, String description, int colour) {
		String picture = server.saveImage("ticket" + (tickets.size() + 1) + ".jpg", BackendServer.solidImage(colour));
		tickets.add(Json.obj("title", title, "description", description, "picture", "http://" + picture));
	}

	private interface Action {
		Json apply(User user);
	}

	/** Code 0 unless the request carries a valid uid and secretKey. */
	private Json reply(Req r, Action action) {
		User u = accounts.auth(r);
		return u == null ? Json.code(0) : action.apply(u);
	}

	private Json report(Req r) {
		return reply(r, u -> {
			reports.add(Json.obj("uid", u.uid, "ruid", r.get("ruid"), "ptype", r.get("ptype"), "type", r.get("type"),
					"pid", r.get("pid")));
			return Json.code(1);
		});
	}

	/** Leisure (anonym, tags) or goods (mark 1 sale, 2 want). 2 when the text is empty. */
	private Json add(Req r, User u, boolean leisure) {
		if (r.get("title").trim().isEmpty()) {
			return Json.code(2);
		}
		Post p = new Post();
		p.leisure = leisure;
		p.id = leisure ? ++lastLid : ++lastGid;
		p.owner = u;
		p.title = r.get("title").trim();
		p.type = r.getInt("type", 8);
		p.mark = r.getInt("mark", 1);
		// an anonymous post gets one of the three anonymous kinds
		p.anonym = leisure && r.getInt("anonym", 0) != 0 ? 1 + p.id % 3 : 0;
		p.condition = r.get("condition");
		p.tags = r.get("tags");
		p.picture = r.get("picture");
		p.latitude = r.has("latitude") ? r.get("latitude") : "0";
		p.longitude = r.has("longitude") ? r.get("longitude") : "0";
		p.date = LocalDateTime.now().format(DATE);
		(leisure ? leisures : goods).put(p.id, p);
		return Json.code(1, leisure ? "lid" : "gid", p.id);
	}

	/** radius in km (0 = any, needs the asker's latitude/longitude), type (-1 = any), gender and mark (0 = any). */
	private static Predicate<Post> nearby(Req r) {
		double lat = r.getDouble("latitude"), lng = r.getDouble("longitude");
		int radius = r.getInt("radius", 0), type = r.getInt("type", -1), gender = r.getInt("gender", 0), mark = r.getInt("mark", 0);
		return p -> (type == -1 || p.type == type) && (gender == 0 || p.owner.gender == gender)
				&& (mark == 0 || p.leisure || p.mark == mark)
				&& (radius == 0 || lat == 0 && lng == 0 || distanceKm(lat, lng, p) <= radius);
	}

	private static double distanceKm(double lat, double lng, Post p) {
		double pLat, pLng;
		try {
			pLat = Double.parseDouble(p.latitude);
			pLng = Double.parseDouble(p.longitude);
		} catch (NumberFormatException e) {
			return Double.MAX_VALUE;
		}
		if (pLat == 0 && pLng == 0) {
			return Double.MAX_VALUE;
		}
		double dLat = Math.toRadians(pLat - lat), dLng = Math.toRadians(pLng - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(pLat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** The page ("page" from 0, "pagesize") of the posts that pass, newest first; code 2 when empty. */
	private Json list(Req r, Map<Integer, Post> posts, Predicate<Post> filter) {
		List<Json> found = new ArrayList<>();
		for (Post p : posts.values()) {
			if (filter.test(p)) {
				found.add(0, json(p));
			}
		}
		List<Json> page = page(r, found, 20);
		return page.isEmpty() ? Json.code(2) : Json.code(1, posts == leisures ? "leisureList" : "goodsList", Json.arr(page));
	}

	private static <T> List<T> page(Req r, List<T> all, int defaultSize) {
		int size = Math.max(1, r.getInt("pagesize", defaultSize));
		int from = Math.max(0, r.getInt("page", 0)) * size;
		return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
	}

	private static Json json(Post p) {
		Json user = p.anonym == 0 ? Accounts.brief(p.owner) : Json.obj("uid", String.valueOf(p.owner.uid),
				"name", ANONYMOUS_NAMES[p.anonym], "avatar", null, "gender", p.owner.gender, "signature", null, "level", 0);
		Object[] common = {"title", p.title, "type", p.type, "date", p.date, "latitude", p.latitude,
				"longitude", p.longitude, "picture", p.picture, "love", p.likes.size(), "commentNum", p.comments.size(),
				"tags", p.tags, "condition", p.condition, "user", user};
		Object[] own = p.leisure ? new Object[] {"lid", p.id, "anonym", p.anonym, "anonymAddr", p.anonym == 0 ? "" : ANONYMOUS_PLACE}
				: new Object[] {"gid", p.id, "mark", p.mark};
		Object[] all = new Object[own.length + common.length];
		System.arraycopy(own, 0, all, 0, own.length);
		System.arraycopy(common, 0, all, own.length, common.length);
		return Json.obj(all);
	}

	/** 2 when the post does not exist (deleted). */
	private static Json detail(Post p, String key) {
		return p == null ? Json.code(2) : Json.code(1, key, json(p));
	}

	/** Only the owner deletes; 2 otherwise. */
	private Json delete(Map<Integer, Post> posts, int id, User u) {
		Post p = posts.get(id);
		if (p == null || p.owner != u) {
			return Json.code(2);
		}
		posts.remove(id);
		return Json.code(1);
	}

	/** Comments oldest first, paged by "page" and "pagesize"; 2 when none. */
	private static Json comments(Req r, Post p) {
		List<Json> all = new ArrayList<>();
		for (Comment c : p == null ? List.<Comment>of() : p.comments) {
			all.add(Json.obj("id", String.valueOf(c.id), "content", c.content, "commentTime", c.time,
					"receiver", c.receiver, "user", Accounts.brief(c.owner)));
		}
		List<Json> page = page(r, all, 10);
		return page.isEmpty() ? Json.code(2) : Json.code(1, "comments", Json.arr(page));
	}

	/** "content", and "receiverId" for a reply. 2 post gone, 3 empty content. */
	private Json addComment(Req r, User u, Post p) {
		if (p == null) {
			return Json.code(2);
		}
		if (r.get("content").trim().isEmpty()) {
			return Json.code(3);
		}
		Comment c = new Comment();
		c.id = ++lastCid;
		c.owner = u;
		c.content = r.get("content");
		User receiver = accounts.user(r.get("receiverId"));
		c.receiver = receiver == null ? null : receiver.uid;
		c.time = LocalDateTime.now().format(DATE);
		p.comments.add(c);
		int type = p.leisure ? 3 : 1;
		leaveMessage(p.owner, u, p, type, c.content, c.receiver);
		if (receiver != null && receiver != p.owner) {
			leaveMessage(receiver, u, p, type, c.content, c.receiver);
		}
		return Json.code(1, "id", String.valueOf(c.id));
	}

	/** The comment's author or the post's owner deletes; 2 otherwise. */
	private static Json deleteComment(Req r, User u, Map<Integer, Post> posts) {
		int cid = r.getInt("cid", -1);
		for (Post p : posts.values()) {
			for (Iterator<Comment> it = p.comments.iterator(); it.hasNext();) {
				Comment c = it.next();
				if (c.id == cid && (c.owner == u || p.owner == u)) {
					it.remove();
					return Json.code(1);
				}
			}
		}
		return Json.code(2);
	}

	/** Liking twice or cancelling a like not given still answers 1; 2 when the post is gone. */
	private Json love(User u, Post p, boolean love) {
		if (p == null) {
			return Json.code(2);
		}
		if (love && p.likes.add(u.uid)) {
			leaveMessage(p.owner, u, p, p.leisure ? 4 : 2, null, null);
		} else if (!love) {
			p.likes.remove(u.uid);
		}
		return Json.code(1);
	}

	/** A message for "to" unless he did it himself; an anonymous post's owner stays anonymous. */
	private void leaveMessage(User to, User from, Post p, int type, String content, Integer receiver) {
		if (to == from) {
			return;
		}
		int anonym = from == p.owner ? p.anonym : 0;
		BoxMessage m = new BoxMessage();
		m.to = to;
		m.json = Json.obj("sender", from.uid, "name", anonym == 0 ? from.name : ANONYMOUS_NAMES[anonym],
				"avatar", anonym == 0 ? from.avatar : null, "level", from.level, "anonym", anonym, "type", type,
				"target", p.id, "overview", p.title, "content", content, "receiver", receiver,
				"time", LocalDateTime.now().format(DATE));
		box.add(m);
	}

	/** The messages since the last confirm, oldest first; 2 when none. */
	private Json messageBox(User u) {
		List<Json> list = new ArrayList<>();
		for (BoxMessage m : box) {
			if (m.to == u) {
				list.add(m.json);
			}
		}
		return list.isEmpty() ? Json.code(2) : Json.code(1, "messageList", Json.arr(list));
	}
}
