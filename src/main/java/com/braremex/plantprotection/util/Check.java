/*
 * Validates user input; isPhone requires the whole string to match.
 */
package com.braremex.plantprotection.util;

/**
 * 输入检查
 */
public class Check {

	/** 大陆手机号: 11 位数字, 以 1 开头 */
	public static boolean isPhone(String phone) {
		return phone != null && phone.matches("1[0-9]{10}");
	}
}
