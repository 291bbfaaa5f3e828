/*
 * Builds and checks the fixed 16-byte command frames exchanged with a lock, plus a text envelope
 * for key instructions. Most builders fill a 14-byte body: byte 0 is fixed, byte 1 selects the
 * command, and hex arguments are turned into bytes by getByteArray. The body then goes to
 * checkCode for two check bytes, and both are copied into a 16-byte frame. encryption and
 * getInstructWithString form a round trip: hex data is XORed with a random key by decode, joined
 * with its check code and key, Base64-encoded and run through the encoder field, and the reverse
 * path undoes each step and rejects data whose check code no longer matches. The remaining helpers
 * convert hex strings, timestamps and voltage readings.
 */
package com.garveza.utils;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps no state besides the encoder field; each method works only on its arguments, though decode
 * writes its result into the array it is given.
 */
public class Decode {

	/**
	 * Shared by encryption and getInstructWithString; the round trip works only if its decoding
	 * undoes its coding.
	 */
	private Encoder encoder = new Encoder();

	/**
	 * 加密过程 传入 附带星号分隔的指令 输出完整加密指令
	 */
	public String encryption(String datasString) {
		String s;
		// Errors are returned as fixed message strings rather than thrown: null gives one message
		// and any length other than 72 hex characters gives another.
		if (datasString == null) {
			s = "指令不能为空";
		} else if (datasString.length() == 72) {

			// 转成字节数组
			byte data[] = getByteArray(datasString);

			// 获取校验字节零 和 校验字节二
			byte[] verifyByte = checkCode(data);
			// 转化成字符串
			String verifyString = getStringWithByte(verifyByte);
			// 获得4个随机密码
			String secretKeyString = getSecretKey();
			// 拆分密钥字节
			byte[] secterKeyByte = getByteArray(secretKeyString);
			// 数据加密秘钥
			byte[] dateByte2 = decode(data, secterKeyByte);
			// 转成字符串，拼接为 数据 + 校验码 + 密钥
			String date = getStringWithByte(dateByte2);
			// The check code is taken before decode runs, because decode XORs data in place and
			// afterwards data holds ciphertext. The total is 72 data + 4 check + 4 key = 80 ASCII
			// characters, which Base64 turns into 108 characters plus the line breaks that
			// Base64.DEFAULT inserts.
			String dateString = date + verifyString + secretKeyString ;
			// base64编码
			String baseString = BASE64Coding(dateString);
			// 去除空格
			String baseString2 = getStringWithoutSpaces(baseString);
			// Whitespace was stripped, so exactly 108 characters reach the encoder;
			// getInstructWithString accepts 108 to 112 after undoing this step.
			s = encoder.coding(baseString2);
		} else {
			s = "指令不符";
		}
		return s;
	}

	/**
	 * 解密过程，返回一个数组，数组各个元素已解密 注意数据返回的正确性
	 */
	public String getInstructWithString(String data){
		String dataString1Z;
		if (data == null) {
			dataString1Z = "不能为空";
		} else {
			// 解码拿到 实际数据
			String  decoding2 = encoder.decoding(data);
			// 允许的长度范围 108--112
			if (decoding2.length() >= 108 && decoding2.length() <= 112){
				// base64解码 解码 返回的是一个字符串A
				String daataBaseString = BASE64Decoding(decoding2);
				// 校验长度与数据格式
				if (  daataBaseString.length() != 80 ) {
					// An 80-character payload is what encryption produces: 72 data, 4 check and 4
					// key characters.
					dataString1Z = "钥匙指令位数不正确";
				} else if (  !zhengZe(daataBaseString,0)  ){
					// Pattern 0 requires exactly 80 uppercase hex characters, so getByteArray
					// below sees only valid digits.
					dataString1Z = "数据格式不正确";
				} else {
					// 截取数据、校验码以及密钥
					String string1 = daataBaseString.substring(0, daataBaseString.length()-8 );
					Log.d("asd", string1);
					// Characters 72-75 hold the check code and 76-79 the 2-byte key, leaving
					// string1 as the 72-character ciphertext.
					String string2 = daataBaseString.substring( daataBaseString.length()-8 , daataBaseString.length()-4 );
					String string3 = daataBaseString.substring( daataBaseString.length()-4 , daataBaseString.length() );
								
					// 转换为字节数组
					byte[] dataByte1 = getByteArray(string1);
					byte[] dataByte2 = getByteArray(string2);
					byte[] dataByte3 = getByteArray(string3);
					// 用密钥解密数据
					byte[] dataByte1S = decode(dataByte1, dataByte3);
					// 得到真实校验码  并判定与接收字节是否符合
					byte[] dataByte2s = checkCode(dataByte1S);
					// The check code is recomputed on the decrypted bytes and must equal both
					// bytes that were sent; otherwise the data is reported as altered.
					if (dataByte2s[0] == dataByte2[0] && dataByte2s[1] == dataByte2[1]  ) {
						// On success the result is the 72-character uppercase hex plaintext, the
						// same form encryption accepted.
						dataString1Z = getStringWithByte(dataByte1S);
						Log.d("asd", "====>"+dataString1Z.length());
					} else {
						dataString1Z = "数据传输错误或被修改";
					}
				}
			} else {
				dataString1Z = "位数有错";
			}
		}
		return dataString1Z;
	}

