/*
 * Plain data holder for one post, mixing fields that describe the post (title, date, coordinates,
 * picture, condition, tags, type, mark), its author (uid, name, avatar, gender, signature, level,
 * anonym and anonymAddr), and counters and flags (love, islove, commentNum). Every field has a
 * getter and a setter except tags, which has only a setter. position and isleisure are plain
 * stored values; nothing in this class derives or checks any field, and unset ints read 0,
 * booleans false and strings null.
 */
package com.prisavio.wanyi.bean;

/**
 * Goods or leisure post shown in the lists and the detail screen; passed between
 * screens as a Serializable extra.
 */
public class ItemModle extends BaseModle {

	private int tid;
	private String title;
	private String date;
	/**
	 * Coordinates are kept as strings; nothing here parses or validates them.
	 */
	private String latitute;
	private String longitude;
	private int love;
	/**
	 * Read through islove() and written through setIslove.
	 */
	private boolean islove;
	/**
	 * Has a setter but no getter in this class.
	 */
	private String tags;
	private int mark;
	private int type;
	private String avatar;
	private int gender;
	private String name;
	private String uid;
	private String signature;
	private String picture;
	private String condition;
	private int level;
	/**
	 * Stored as given; this class attaches no meaning to its values.
	 */
	private int anonym;
	private String anonymAddr;
	private int commentNum;
	/**
	 * Set by callers; nothing in this class computes it.
	 */
	private int position;
	/**
	 * Read through isleisure() and written through setIsleisure.
	 */
	private boolean isleisure;

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getLatitute() {
		return latitute;
	}

	public void setLatitute(String latitute) {
		this.latitute = latitute;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getLove() {
		return love;
	}

	public void setLove(int love) {
		this.love = love;
	}

	public boolean islove() {
		return islove;
	}

	public void setIslove(boolean islove) {
		this.islove = islove;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getMark() {
		return mark;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getAnonym() {
		return anonym;
	}

	public void setAnonym(int anonym) {
		this.anonym = anonym;
	}

	public String getAnonymAddr() {
		return anonymAddr;
	}

	public void setAnonymAddr(String anonymAddr) {
		this.anonymAddr = anonymAddr;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isleisure() {
		return isleisure;
	}

	public void setIsleisure(boolean isleisure) {
		this.isleisure = isleisure;
	}

}
