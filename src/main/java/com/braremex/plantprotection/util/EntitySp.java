/*
 * Central string constants: the server URL prefixes used by the network classes, and the key names
 * for the "login" preferences. These key strings are the names written to storage, so changing one
 * makes entries saved under the old name unreachable.
 */
package com.braremex.plantprotection.util;

/**
 * 登录信息("login" SharedPreferences)的键名, 以及服务器地址
 */
public class EntitySp {
	/** 服务器地址: 本机的后台服务 */
	public static final String SERVER = "http://127.0.0.1:8089/plant/";
	/** 服务器文件的地址前缀 */
	public static final String IMAGEPATH = SERVER + "upload/";

	public static final String PHONE = "phone";
	public static final String PASSWORD = "password";
	public static final String LOGINNAME = "loginName";
	public static final String REMEMBER = "remember";
	public static final String USERID = "userId";
	public static final String LEVEL = "level";
	public static final String ISHIDDEN = "isHidden";
	public static final String FIRSTLOGIN = "firstLogin";
	public static final String NAME = "name";
	public static final String ISVIP = "isVip";
	public static final String DISCOUNTRATE = "discountRate";
	public static final String BALANCE = "balance";
	public static final String REALNAME = "realName";
	public static final String PHOTO = "photo";
	public static final String IDCARD = "idCard";
	public static final String NICKNAME = "nickName";
	public static final String DETAIL = "detail";
	public static final String PLANTSTYPE = "plantsType";
	public static final String PLANTSAREA = "plantsArea";
	public static final String INTEGRALMALL = "integralMall";
	public static final String INTEGRALBBS = "integralBBS";
	public static final String USERNAME = "username";
	public static final String PROVINCE = "province";
	public static final String COUNTRY = "country";
	public static final String CITY = "city";
	public static final String GENDER = "gender";
	public static final String UPDATETIME = "updateTime";
	public static final String LASTLOGINTIME = "lastLoginTime";
	public static final String LOCALIMG = "localImg";
	public static final String SITE = "site";
	public static final String POSITION = "position";
	/**
	 * VersionCheck writes this key as "V" plus the installed version name.
	 */
	public static final String VERSION = "version";
	public static final String USERMESSAGE = "userMessage";
	public static final String CONTENTMESSAGE = "contentMessage";
	public static final String PROTECTCONTENT = "protectContent";
	public static final String PROTECTAGE = "protectAge";
	public static final String PROTECTTYPE = "protectType";
	public static final String PROTECTTIME = "protectTime";
}
