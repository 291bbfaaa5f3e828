/*
 * Holds fixed byte patterns for device replies and two outgoing commands, plus shared UUIDs and
 * string keys. Each reply getter builds its array anew and returns Utils.bytesToString of it, so
 * received data must go through the same helper before it is compared. getHuoQuTime and getShengJi
 * instead return the raw array, ready to be written to the device. The UUIDs repeat
 * BleClientService's values, so both classes must change together.
 */
package com.garveza.utils;

import java.util.UUID;

public class BleResponse {
	
	/**
	 * Must match BleClientService.SERVICE_UUID and CHARACTERISTIC_UUID, or lookups made with one
	 * class's constants will fail against the other's.
	 */
	public static final UUID SERVICE_UUID = UUID
			.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_UUID = UUID
			.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
	public static final String SP_KEY = "data";
	public static final String NAME = "name";
	public static final String MAC = "mac";
	public static final String FIRST = "first";
	public static final String CISHU = "idMa";
	public static final String YAO = "yao";
	/**
	 * Same text as CHARACTERISTIC_UUID but held as a non-final String, so any code can reassign
	 * it.
	 */
	public static String UUID_CHAR6 = "0000ffb2-0000-1000-8000-00805f9b34fb";

	
	
	// 连接蓝牙成功
	public static String getConnBleSuccess() {
		// A local array is created on each call, so no caller can alter the pattern another caller
		// sees.
		byte[] ggg = { -112, 99, 111, 110, 110 };
		// The resulting text depends entirely on Utils.bytesToString, so a reply only matches if
		// the incoming bytes were converted by that same method.
		return Utils.bytesToString(ggg);
	};

	// 开锁成功
	public static String getOpenSuccess() {
		byte[] ggg = { -112, 111, 107, 4, -112 };
		return Utils.bytesToString(ggg);
	}

	// 电量
	public static String getdianliang() {
		byte[] ggg = { -112, 99, 108, 111, 119 };
		return Utils.bytesToString(ggg);
	}