	/**
	 * BASE64加密字符串 （字符串 转 字符串）
	 */
	public String BASE64Coding(String string) {
		String bString;
		if (string != null) {
			// Encodes the default-charset bytes; Base64.DEFAULT wraps lines and ends with a
			// newline, which encryption strips afterwards.
			bString = Base64.encodeToString(string.getBytes(), Base64.DEFAULT);
		} else {
			bString = null;
		}
		return bString;
	}

	/**
	 * BASE64解密字符串 （字符串 转 字符串）
	 */
	public String BASE64Decoding(String string) {
		byte[] buffer = Base64.decode(string, Base64.DEFAULT);
		// Bytes are read back with the default charset; encryption's payload is ASCII hex, so it
		// survives unchanged.
		String decodString = new String(buffer);
		return decodString;
	}

	/**
	 * 每四个字符分割字符串
	 */
	public ArrayList<String> getSplitArrayList(String string) {
		// Characters past the last full group of 4 are dropped: 'ABCDEFGHIJ' gives [ABCD, EFGH].
		int count = string.length() / 4;
		ArrayList<String> arrayList = new ArrayList<String>();

		for (int i = 0; i < count; i++) {
			arrayList.add(string.substring(i * 4, i * 4 + 4));
		}

		return arrayList;
	}

	/**
	 * 字符串转成byte数组
	 */
	public byte[] getByteArray(String string) {
		if (string != null) {
			// Spaces are removed and letters uppercased, so 'a1 0f' reads as A10F and yields
			// {0xA1, 0x0F}; a trailing odd character is ignored because length rounds down.
			String s = string.replace(" ", "").toUpperCase();
			int length = s.length() / 2;
			char[] hexChars = s.toCharArray();
			byte[] bs = new byte[length];

			for (int i = 0; i < length; i++) {
				// The even-position character supplies the high nibble and the next one the low
				// nibble.
				bs[i] = (byte) (charToByte(hexChars[i * 2]) << 4 | charToByte(hexChars[i * 2 + 1]));
			}
			return bs;
		} else {
			// Null in gives null out.
			return null;
		}
	}

