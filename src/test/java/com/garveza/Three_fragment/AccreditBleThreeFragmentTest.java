/*
 * Checks the Bluetooth card grant screen of the administrator key. With the lock's address stored,
 * each grant writes a numbered user record and advances the lock's next number, and clearing
 * removes the card's authorisation. Without an address or a card, the screen shows the matching
 * failure texts.
 */
package com.garveza.Three_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garveza.App;
import com.garveza.db.UserInfoDao;
import com.garveza.stubs.FakeCard;
import com.garveza.two.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AccreditBleThreeFragmentTest {

	/**
	 * Tap, let the card advertise, run the posted work, then run anything due within the next 500
	 * ms.
	 */
	private static void authorise(App app, FakeCard card) {
		app.click(R.id.tv_accredit_ble);
		card.advertise();
		App.idle();
		App.advance(500);
	}

	@Test
	public void authoriseAddsTheCardRowThenClear() {
		// Without this entry the grant fails with 请先设置管理员, as the second test shows.
		App.prefs().edit().putString(App.ADMIN_NAME + "mac", "00:11:22:33:44:55").commit();
		UserInfoDao db = UserInfoDao.getInstance(RuntimeEnvironment.getApplication());
		App app = App.manageAdminKey(R.id.ll_control_key4_1, "蓝牙卡授权");
		FakeCard card = new FakeCard("00:AA:BB:CC:DD:EE");
		authorise(app, card);
		assertEquals("授权蓝牙卡成功", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
		assertTrue(card.authorised);
		assertEquals(Collections.singletonList(App.ADMIN_NAME), db.queryble());
		assertEquals(Collections.singletonList("001,蓝牙卡,111"), db.getUserNumberByBle(App.ADMIN_NAME));

		App.advance(2000);
		authorise(app, card);
		assertEquals(Arrays.asList("001,蓝牙卡,111", "002,蓝牙卡,111"), db.getUserNumberByBle(App.ADMIN_NAME));
		// The two grants used numbers 1 and 2, so the next is 3.
		assertEquals(3, db.getgeshuByUserBle(App.ADMIN_NAME));

		App.advance(2000);
		app.click(R.id.tv_clean_ble);
		card.advertise();
		App.idle();
		assertEquals("清空蓝牙卡成功", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
		assertFalse(card.authorised);
	}

	@Test
	public void noLockAddressOrNoCardFails() {
		App app = App.manageAdminKey(R.id.ll_control_key4_1, "蓝牙卡授权");
		FakeCard card = new FakeCard("00:AA:BB:CC:DD:EE");
		authorise(app, card);
		assertEquals("请先设置管理员", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));

		App.advance(2000);
		app.click(R.id.tv_accredit_ble);
		// No card advertises, so the six seconds let the scan end with its not-found message.
		App.advance(6000);
		assertEquals("没有找到蓝牙卡,请查看...", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
	}
}
