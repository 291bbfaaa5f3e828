/*
 * Robolectric tests of deleting a key from the key-management screen, driven through the App test
 * helper. The first test seeds a user key's preferences, checks the period and use counts the
 * screen shows, then deletes the key and checks that its database row and preferences are gone.
 * The second test seeds an administrator record with one numbered user, deletes the administrator
 * key and checks that the user key's row is all that remains.
 */
package com.garveza.sub_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garveza.App;
import com.garveza.db.UserInfoDao;
import com.garveza.two.R;
import com.garveza.utils.Decode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LockSubFragmentTest {

	@Test
	public void userKeyShowsItsPeriodAndUsesAndDeletes() {
		String key = App.userKey(8);
		// The remaining count of 5 comes from this integer preference, while the total of 8 comes
		// from the key code itself.
		App.prefs().edit().putInt("5E6F7A8BidMa", 5).putString(App.USER_NAME + "mac", "00:11:22:33:44:66")
				.putString(App.USER_NAME + "name", "前门").putInt("position", 0).commit();
		App app = new App(key);
		app.longClickKey(0);
		assertEquals("钥匙管理", app.text(R.id.tv_head));
		assertEquals("前门", app.text(R.id.tv_name2));
		Decode decode = new Decode();
		// Start and stop times are characters 40 to 53 and 54 to 67 of the key code, formatted
		// through Decode as the screen does.
		assertEquals("开始时间        " + decode.getCurrentTime(decode.getTimeWithString(key.substring(40, 54))),
				app.text(R.id.tv_start_time));
		assertEquals("截止时间        " + decode.getCurrentTime(decode.getTimeWithString(key.substring(54, 68))),
				app.text(R.id.tv_stop_time));
		assertEquals("总共次数        8次", app.text(R.id.tv_Total_number));
		assertEquals("剩余次数        5次", app.text(R.id.tv_Remaining_number));

		app.click(R.id.tv_control_btn2);
		assertEquals("确定要删除本钥匙?", app.text(R.id.tv_dialog_del_wenzi));
		app.click(R.id.tv_dialog_del_ok);
		assertEquals(Collections.emptyList(), UserInfoDao.getInstance(RuntimeEnvironment.getApplication()).query());
		assertFalse(App.prefs().contains(App.USER_NAME + "mac"));
		assertFalse(App.prefs().contains(App.USER_NAME + "name"));
		assertFalse(App.prefs().contains("position"));
		assertEquals("钥匙", app.text(R.id.tv_head));
	}

	@Test
	public void deletingAnAdministratorKeyDropsItsUsersAndNumbering() {
		UserInfoDao db = UserInfoDao.getInstance(RuntimeEnvironment.getApplication());
		db.addId(1, App.ADMIN_NAME);
		db.adds("001,甲,13900139000", App.ADMIN_NAME);
		// Seeds the administrator's numbering so the delete has a counter to reset to 1.
		db.updateId(App.ADMIN_NAME, 2);
		App.prefs().edit().putBoolean(App.ADMIN_NAME + "first", true).commit();
		App app = new App(App.userKey(1), App.adminKey());
		// Index 1 selects the administrator key, the second key passed to App.
		app.longClickKey(1);
		app.click(R.id.tv_control_btn);
		app.click(R.id.tv_dialog_del_ok);
		assertEquals(1, db.query().size());
		// The surviving row is the user key, whose code begins with USER_NAME.
		assertEquals(App.USER_NAME, db.query().get(0).substring(0, 10));
		assertEquals(Collections.emptyList(), db.getUserNumberByBle(App.ADMIN_NAME));
		assertEquals(1, db.getgeshuByUserBle(App.ADMIN_NAME));
		assertFalse(App.prefs().contains(App.ADMIN_NAME + "first"));
		assertTrue(app.shown(R.id.gv_lcok));
	}
}
