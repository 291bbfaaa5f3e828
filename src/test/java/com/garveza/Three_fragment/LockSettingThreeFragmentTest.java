/*
 * Drives the lock settings screen opened from the administrator key and checks both the status
 * dialog text and the fields of a FakeLock built with the same name, code and address. Most tests
 * first store the lock address under App.ADMIN_NAME + "mac", because without it every command is
 * refused with the request to change administrator. The result helper fixes an order of click,
 * read status, then move the clock on. Network calibration also depends on a TimeServer whose
 * request counter tells App.awaitAnswer when a new time fetch has been answered.
 */
package com.garveza.Three_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garveza.App;
import com.garveza.stubs.FakeLock;
import com.garveza.stubs.TimeServer;
import com.garveza.two.R;
import com.garveza.utils.Decode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LockSettingThreeFragmentTest {

	/**
	 * The same address is stored in the preferences and given to the FakeLock; the tests that
	 * expect success need the two to agree.
	 */
	private static final String MAC = "00:11:22:33:44:55";

	/**
	 * The status text is captured before App.advance(2000), so the returned value is what the
	 * click itself produced, and the following step starts two seconds later on the test clock.
	 */
	private static String result(App app, int button) {
		app.click(button);
		String text = app.text(R.id.tv_dialog_setting_wenzi_zhuangtai);
		App.advance(2000);
		return text;
	}

	@Test
	public void lockingModesClockAndUpgrade() {
		// Written before the screen is opened so the screen finds a known lock address.
		App.prefs().edit().putString(App.ADMIN_NAME + "mac", MAC).commit();
		App app = App.manageAdminKey(R.id.ll_control_key5_1, "门锁设置");
		FakeLock lock = new FakeLock(App.ADMIN_NAME, "1A2B3C4D", MAC);

		// Auto then manual locking must flip the FakeLock's autoLock flag true and back to false.
		assertEquals("自动落锁设置成功", result(app, R.id.tv_lock_setting_zidong));
		assertTrue(lock.autoLock);
		assertEquals("手动落锁设置成功", result(app, R.id.tv_lock_setting_shoudong));
		assertFalse(lock.autoLock);

		// Sets the lock clock to 2030-01-02 03:04:05; the expected label two lines down shows it
		// to the minute, as "2030年01月02日 03:04", with the seconds dropped.
		lock.clock = new Decode().getTimeWithString("20300102030405");
		assertEquals("获取时间成功", result(app, R.id.tv_lock_setting_huoqu));
		assertEquals("锁的当前时间    2030年01月02日 03:04", app.text(R.id.tv_lock_setting_current));

		assertEquals("升级程序成功", result(app, R.id.tv_lock_setting_shengji));
		// each address line, then its data lines: the first short line under an address is padded to 16
		assertEquals(Arrays.asList(3, 16, 16, 3, 16, 3, 16), lock.upgradePackets);
	}

	@Test
	public void clockIsSetFromNetworkTime() throws Exception {
		App.prefs().edit().putString(App.ADMIN_NAME + "mac", MAC).commit();
		App app = App.manageAdminKey(R.id.ll_control_key5_1, "门锁设置");
		FakeLock lock = new FakeLock(App.ADMIN_NAME, "1A2B3C4D", MAC);
		// Zeroing the clock lets the later checks tell whether calibration wrote any time at all.
		lock.clock = 0;
		// No TimeServer is running yet, so 300 ms after the click the status is the no-network
		// message.
		app.click(R.id.tv_lock_setting_jiaozheng);
		App.advance(300);
		assertEquals("当前没有网络，请查看网络后重试", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
		App.advance(2000);

		TimeServer server = new TimeServer();
		try {
			// The request count is read before the click so awaitAnswer waits for this click's
			// fetch, not an earlier one.
			int before = server.requests.get();
			app.click(R.id.tv_lock_setting_jiaozheng);
			App.awaitAnswer(server, before);
			App.advance(300);
			assertEquals("校准时间成功", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
			// The written time must lie within one minute of the test machine's own clock.
			assertTrue(Math.abs(System.currentTimeMillis() - lock.clock) < 60000);

			// a second run whose time is late: the first run's time is not written again
			App.advance(2000);
			// With a 2000 ms delay the answer arrives after the 300 ms point where the status is
			// read.
			server.delay = 2000;
			lock.clock = 0;
			app.click(R.id.tv_lock_setting_jiaozheng);
			App.advance(300);
			assertEquals("当前没有网络，请查看网络后重试", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
			// Still zero, so neither the late answer nor the earlier one reached the lock by then.
			assertEquals(0, lock.clock);
		} finally {
			// Stopped in finally so the server goes away even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void unknownLockAddressAsksForTheAdministrator() {
		App app = App.manageAdminKey(R.id.ll_control_key5_1, "门锁设置");
		// No address was stored for this lock, so auto locking is refused before any lock is
		// reached.
		assertEquals("请先更换管理员", result(app, R.id.tv_lock_setting_zidong));
	}
}