	private byte charToByte(char c) {
		// The character's position in the digit table is its nibble value; getByteArray has
		// already uppercased the input.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * byte数组转16进制字符串
	 */
	public String getStringWithByte(byte[] bytes) {
		String string = "";
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns a negative byte into 0..255, so 0xFF prints as FF; single
			// digits are zero-padded, e.g. {0x0A, 0xFF} gives 0AFF.
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() < 2) {
				hex = "0" + hex;
			}
			string += hex.toUpperCase();
		}
		return string;
	}

	/**
	 * 加密
	 * 
	 * @param order
	 *            源数据
	 * @param miyao
	 *            秘钥
	 */
	public byte[] decode(byte[] order, byte[] miyao) {
		byte[] dst = {};
		// A zero-length key throws ArithmeticException at the modulo below.
		int lenthMiyao = miyao.length;
		int lenthOrde = order.length;
		// XOR is its own inverse, so the same call encrypts and decrypts; the key repeats across
		// the data: {0x12,0x34,0x56,0x78} with key {0xFF,0x00} becomes {0xED,0x34,0xA9,0x78}.
		if (lenthOrde % lenthMiyao == 0) {
			// dst is the caller's array, not a copy, so order is modified in place and then
			// returned.
			dst = order;
			for (int i = 0; i < lenthOrde/ lenthMiyao; i++) {
				for (int j = 0; j < lenthMiyao; j++) {
					dst[i * lenthMiyao + j] ^= miyao[j];
				}
			}
		} else {
			// When the length is not a multiple of the key length, order comes back untouched.
			dst = order;
		}
		return dst;
	}

	/**
	 * 校验码
	 */
	public byte[] checkCode(byte[] order) {
		byte[] odd_even = new byte[2];
		int length = order.length;

		// Starts from the last two bytes and XORs in every earlier even and odd byte, so for an
		// even length the result is the inverted XOR of all even-index and of all odd-index bytes;
		// fewer than 2 bytes throws ArrayIndexOutOfBoundsException.
		odd_even[0] = order[length - 2];
		odd_even[1] = order[length - 1];

		// Example {0x01,0x02,0x03,0x04}: start {0x03,0x04}, one pass XORs {0x01,0x02} giving
		// {0x02,0x06}, and the inversion below gives {0xFD,0xF9}.
		for (int i = 0; i < length / 2 - 1; i++) {
			odd_even[0] ^= order[i * 2];
			odd_even[1] ^= order[i * 2 + 1];
		}
		// XOR with 0xff flips every bit, so an all-zero input yields {0xFF,0xFF} rather than
		// zeros.
		odd_even[0] ^= 0xff;
		odd_even[1] ^= 0xff;

		return odd_even;
	}

	/**
	 * 获得4位大写字母或数字随机组成的秘钥
	 */
	private String getSecretKey() {

		// Four hex digits become a 2-byte XOR key; the 36 data bytes in encryption divide evenly
		// by 2, so decode always applies it there.
		Random random = new SecureRandom();
		String string = "0123456789ABCDEF";
		String nString = "";
		for (int i = 0; i < 4; i++) {
			int q = random.nextInt(16);
			String m = string.substring(q, q + 1);
			nString = nString + m;
		}

		return nString;
	}

	/**
	 * 传入字符串 ID 与 秘钥， 返回开锁完整的指令
	 */
	public byte[] getUnlockingWithIDAndOrder(String lockID, byte[] order) {

		// Header and the constant in bytes 10-13 are set here; bytes 4 and 6-9 start as zero.
		byte[] b = new byte[16];
		b[0] = -128;
		b[1] = 16;
		b[2] = 36;
		b[3] = 36;
		b[5] = 8;
		b[10] = 79;
		b[11] = 80;
		b[12] = 69;
		b[13] = 78;

		byte[] checkCode1 = new byte[14];

		byte[] lockIDByte = getByteArray(lockID);

		// Runs once per order byte, so order may hold at most 4 bytes and lockID must supply at
		// least as many; bytes 6-9 get lockID XOR order and bytes 10-13 the constant XOR order.
		for (int i = 0; i < order.length; i++) {

			// 对前四位解密
			lockIDByte[i] ^= order[i];
			b[i + 6] = lockIDByte[i];

			// 对后四位解密
			b[i + 10] ^= order[i];
		}

		// 生成校验码
		for (int i = 0; i < b.length - 2; i++) {
			// Only the first 14 bytes feed checkCode, whose two bytes then fill indices 14 and 15.
			checkCode1[i] = b[i];
		}
		byte[] checkCode2 = checkCode(checkCode1);
		for (int i = 0; i < checkCode2.length; i++) {
			b[i + 14] = checkCode2[i];
		}

		return b;

	}

	/**
	 * 传入指定格式字符串，YYYYMMDDhhmmss 返回对应的时间long
	 * 
	 * @param timeString
	 */
	public long getTimeWithString(String timeString) {
		String time10 = timeString;
		long l;
		// Anything other than exactly 14 digits returns 0.
		if (!zhengZe(time10, 1)) {
			l = 0;
		} else {
			// Calendar starts at the current time, so if parse throws, the current time is what
			// gets returned.
			Calendar c = Calendar.getInstance();
			try {
				// Parsed in the device's default time zone, so one string maps to different millis
				// in different zones.
				c.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(time10));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			l = c.getTimeInMillis();
		}
		return l;
	}


	/**
	 * 传入时间戳，得到对应的字符串
	 * 
	 * @param time
	 */
	public String getTimeStringWithTime(long time) {
		long starTime = time;
		Log.d("asd", "" + starTime);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// DateFormat.format accepts a Number as epoch millis, so the boxed long is formatted in
		// the default zone, the inverse of getTimeWithString for whole seconds.
		String timeString = dateFormat.format(starTime);
		return timeString;
	}

	/**
	 * 传入一个字符串，并且赋予正则的数组编号，返回是否符合这个正则
	 */
	public boolean zhengZe(String string, int n) {
		ArrayList<String> zhengZeArrayList = new ArrayList<String>();
		// Index 0 means exactly 80 uppercase hex characters and index 1 exactly 14 digits;
		// matches() needs the whole string to fit, and any other n throws
		// IndexOutOfBoundsException.
		zhengZeArrayList.add("[A-F0-9]{80}");
		zhengZeArrayList.add("[0-9]{14}");
		Pattern pattern = Pattern.compile(zhengZeArrayList.get(n));
		Matcher macher = pattern.matcher(string);
		return macher.matches();
	}

	/**
	 * 移除空格
	 */
	public String getStringWithoutSpaces(String string) {
		String s;
		if (string == null) {
			s = null;
		} else {
			// \s* matches any whitespace run, including the newlines Base64.DEFAULT inserts, so
			// all whitespace is removed.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			s = p.matcher(string).replaceAll("");
		}
		return s;

	}

	/**
	 * 去除所有非数字字符
	 */
	public String getTimeString(String key) {
		String s;
		if (key == null) {
			s = null;
		} else {
			Pattern p = Pattern.compile("[^0-9]*");
			// Every non-digit is removed: '12:34:56' becomes '123456'.
			s = p.matcher(key).replaceAll("");
		}
		return s;
	}

	/**
	 * 
	 * 获取系统时间
	 */
	public long getData() {
		long ld = 0;
		String uRLString = "http://baidu.com";
		try {
			URL url = new URL(uRLString);// 取得资源对象
			URLConnection uc = url.openConnection();// 生成连接对象
			// connect blocks on the network, so this must not run on Android's main thread, where
			// the platform throws NetworkOnMainThreadException, which is not caught here.
			uc.connect(); // 发出连接
			// getDate reads the HTTP Date header and gives 0 when it is absent; caught failures
			// also leave 0, so callers must treat 0 as no time.
			ld = uc.getDate(); // 读取网站日期时间
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ld;
	}

	/**
	 * 钥匙连接指令 传入手机号，关签名，返回对应指令
	 * 
	 * @param cellphonenumber
	 *            手机号码 8 位字符串
	 * @param coding
	 *            关约签名 8位字符串
	 */
	public byte[] getConnectLockInstructions(String cellphonenumber, String coding) {
		// Builders below share this layout: byte 0 fixed, byte 1 naming the command, arguments as
		// hex bytes from index 6, then checkCode's two bytes appended to make 16.
		byte[] connect = new byte[14];
		byte[] connect2 = new byte[16];
		connect[0] = -0x80;
		connect[1] = 0x12;
		connect[2] = 0x04;
		connect[3] = 0x04;
		connect[4] = 0x00;
		// 0x09 - 1 is simply 8.
		connect[5] = 0x09 - 1;

		// 字符 YD
		connect[6] = 89;
		connect[7] = 68;
		// An 8-character hex phone string gives 4 bytes for indices 8-11.
		byte[] cellphoneByte = getByteArray(cellphonenumber);
		byte[] codingByte = getByteArray(coding);
		for (int i = 0; i < cellphoneByte.length; i++) {
			connect[i + 8] = cellphoneByte[i];
		}
		// coding lands at 12-13, so it must give at most 2 bytes (4 hex characters); more runs
		// past the 14-byte array.
		for (int j = 0; j < codingByte.length; j++) {
			connect[j + 12] = codingByte[j];
		}
		byte[] checkByte = checkCode(connect);
		for (int i = 0; i < connect2.length; i++) {
			// Bytes 0-13 are copied and indices 14 and 15 take the check code.
			if (i <= 13) {
				connect2[i] = connect[i];
			} else {
				connect2[i] = checkByte[i - 14];
			}
		}

		return connect2;

	}

	/**
	 * 变更管理员 传入建立者 号码， 与签名，得到完整指令
	 * 
	 * @param cellphonenumber
	 *            手机号码 8 位字符串
	 * @param coding
	 *            关约签名 字符串8位
	 */
	public byte[] getChangeManagerinstructions(String cellphonenumber, String coding) {
		byte[] change = new byte[14];
		byte[] change2 = new byte[16];
		change[0] = -0x80;
		change[1] = 0x20;
		change[2] = 0x04;
		change[3] = 0x04;
		change[4] = 0x00;
		change[5] = 0x09 - 1;
		change[12] = 0x61;
		change[13] = 0x6C;
		byte[] cellphoneByte = getByteArray(cellphonenumber);
		byte[] codingByte = getByteArray(coding);
		for (int i = 0; i < cellphoneByte.length; i++) {
			// Phone fills 6-9 and coding 10-11; a coding longer than 2 bytes overwrites the fixed
			// bytes 12 and 13, since it is written after them.
			change[i + 6] = cellphoneByte[i];
		}
		for (int j = 0; j < codingByte.length; j++) {
			change[j + 10] = codingByte[j];
		}
		byte[] checkByte = checkCode(change);
		for (int i = 0; i < change2.length; i++) {
			if (i <= 13) {
				change2[i] = change[i];
			} else {
				change2[i] = checkByte[i - 14];
			}
		}

		return change2;

	}

	/**
	 * 第一次设置密码 未用的位置以 0xFF 填充
	 * 
	 * @param length
	 *            原先密码的长度
	 * @param password
	 *            原先的密码
	 */
	public byte[] getOldMima(int length, String password) {
		byte[] change = new byte[14];
		byte[] change2 = new byte[16];
		change[0] = -0x80;
		change[1] = 0x19;
		change[2] = 0x04;
		change[3] = 0x04;
		// Byte 4 carries the digit count; bytes 5-13 start as 0xFF so positions not reached by the
		// digits stay filled.
		change[4] = (byte) length;
		change[5] = -1;
		change[6] = -1;
		change[7] = -1;
		change[8] = -1;
		change[9] = -1;
		change[10] = -1;
		change[11] = -1;
		change[12] = -1;
		change[13] = -1;

		// 截取字符串添加到数组内
		for (int i = 0; i < length; i++) {
			// Each decimal digit becomes a byte value 0-9 from index 5: length 4 with '1234' gives
			// bytes 5-8 = 1,2,3,4 and 9-13 = 0xFF; length must be at most 9, and a non-digit
			// throws NumberFormatException.
			change[i + 5] = (byte) stringToInt(password.substring(i, i + 1));
		}
		// 生成校验码
		byte[] checkByte = checkCode(change);
		for (int i = 0; i < change2.length; i++) {
			if (i <= 13) {
				change2[i] = change[i];
			} else {
				change2[i] = checkByte[i - 14];
			}
		}

		return change2;

	}

	/**
	 * 第二次修改密码
	 * 
	 * @param phoneNumber
	 */
	public byte[] xiugaiPassword1(String phoneNumber) {

		// phoneNumber must give at least 4 bytes (8 hex characters); only the first 4 are used.
		byte[] bytePhoneNumber = getByteArray(phoneNumber);
		byte[] change = new byte[14];
		byte[] change2 = new byte[16];
		change[0] = -0x80;
		change[1] = 0x27;
		change[2] = 0x04;
		change[3] = 0x04;
		change[4] = 0x00;
		change[5] = 0x09 - 1;
		change[6] = bytePhoneNumber[0];
		change[7] = bytePhoneNumber[1];
		change[8] = bytePhoneNumber[2];
		change[9] = bytePhoneNumber[3];
		change[10] = -1;
		change[11] = -1;
		change[12] = -1;
		change[13] = -1;
		byte[] checkByte = checkCode(change);
		for (int i = 0; i < change2.length; i++) {
			if (i <= 13) {
				change2[i] = change[i];
			} else {
				change2[i] = checkByte[i - 14];
			}
		}

		return change2;
	}

	/**
	 * 第三次修该密码
	 * 
	 * @param length
	 * @param password
	 */
	public byte[] xiugaiPassword2(int length, String password) {
		byte[] change = new byte[14];
		byte[] change2 = new byte[16];
		change[0] = -0x80;
		// Same layout as getOldMima; only byte 1 differs.
		change[1] = 0x28;
		change[2] = 0x04;
		change[3] = 0x04;
		change[4] = (byte) length;
		change[5] = -1;
		change[6] = -1;
		change[7] = -1;
		change[8] = -1;
		change[9] = -1;
		change[10] = -1;
		change[11] = -1;
		change[12] = -1;
		change[13] = -1;

		// 截取字符串添加到数组内
		for (int i = 0; i < length; i++) {
			change[i + 5] = (byte) stringToInt(password.substring(i, i + 1));
		}
		// 生成校验码
		byte[] checkByte = checkCode(change);
		for (int i = 0; i < change2.length; i++) {
			if (i <= 13) {
				change2[i] = change[i];
			} else {
				change2[i] = checkByte[i - 14];
			}
		}

		return change2;
	}

	/**
	 * 删除 单个用户
	 * 
	 * @param cellphonenumber
	 *            手机号码
	 * @param coding
	 *            关约签名
	 * @param deleteCoding
	 *            删除签名
	 */
	public byte[] deleteSingle(String cellphonenumber, String coding, String deleteCoding) {
		// A leading 0 lets an odd-length code parse: '123' becomes '0123', then {0x01, 0x23} at
		// bytes 12-13; a 4-character code becomes 5 characters and its last digit is ignored.
		String deleteCodingString = "0" + deleteCoding;
		byte[] command1 = new byte[14];
		byte[] command2 = new byte[16];
		command1[0] = -0x80;
		command1[1] = 0x16;
		command1[2] = 0x04;
		command1[3] = 0x04;
		command1[4] = 0x00;
		command1[5] = 0x09 - 1;
		byte[] cellphoneByte = getByteArray(cellphonenumber);
		for (int i = 0; i < cellphoneByte.length; i++) {
			command1[i + 6] = cellphoneByte[i];
		}
		byte[] codingByte = getByteArray(coding);
		for (int i = 0; i < codingByte.length; i++) {
			command1[i + 10] = codingByte[i];
		}
		byte[] deleteCodingByte = getByteArray(deleteCodingString);

		for (int i = 0; i < deleteCodingByte.length; i++) {
			// Written after coding, so it replaces whatever a coding longer than 2 bytes put in
			// 12-13.
			command1[i + 12] = deleteCodingByte[i];
		}

		byte[] checkByte = checkCode(command1);
		for (int i = 0; i < command2.length; i++) {
			if (i <= 13) {
				command2[i] = command1[i];
			} else {
				command2[i] = checkByte[i - 14];
			}
		}

		return command2;
	}

	/**
	 * 删除所有用户
	 * 
	 * @param cellphonenumber
	 * @param coding
	 */
	public byte[] deleteAll(String cellphonenumber, String coding) {
		byte[] command1 = new byte[14];
		byte[] command2 = new byte[16];
		command1[0] = -0x80;
		command1[1] = 0x18;
		command1[2] = 0x04;
		command1[3] = 0x04;
		command1[4] = 0x00;
		command1[5] = 0x09 - 1;
		// 0xFF - 0x100 is -1, the byte 0xFF written as an int constant that fits a byte.
		command1[12] = 0xFF - 0x100;
		command1[13] = 0xFF - 0x100;

		byte[] cellphoneByte = getByteArray(cellphonenumber);
		for (int i = 0; i < cellphoneByte.length; i++) {
			command1[i + 6] = cellphoneByte[i];
		}
		byte[] codingByte = getByteArray(coding);
		for (int i = 0; i < codingByte.length; i++) {
			command1[i + 10] = codingByte[i];
		}

		byte[] checkByte = checkCode(command1);
		for (int i = 0; i < command2.length; i++) {
			if (i <= 13) {
				command2[i] = command1[i];
			} else {
				command2[i] = checkByte[i - 14];
			}
			// Each frame byte is logged as a signed decimal.
			Log.d("asd", "连接指令：" + command2[i]);
		}
		return command2;
	}

	/**
	 * 新建者 蓝牙卡授权指令
	 * 
	 * @param MSISDN8Bit
	 *            : MSISDN的低8Byte
	 * @param ID
	 *            : 锁的ID码
	 */
	public byte[] getClipOrderWithString_Click(String MSISDN8Bit,
			String ID) {
		byte[] command1 = new byte[14];
		byte[] command2 = new byte[16];
		command1[0] = -0x80;
		command1[1] = 0x21;
		command1[2] = 0x04;
		command1[3] = 0x04;
		command1[4] = 0x00;
		// Byte 5 is 0 here, unlike the 8 used by several other builders.
		command1[5] = 0x00;

		byte[] MSISDN8BitByte = getByteArray(MSISDN8Bit);
		for (int i = 0; i < MSISDN8BitByte.length; i++) {
			command1[i + 6] = MSISDN8BitByte[i];
		}

		byte[] IDByte = getByteArray(ID);
		for (int i = 0; i < IDByte.length; i++) {
			// ID fills indices 10-13, so it may give at most 4 bytes.
			command1[i + 10] = IDByte[i];
		}
		byte[] checkByte = checkCode(command1);
		for (int i = 0; i < command2.length; i++) {
			if (i <= 13) {
				command2[i] = command1[i];
			} else {
				command2[i] = checkByte[i - 14];
			}
		}

		return command2;
	}

	/**
	 * 管理者 蓝牙卡授权指令
	 * 
	 * @param MAC
	 *            : 去除非16进制字符后转为字节
	 * @param userNumber
	 *            : 用户编号
	 */
	public byte[] getClipOrderWithString2_Click(String MAC,
			String userNumber) {
		// Separators are stripped first, so '01:23:45:67:89:AB' becomes 12 hex digits and 6 bytes
		// at indices 6-11; userNumber then fills 12-13.
		String MACString = clearString16_Click(MAC);
		byte[] command1 = new byte[14];
		byte[] command2 = new byte[16];
		command1[0] = -0x80;
		command1[1] = 0x21;
		// Same command byte as getClipOrderWithString_Click; the two differ only in how bytes 6-13
		// are filled.
		command1[2] = 0x04;
		command1[3] = 0x04;
		command1[4] = 0x00;
		command1[5] = 0x00;
		byte[] MACByte = getByteArray(MACString);
		for (int i = 0; i < MACByte.length; i++) {
			command1[i + 6] = MACByte[i];
		}

		byte[] userNumberByte = getByteArray(userNumber);
		for (int i = 0; i < userNumberByte.length; i++) {
			command1[i + 12] = userNumberByte[i];
		}
		byte[] checkByte = checkCode(command1);
		for (int i = 0; i < command2.length; i++) {
			if (i <= 13) {
				command2[i] = command1[i];
			} else {
				command2[i] = checkByte[i - 14];
			}
		}

		return command2;
	}

	/**
	 * 请求清空 蓝牙卡指令
	 * 
	 */
	public byte[] getClipEmptyWithString_Click() {
		byte[] command1 = new byte[14];
		byte[] command2 = new byte[16];
		command1[0] = -0x80;
		command1[1] = 0x14;
		command1[2] = 0x04;
		command1[3] = 0x04;
		command1[4] = 0x00;
		command1[5] = 0x00;
		command1[6] = 0x00;
		command1[7] = 0x00;
		command1[8] = 0x00;
		command1[9] = 0x00;
		command1[10] = 0x00;
		command1[11] = 0x00;
		command1[12] = 0x00;
		command1[13] = 0x00;

		// With only bytes 0-3 non-zero the check code is fixed: even bytes XOR to 0x84 and odd
		// bytes to 0x10, inverted to 0x7B and 0xEF.
		byte[] checkByte = checkCode(command1);
		for (int i = 0; i < command2.length; i++) {
			if (i <= 13) {
				command2[i] = command1[i];
			} else {
				command2[i] = checkByte[i - 14];
			}
		}

		return command2;
	}

	/**
	 * 去除所有非16进制字符
	 */
	public String clearString16_Click(String key) {
		String s;
		if (key == null) {
			s = null;
		} else {
			// Keeps hex digits in either case; getByteArray uppercases them later.
			Pattern p = Pattern.compile("[^0-9A-Fa-f]*");
			s = p.matcher(key).replaceAll("");
		}
		return s;
	}

	/**
	 * 自动上锁指令
	 * 
	 * @param MSISDN8Bit
	 *            : MSISDN的低8Byte
	 */
	public byte[] getOrderAutomatic_Click(String MSISDN8Bit, String userNumber) {
		byte[] command1 = new byte[14];
		byte[] command2 = new byte[16];
		command1[0] = -0x80;
		command1[1] = 0x22;
		command1[2] = 0x04;
		command1[3] = 0x04;
		command1[4] = 0x00;
		command1[5] = 0x09 - 1;
		command1[12] = 0xFF - 0x100;
		command1[13] = 0xFF - 0x100;

		byte[] MSISDN8BitByte = getByteArray(MSISDN8Bit);
		for (int i = 0; i < MSISDN8BitByte.length; i++) {
			command1[i + 6] = MSISDN8BitByte[i];
		}

		byte[] userNumberByte = getByteArray(userNumber);

		for (int i = 0; i < userNumberByte.length; i++) {
			// userNumber starts at index 10, so more than 2 bytes overwrite the 0xFF bytes at
			// 12-13.
			command1[i + 10] = userNumberByte[i];
		}

		byte[] checkByte = checkCode(command1);
		for (int i = 0; i < command2.length; i++) {
			if (i <= 13) {
				command2[i] = command1[i];
			} else {
				command2[i] = checkByte[i - 14];
			}
		}

		return command2;
	}

	/**
	 * 自动开启指令
	 * 
	 * @param MSISDN8Bit
	 *            : MSISDN的低8Byte
	 */
	public byte[] getOrderManual_Click(String MSISDN8Bit, String userNumber) {
		byte[] command1 = new byte[14];
		byte[] command2 = new byte[16];
		command1[0] = -0x80;
		// Same layout as getOrderAutomatic_Click; only byte 1 differs.
		command1[1] = 0x23;
		command1[2] = 0x04;
		command1[3] = 0x04;
		command1[4] = 0x00;
		command1[5] = 0x09 - 1;
		command1[12] = 0xFF - 0x100;
		command1[13] = 0xFF - 0x100;

		byte[] MSISDN8BitByte = getByteArray(MSISDN8Bit);
		for (int i = 0; i < MSISDN8BitByte.length; i++) {
			command1[i + 6] = MSISDN8BitByte[i];
		}

		byte[] userNumberByte = getByteArray(userNumber);

		for (int i = 0; i < userNumberByte.length; i++) {
			command1[i + 10] = userNumberByte[i];
		}
		byte[] checkByte = checkCode(command1);
		for (int i = 0; i < command2.length; i++) {
			if (i <= 13) {
				command2[i] = command1[i];
			} else {
				command2[i] = checkByte[i - 14];
			}
		}

		return command2;
	}

	/**
	 * 按照yyyy年MM月dd日 HH:mm格式返回 传入的时间戳
	 */
	public String getCurrentTime(long time) {
		// Formats in the default locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		Date curDate = new Date(time);
		// 格式化时间
		String currentTime = formatter.format(curDate);

		return currentTime;
	}

	/**
	 * 生成2Byte 的验证码 与 原指令拼接
	 */
	public byte[] generateVerifyAndJoint(byte[] order) {
		int length = order.length;
		byte[] odd_even = new byte[2];
		byte[] odd_even2 = new byte[length+2];

		odd_even[0] = order[length - 2];
		odd_even[1] = order[length - 1];

		// Same arithmetic as checkCode, but the result goes into a new array of length+2 with the
		// input copied in front, leaving order unchanged.
		for (int i = 0; i < length / 2 - 1; i++) {
			odd_even[0] ^= order[i * 2];
			odd_even[1] ^= order[i * 2 + 1];
		}
		odd_even[0] ^= 0xff;
		odd_even[1] ^= 0xff;

		odd_even2[length] = odd_even[0];
		odd_even2[length+1] = odd_even[1];
		for (int i = 0 ; i < length; i ++) {
			odd_even2[i] = order[i];
		}
		
		return odd_even2;
	}

	/**
	 * 时间设置指令
	 * @param timeString
	 */
	public byte[] getTimeSetting_Click(String timeString) {
		byte[] command1 = new byte[14];
		byte[] command2 = new byte[16];
		command1[0] = -0x80;
		command1[1] = 0x24;
		command1[2] = 0x04;
		command1[3] = 0x04;
		command1[4] = 0x00;
		command1[5] = 0x09 - 1;
		command1[6] = 0xFF - 0x100;
		command1[7] = 0xFF - 0x100;

		// The time string is read as hex, so each pair of decimal digits becomes one byte that
		// looks the same: '123456' gives {0x12,0x34,0x56}; up to 12 characters fit at indices
		// 8-13.
		byte[] MSISDN8BitByte = getByteArray(timeString);
		for (int i = 0; i < MSISDN8BitByte.length; i++) {
			command1[i + 8] = MSISDN8BitByte[i];
		}

		byte[] checkByte = checkCode(command1);
		for (int i = 0; i < command2.length; i++) {
			if (i <= 13) {
				command2[i] = command1[i];
			} else {
				command2[i] = checkByte[i - 14];
			}
		}

		return command2;
	}

	public int stringToInt(String string) {
		// Throws NumberFormatException for anything not a plain integer; the password builders
		// pass it single characters.
		return Integer.parseInt(string);
	}
	
	/**
	 * byte 转作 int
	 */
	public int byteToInt(byte m)  {
		int n = 0;
		// Adding 256 maps -128..-1 to 128..255, the same as m & 0xFF; -1 becomes 255.
		if (m < 0) {
			 n = m + 256;
		} else {
			n = m;
		}
		return n;
	}
	
	/**
	 * 电压获取
	 */
	public float getDianYa (byte a ,byte b) {
		int positive = byteToInt(a);	//高位字节
		int negative = byteToInt(b);		//低位字节
		// a is the high byte and b the low: a=0x01, b=0x00 gives 256, /1024 = 0.25, times 3.3
		// times 2 = 1.65.
		float dianya = (float) ((positive*256 + negative)/1024.0 * 3.3 * 2);
				
		return dianya;
	}

	
	
	/**
	 * 升级校验码生成
	 * */
	public byte[] getUpdateCheck(byte[] data) {
		// Data shifts one place right, byte 0 becomes 0x80, and the last byte starts at 0 so the
		// loop XORs every earlier byte into it: {0x01,0x02} gives {0x80,0x01,0x02,0x83}.
		byte[] b = new byte[data.length + 2];
		for (int i = 0; i < data.length; i++) {
			b[i + 1] = data[i];
		}

		b[0] = (byte)0x80;
		for (int i = 0; i < b.length - 1; i++) {
			b[b.length - 1] ^= b[i];
		}
		return b;
	}


}
