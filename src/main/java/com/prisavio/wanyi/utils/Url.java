/*
 * Holds the absolute addresses of the backend's HTTP endpoints as string constants. The base
 * address is read once from the system property "wanyi.host", or falls back to the built-in
 * default, and each endpoint address appends its own path to it. Callers use these constants
 * directly, so every request built from them goes to the same host. The help and about addresses
 * are fixed and ignore the property.
 */
package com.prisavio.wanyi.utils;

public class Url {
	// 域名
	public final static String HOST_STRING = System.getProperty("wanyi.host",
			"https://app.backend.example");
	// 版本号
	public final static String VAR = "1";
	// 检测是否登录
	public final static String ISLOGIN_STRING = HOST_STRING + "/isLogin";
	// 外部登录
	public final static String USERFOREIGNLOGIN_STRING = HOST_STRING
			+ "/userForeignLogin";
	// 注册
	public final static String USERREGISTER_STRING = HOST_STRING
			+ "/userRegister";
	// 本地登录
	public final static String USERLOCALLOGIN_STRING = HOST_STRING
			+ "/userLocalLogin";
	// 检验手机号
	public final static String CHECKPHONE_STRING = HOST_STRING
			+ "/checkPhone";
	// 用户修改手机号
	public final static String MODIFYPHONE_STRING = HOST_STRING
			+ "/modifyUserPhone";
	// 用户修改密码
	public final static String MODIFYPWD_STRING = HOST_STRING
			+ "/modifyUserPassword";
	// 用户重置密码
	public final static String RESETPWD_STRING = HOST_STRING
			+ "/resetUserPassword";
	// 获取验证码信息
	public final static String GETRANDOMTICKET_STRING = HOST_STRING
			+ "/getRandomTicket";
	// 获取话题列表
	public final static String GETTOPICLIST_STRING = HOST_STRING
			+ "/getTopicList";
	// 获取Banner
	public final static String GETBANNER_STRING = HOST_STRING
			+ "/getBanner";
	// 修改用户头像
	public final static String UPLOADUSERAVATAR_STRING = HOST_STRING
			+ "/uploadUserAvatar";
	// 修改用户信息
	public final static String MODIFYUSERINFO_STRING = HOST_STRING
			+ "/modifyUserInfo";
	// 获取消息盒子
	public final static String GETMESSAGE_STRING = HOST_STRING
			+ "/getMessageBox";
	// 确认消息盒子
	public final static String CONFIRMMENSSAGEBOX_STRING = HOST_STRING
			+ "/confirmMessageBox";
	// 用户添加物品
	public final static String ADDGOODS_STRING = HOST_STRING + "/addGoods";
	// 用户上传物品图片
	public final static String ADDGOODIMG_STRING = HOST_STRING
			+ "/uploadGoodsPicture";
	// 评论物品
	public final static String ADDGOODSCOMMENT_STRING = HOST_STRING
			+ "/addGoodsComment";
	// 获取物品的评论
	public final static String GETGOODSCOMMENT_STRING = HOST_STRING
			+ "/getGoodsComments";
	// 删除评论
	public final static String DELETEGOODSCOMMENT_STRING = HOST_STRING
			+ "/deleteGoodsComment";
	// 获取物品列表
	public final static String GETMYGOODS_STRING = HOST_STRING
			+ "/getGoodsList";
	// 获取指定用户的物品列表
	public final static String GETOTHERGOODS_STRING = HOST_STRING
			+ "/getOtherGoodsList";
	// 删除物品
	public final static String DELETEGOOD_STRING = HOST_STRING
			+ "/deleteGoods";
	// 查找附近得物品
	public final static String GETNEARBYGOODS_STRING = HOST_STRING
			+ "/getNearbyGoods";
	// 获取指定GID的详情
	public final static String GETGOODSBYGID_STRING = HOST_STRING
			+ "/getGoodsByGid";

	// 喜欢物品
	public final static String LOVEGOODS_STRING = HOST_STRING
			+ "/loveGoods";
	// 取消喜欢
	public final static String CANCELLOVEGOODS_STRING = HOST_STRING
			+ "/cancelLoveGoods";
	// 交换物品
	public final static String SENDITEM_STRING = HOST_STRING + "/sendItem";
	// 获取指定用户的信息
	public final static String GETOTHERUSERINFO_STRING = HOST_STRING
			+ "/getOtherUserInfo";
	// 获取指定用户的条目列表
	public final static String GETUSERITEMLIST_STRING = HOST_STRING
			+ "/getUserItemList";
	// 获取用户列表
	public final static String GETUSERLIST_STRING = HOST_STRING
			+ "/getUserList";
	// 获取用户的基本信息

	public final static String GETUSERINFO_STRING = HOST_STRING
			+ "/getUserInfo";
	// 根据类别获取闲情列表
	public final static String GETLEISUREBYTOPIC_STRING = HOST_STRING
			+ "/getLeisureByTopic";
	// 获取闲情指定的闲情详情
	public final static String GETLEISUREBULID_STRING = HOST_STRING
			+ "/getLeisureByLid";
	// 获取指定用户的发布闲情列表
	public final static String GETOTHERLEISURE_STRING = HOST_STRING
			+ "/getOtherLeisureList";
	// 用户发布闲情
	public final static String ADDLEI_STRING = HOST_STRING
			+ "/addLeisure";
	// 删除闲情
	public final static String DELETELEI_STRING = HOST_STRING
			+ "/deleteLeisure";
	// 获取闲情列表
	public final static String GETMYLEISURE_STRING = HOST_STRING
			+ "/getLeisureList";
	// 获取附近的闲情
	public final static String GETLEISURELIST_STRING = HOST_STRING
			+ "/getNearbyLeisure";
	// 获取指定Leisure下的Comment信息
	public final static String GETLEISURECOMMENT_STRING = HOST_STRING
			+ "/getLeisureComments";
	// 上传Leisure图片
	public final static String ADDLEIIMAGE_STRING = HOST_STRING
			+ "/uploadLeisurePicture";
	// 删除评论
	public final static String DELETELEISURECOMMENT_STRING = HOST_STRING
			+ "/deleteLeisureComment";
	// 发出评论
	public final static String ADDLEISURECOMMENT_STRING = HOST_STRING
			+ "/addLeisureComment";
	// 用户喜欢闲情
	public final static String LOVELEISURE_STRING = HOST_STRING
			+ "/loveLeisure";

	// 取消喜欢闲情
	public final static String CANCELLOVELEISURE_STRING = HOST_STRING
			+ "/cancelLoveLeisure";
	// 获取相册
	public final static String GETALBUM_STRING = HOST_STRING + "/getAlbum";
	// 删除相册
	public final static String DELETE_STRING = HOST_STRING + "/deleteAlbum";
	// 添加相册
	public final static String ADDALBUM_STRING = HOST_STRING + "/addAlbum";
	// 上传相册照片
	public final static String UPLOADALBUM_STRING = HOST_STRING
			+ "/uploadAlbum";
	// 举报
	public final static String ADDREPORT_STRING = HOST_STRING
			+ "/addReport";
	// 添加常用联系人
	public final static String ADDCONTACTS_STRING = HOST_STRING
			+ "/addContacts";
	// 删除常用联系人
	public final static String DELETECONTACTS_STRING = HOST_STRING
			+ "/deleteContacts";
	// 获取常用联系人
	public final static String GETCONTACTS_STRING = HOST_STRING
			+ "/getContacts";
	// 使用帮助地址
	public final static String HELP_STRING = "http://help.support.example/?uid=";
	// 关于我们
	public final static String ABOUT_STRING = "http://www.backend.example/agreement/";
}
