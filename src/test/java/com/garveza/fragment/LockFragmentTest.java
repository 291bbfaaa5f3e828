/*
 * Tests opening locks from the key grid with administrator and user keys, each paired with a
 * FakeLock that has a matching name, code and address. The usual order is: click a key or the
 * favourite, make the lock advertise, then run pending work or move the test clock, and read the
 * dialog. Use counts live in the preferences under a lock code plus "idMa". The administrator
 * "first" flag decides whether a key opens directly or sends the user to user management. The
 * tests also cover grid icons after a refresh, battery level images, failure messages, and
 * shake-to-open of the favourite lock through a shadow accelerometer.
 */
package com.garveza.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.widget.GridView;
import android.widget.ImageView;

import com.garveza.App;
import com.garveza.stubs.FakeLock;
import com.garveza.two.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockFragmentTest {

	/**
	 * Each of the two locks has its own address, so a stored address belongs to one key.
	 */
	private static final String ADMIN_MAC = "00:11:22:33:44:55";
	private static final String USER_MAC = "00:11:22:33:44:66";

	private static FakeLock adminLock() {
		return new FakeLock(App.ADMIN_NAME, "1A2B3C4D", ADMIN_MAC);
	}

	private static FakeLock userLock() {
		return new FakeLock(App.USER_NAME, "5E6F7A8B", USER_MAC);
	}

	/**
	 * Sets the remaining uses for the user key's lock code "5E6F7A8B".
	 */
	private static void setUses(int uses) {
		App.prefs().edit().putInt("5E6F7A8B" + "idMa", uses).commit();
	}

	private static int icon(App app, int position) {
		GridView grid = app.main.findViewById(R.id.gv_lcok);
		ImageView icon = grid.getAdapter().getView(position, null, grid).findViewById(R.id.iv_grid_icon);
		// Returns the resource id the cell's icon drawable was made from, so the tests can compare
		// it with drawable ids.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static int background(App app, int id) {
		return shadowOf(((ImageView) app.main.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void refreshShowsFoundNotFoundAndUsedUpKeys() {
		long now = System.currentTimeMillis();
		// A user key for a lock name no FakeLock uses, so it is never found.
		String farUser = App.key("0A0B0C0D0E", "11223344", now, "002", now, now + 86400000L, 5);
		setUses(0);
		App.prefs().edit().putInt("11223344idMa", 5).commit();
		// Cells 0, 1 and 2 hold the administrator key, the user key and the far key, in that
		// order.
		App app = new App(App.adminKey(), App.userKey(0), farUser);
		FakeLock lock = adminLock();
		// The user lock exists but is never made to advertise.
		userLock();
		app.click(R.id.iv_refresh);
		lock.advertise();
		// After the refresh: the advertised administrator lock shows index_key01, the user key
		// with 0 uses shows index_key_forbid, and the far key shows index_key_nosearch02.
		App.advance(3000);
		assertEquals(R.drawable.index_key01, icon(app, 0));
		assertEquals(R.drawable.index_key_forbid, icon(app, 1));
		assertEquals(R.drawable.index_key_nosearch02, icon(app, 2));
	}

	@Test
	public void administratorKeyOpensAndRemembersTheLock() {
		// Without this flag the key asks for user management instead of opening.
		App.prefs().edit().putBoolean(App.ADMIN_NAME + "first", true).commit();
		App app = new App(App.adminKey());
		FakeLock lock = adminLock();
		app.clickKey(0);
		assertTrue(app.shown(R.id.ll_dialog_lock));
		lock.advertise();
		App.idle();
		// The status starts with the lock's battery voltage, 6.2 for a FakeLock left as built.
		assertTrue(app.text(R.id.tv_dialog_open_lock_zhuangtai).startsWith("开锁成功6.2"));
		// At 6.2 V the battery image is index_100; at 5.4 V below it is index_50.
		assertEquals(R.drawable.index_100, background(app, R.id.iv_dialog_open_lock_imag));
		// A successful open stores the lock's address for the key.
		assertEquals(ADMIN_MAC, App.prefs().getString(App.ADMIN_NAME + "mac", null));

		App.advance(2000);
		lock.volts = 5.4f;
		app.clickKey(0);
		// No advertise is needed this time; the status is already set after the click.
		assertTrue(app.text(R.id.tv_dialog_open_lock_zhuangtai).startsWith("开锁成功5.4"));
		assertEquals(R.drawable.index_50, background(app, R.id.iv_dialog_open_lock_imag));
	}

	@Test
	public void userKeyUsesUpOneUse() {
		setUses(3);
		App app = new App(App.userKey(3));
		FakeLock lock = userLock();
		app.clickKey(0);
		lock.advertise();
		App.idle();
		// Three uses minus this opening leaves 2, shown in the message and stored back.
		assertEquals("开锁成功，还剩余2次", app.text(R.id.tv_dialog_open_lock_zhuangtai));
		assertEquals(2, App.prefs().getInt("5E6F7A8BidMa", 0));
	}

	private static String failure(App app) {
		assertTrue(app.shown(R.id.ll_dialog_open_lock_fail));
		return app.text(R.id.tv_dialog_open_lock_fail_tishi);
	}

	@Test
	public void userKeyFailures() {
		long now = System.currentTimeMillis();
		setUses(0);
		// The stored address lets each failure be reported without waiting for a search.
		App.prefs().edit().putString(App.USER_NAME + "mac", USER_MAC).commit();
		App app = new App(App.userKey(0));
		FakeLock lock = userLock();
		app.clickKey(0);
		// With 0 uses the key is refused before any lock exchange.
		assertEquals("您的开锁次数已用完，请联系管理员", failure(app));

		App.advance(2000);
		setUses(3);
		// User number 1 is disabled on the lock, which reports this user as blocked.
		lock.disabled.add(1);
		app.clickKey(0);
		assertEquals("您已被禁用", failure(app));

		App.advance(2000);
		lock.disabled.clear();
		// Three days ahead lies outside the one-day window the key allows.
		lock.clock = now + 3 * 86400000L;
		app.clickKey(0);
		assertEquals("不在使用期限以内", failure(app));
		// None of the three failures used up any of the uses.
		assertEquals(3, App.prefs().getInt("5E6F7A8BidMa", 0));
	}

	@Test
	public void wrongKeyAndNoLockInRange() {
		App.prefs().edit().putBoolean(App.ADMIN_NAME + "first", true).commit();
		App app = new App(App.adminKey());
		app.clickKey(0);
		// No lock exists, and after 6000 ms the search gives up with the not-found message.
		App.advance(6000);
		assertEquals("没有找到您钥匙相对应的锁,请查看...", failure(app));

		// a later refresh that finds the lock does not open it
		App.advance(2000);
		app.click(R.id.iv_refresh);
		adminLock().advertise();
		App.idle();
		// The lock found by the refresh had its address never stored.
		assertNull(App.prefs().getString(App.ADMIN_NAME + "mac", null));

		App.advance(2000);
		// Same name and address as the administrator lock but a different code, so the key does
		// not match it.
		FakeLock wrong = new FakeLock(App.ADMIN_NAME, "99999999", ADMIN_MAC);
		app.clickKey(0);
		wrong.advertise();
		App.idle();
		assertEquals("钥匙不匹配", failure(app));
	}

	@Test
	public void administratorKeyWithoutFirstAsksForUserManagement() {
		App app = new App(App.adminKey());
		app.clickKey(0);
		// Without the "first" flag a confirm dialog appears instead of the open dialog.
		assertTrue(app.shown(R.id.ll_dialog_del_ok_no));
		assertEquals("请确认或长按钥匙进入用户管理界面更换锁心", app.text(R.id.tv_dialog_del_wenzi));
		app.click(R.id.tv_dialog_del_ok);
		assertEquals("用户管理", app.text(R.id.tv_head));
	}

	@Test
	public void favouriteLockOpensByTapAndByShake() {
		// The accelerometer is registered before the app starts so the shake listener can find it.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		App.prefs().edit().putBoolean(App.ADMIN_NAME + "first", true).commit();
		App app = new App(App.adminKey());
		FakeLock lock = adminLock();

		app.click(R.id.ll_big_lock);
		// Tapping the big lock before any favourite is chosen only shows a toast.
		assertEquals("请先长按设置常用锁", ShadowToast.getTextOfLatestToast());

		// A long press on the big lock followed by choosing key 0 makes that key the favourite.
		app.main.findViewById(R.id.ll_big_lock).performLongClick();
		app.clickKey(0);
		// The big label shows characters 6 to 9 of the administrator key's name.
		assertEquals(App.ADMIN_NAME.substring(6, 10), app.text(R.id.tv_big_name));
		assertEquals(0, App.prefs().getInt("position", -1));

		app.click(R.id.ll_big_lock);
		lock.advertise();
		App.idle();
		assertTrue(app.text(R.id.tv_dialog_open_lock_zhuangtai).startsWith("开锁成功"));
		App.advance(2000);
		// Two seconds after opening, the lock dialog is hidden again, so the shake checks start
		// from a closed dialog.
		assertFalse(app.shown(R.id.ll_dialog_lock));

		// 摇一摇: off, nothing happens; on, a shake past the threshold opens the favourite
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 20, 0, 9.8f }).build());
		App.idle();
		assertFalse(app.shown(R.id.ll_dialog_lock));

		// Turns shaking on and sets the stored threshold "abc" to 15.
		App.prefs().edit().putBoolean("yao", true).putInt("abc", 15).commit();
		// A value of 12 on x is below the threshold and opens nothing, while 16 above it opens the
		// favourite.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 12, 0, 9.8f }).build());
		App.idle();
		assertFalse(app.shown(R.id.ll_dialog_lock));
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 16, 0, 9.8f }).build());
		App.idle();
		assertTrue(app.text(R.id.tv_dialog_open_lock_zhuangtai).startsWith("开锁成功"));
		Vibrator vibrator = (Vibrator) app.main.getSystemService(Context.VIBRATOR_SERVICE);
		// The shake-triggered open vibrates for 1000 ms.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
