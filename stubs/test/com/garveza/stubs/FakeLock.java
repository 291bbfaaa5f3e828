/*
 * Stand-in for the Bluetooth door lock (a device, not rebuilt here): a plain lock that answers
 * the commands the app's Decode builds with the frames its BleResponse expects.
 */
package com.garveza.stubs;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FakeLock extends FakeBleDevice {

	/** Lock ID, 8 hex characters (characters 10 to 17 of a key code). */
	public final String id;
	/** Administrator password, digits. */
	public String password = "000000";
	/** The lock's clock, in milliseconds. */
	public long clock = System.currentTimeMillis();
	public float volts = 6.2f;
	/** Bolt state reported in the status frame (1: the bolt is thrown). */
	public int bolt = 1;
	public boolean lowBattery;
	public boolean autoLock;
	/** User numbers the administrator disabled. */
	public final Set<Integer> disabled = new HashSet<Integer>();
	/** Bytes of each upgrade packet received since "Ready", less its 0x80 head and check byte. */
	public final List<Integer> upgradePackets = new ArrayList<Integer>();

	private byte[] serial = new byte[4];
	private boolean upgrading;

	/** name: 10 hex characters, the first 10 of a key code. */
	public FakeLock(String name, String id, String address) {
		super(name, address);
		this.id = id;
	}

	@Override
	protected byte[] greeting() {
		if (lowBattery) {
			return ok("clow");
		}
		int raw = Math.round(volts / 6.6f * 1024);
		return new byte[] { (byte) 0x90, 0, 0, 0, 0, (byte) bolt, 0, (byte) (raw >> 8), (byte) raw };
	}

	@Override
	protected byte[] answer(byte[] c) {
		if (upgrading) {
			if (c.length == 3 && c[0] == (byte) 0x80 && c[1] == 0x71 && c[2] == (byte) 0xF1) {
				upgrading = false;
				return "update".getBytes();
			}
			upgradePackets.add(c.length - 2);
			return "writeok".getBytes();
		}
		switch (c[1]) {
		case 0x12: // connect
			if (disabled.contains(number(c, 12))) {
				return "typeErr".getBytes();
			}
			new SecureRandom().nextBytes(serial);
			byte[] reply = new byte[13];
			reply[0] = (byte) 0x90;
			System.arraycopy(serial, 0, reply, 1, 4);
			System.arraycopy(bcdClock(), 0, reply, 5, 6);
			return reply;
		case 0x10: // unlock
			byte[] idAndOpen = hex(id + "4F50454E");
			for (int i = 0; i < 8; i++) {
				if ((byte) (c[6 + i] ^ serial[i % 4]) != idAndOpen[i]) {
					return "openErr".getBytes();
				}
			}
			return new byte[] { (byte) 0x90, 'o', 'k', 4, (byte) 0x90 };
		case 0x19: // administrator password
			return password.equals(digits(c)) ? ok("passwordok") : "passwordErr".getBytes();
		case 0x20: // change administrator
			return new byte[] { (byte) 0x90, 'a', 'l', 't', 'e', 'r', 'O', 'k', 41, -13 };
		case 0x27: // change password, step 1
			return ok("phoneok");
		case 0x28: // change password, step 2
			password = digits(c);
			return ok("setPWok");
		case 0x16: // disable one user
			disabled.add(number(c, 12));
			return new byte[] { (byte) 0x90, 'd', 'e', 'l', 'O', 'k', 'E', -100 };
		case 0x18: // delete all users
			return new byte[] { (byte) 0x90, 'd', 'e', 'l', 'A', 'l', 'l', 'O', 'k', 'L', -44 };
		case 0x22:
			autoLock = true;
			return ok("autlLockok");
		case 0x23:
			autoLock = false;
			return ok("handLockok");
		case 0x24: // set the clock, BCD yyMMddHHmmss in bytes 8 to 13
			try {
				clock = new SimpleDateFormat("yyMMddHHmmss").parse(hexString(Arrays.copyOfRange(c, 8, 14))).getTime();
			} catch (java.text.ParseException e) {
				return "setTimeErr".getBytes();
			}
			return ok("setTimeOk");
		case 0x25: // read the clock
			byte[] time = new byte[7];
			time[0] = (byte) 0x90;
			System.arraycopy(bcdClock(), 0, time, 1, 6);
			return time;
		case 0x29: // start the upgrade
			upgrading = true;
			upgradePackets.clear();
			return "Ready".getBytes();
		default:
			return null;
		}
	}

	/**
	 * The clock stands still between reads and sets, unlike a real clock.
	 */
	private byte[] bcdClock() {
		return hex(new SimpleDateFormat("yyMMddHHmmss").format(new Date(clock)));
	}

	private static int number(byte[] c, int at) {
		return (c[at] & 0xFF) << 8 | (c[at + 1] & 0xFF);
	}

	/** The digits of a password command: the count in byte 4, one digit a byte from byte 5. */
	private static String digits(byte[] c) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < c[4]; i++) {
			sb.append(c[5 + i]);
		}
		return sb.toString();
	}

	static byte[] ok(String text) {
		byte[] b = new byte[text.length() + 1];
		b[0] = (byte) 0x90;
		System.arraycopy(text.getBytes(), 0, b, 1, text.length());
		return b;
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String hexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}
}