	// Type错误
	public static String getXingHao() {
		byte[] ggg = { 116, 121, 112, 101, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 匹配错误
	public static String getPiPei() {
		byte[] ggg = { 111, 112, 101, 110, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 没电了
	public static String getMeiDian() {
		byte[] ggg = { 112, 119, 114, 108, 111, 119 };
		return Utils.bytesToString(ggg);
	}

	// 修改密码成功
	public static String getChangePasswordSuccess1() {
		// A separate pattern from getChangePasswordSuccess2 under the same comment, so checking
		// for this outcome means testing each one.
		byte[] ggg = { -112, 112, 104, 111, 110, 101, 111, 107 };
		return Utils.bytesToString(ggg);
	}

	// 修改密码失败
	public static String getChangePasswordFail1() {
		byte[] ggg = { 112, 104, 111, 110, 101, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 修改密码成功
	public static String getChangePasswordSuccess2() {
		// Second pattern for the outcome also covered by getChangePasswordSuccess1.
		byte[] ggg = { -112, 115, 101, 116, 80, 87, 111, 107 };
		return Utils.bytesToString(ggg);
	}

	// 修改密码失败
	public static String getChangePasswordFail2() {
		// Counterpart of getChangePasswordFail1; both patterns are distinct strings.
		byte[] ggg = { 115, 101, 116, 80, 87, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 修改用户成功
	public static String getChangeUserSuccess() {
		byte[] ggg = { -112, 97, 108, 116, 101, 114, 79, 107, 41, -13 };
		return Utils.bytesToString(ggg);
	}

	// 修改用户失败
	public static String getChangeUserFail() {
		byte[] ggg = { 112, 101, 114, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 更改用户密码成功
	public static String getChangeUserPasswordSuccess() {
		byte[] ggg = { -112, 112, 97, 115, 115, 119, 111, 114, 100, 111, 107 };
		return Utils.bytesToString(ggg);
	}

	// 更改用户密码失败
	public static String getChangeUserPasswordFail() {
		byte[] ggg = { 112, 97, 115, 115, 119, 111, 114, 100, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 删除用户成功
	public static String getDelUserSuccess() {
		byte[] ggg = { -112, 100, 101, 108, 79, 107, 69, -100 };
		return Utils.bytesToString(ggg);
	}

	// 删除用户失败
	public static String getDelUserFail() {
		byte[] ggg = { 100, 101, 108, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 删除所有用户成功
	public static String getDelUserAllSuccess() {
		byte[] ggg = { -112, 100, 101, 108, 65, 108, 108, 79, 107, 76, -44 };
		return Utils.bytesToString(ggg);
	}

	// 删除所有用户失败
	public static String getDelUserAllFail() {
		byte[] ggg = { 100, 101, 108, 65, 108, 108, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 授权蓝牙成功
	public static String getAccreditBleSuccess1() {
		// Differs from getAccreditBleSuccess2 only in its final byte, so an exact comparison tells
		// the two apart.
		byte[] ggg = { -112, 101, 109, 112, 79, 107, 49 };
		return Utils.bytesToString(ggg);
	}

	// 授权蓝牙成功
	public static String getAccreditBleSuccess2() {
		byte[] ggg = { -112, 101, 109, 112, 79, 107, 50 };
		return Utils.bytesToString(ggg);
	}

	// 授权蓝牙失败
	public static String getAccreditBleFail() {
		byte[] ggg = { 115, 101, 116, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 清空蓝牙成功
	public static String getCleanBleSuccess() {
		byte[] ggg = { -112, 99, 108, 114, 79, 107 };
		return Utils.bytesToString(ggg);
	}

	// 清空蓝牙失败
	public static String getCleanBleFail() {
		byte[] ggg = { 99, 108, 114, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 设置自动锁定成功
	public static String getZiDongSuccess() {
		byte[] ggg = { -112, 97, 117, 116, 108, 76, 111, 99, 107, 111, 107 };
		return Utils.bytesToString(ggg);
	}

	// 设置自动锁定失败
	public static String getZiDongFail() {
		byte[] ggg = { 97, 117, 116, 108, 76, 111, 99, 107, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 设置手动锁定成功
	public static String getShouDongSuccess() {
		byte[] ggg = { -112, 104, 97, 110, 100, 76, 111, 99, 107, 111, 107 };
		return Utils.bytesToString(ggg);
	}

	// 设置手动锁定失败
	public static String getShouDongFail() {
		byte[] ggg = { 104, 97, 110, 100, 76, 111, 99, 107, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 获取时间
	public static byte[] getHuoQuTime() {
		// Returned as raw bytes rather than a string, so it can be passed straight to a byte[]
		// write such as BleClientService.writeCharacterstic.
		byte[] ggg = { -128, 37, 4, 4, 0, 8, 103, 101, 116, 84, 105, 109, 101,
				115 };
		// Returns the freshly built array itself, so a caller that modifies it affects only its
		// own copy.
		return ggg;
	}

	// 获取时间失败
	public static String getHuoQuTimeFail() {
		byte[] ggg = { 103, 101, 116, 84, 105, 109, 101, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 校准时间成功
	public static String getJiaoZhunTimeSuccess() {
		byte[] ggg = { -112, 115, 101, 116, 84, 105, 109, 101, 79, 107 };
		return Utils.bytesToString(ggg);
	}

	// 校准时间失败
	public static String getJiaoZhunTimeFail() {
		byte[] ggg = { 115, 101, 116, 84, 105, 109, 101, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 升级
	public static byte[] getShengJi() {
		// Like getHuoQuTime, this is a 14-byte outgoing command returned unconverted for writing.
		byte[] ggg = { -128, 41, 4, 4, 0, 8, 117, 112, 100, 97, 116, 101, -1,
				-1 };
		return ggg;
	}

	// 升级第一条数据失败
	public static String getShengJiOneFail() {
		byte[] ggg = { 117, 112, 100, 97, 116, 101, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 开始升级
	public static String getShengJiStart() {
		// Unlike most reply getters, this pattern and the remaining update patterns are short and
		// share no common leading byte, so a prefix check alone cannot separate them from the
		// other replies.
		byte[] ggg = { 82, 101, 97, 100, 121 };
		return Utils.bytesToString(ggg);
	}

	// 第一条数据发送成功
	public static String getShengJiOneZhengQue() {
		byte[] ggg = { 119, 114, 105, 116, 101, 111, 107 };
		return Utils.bytesToString(ggg);
	}

	// 第一条数据发送失败
	public static String getShengJiOneCuoWu() {
		byte[] ggg = { 119, 114, 105, 116, 101, 69, 114, 114 };
		return Utils.bytesToString(ggg);
	}

	// 升级失败
	public static String getShengJiFail() {
		// The shortest update reply. Compare with equals rather than contains, because other reply
		// strings may include these same bytes.
		byte[] ggg = { 69, 114, 114, 111, 114 };
		return Utils.bytesToString(ggg);
	}

}
