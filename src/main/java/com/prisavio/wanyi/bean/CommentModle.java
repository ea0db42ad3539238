/*
 * Plain data holder for one comment, with getters and setters for its author, time, text and
 * level, extending BaseModle.
 */
package com.prisavio.wanyi.bean;

/**
 * Comment on a goods or leisure post.
 */
public class CommentModle extends BaseModle {

	private String id;
	private String avatar;
	private String name;
	private String uid;
	private String commentTime;
	private String content;
	/**
	 * Has a setter but no getter in this class.
	 */
	private String receiver;
	/**
	 * Stays 0 until set.
	 */
	private int level;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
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

	public String getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
