/*
 * Covers the user management screen: taking over as administrator with the lock's password,
 * disabling one user, and deleting all users. Taking over needs an order of steps: enter the
 * password, make the FakeLock advertise, then run pending work with App.idle, and only then read
 * the status. A successful takeover stores the "first" flag and the lock address for
 * App.ADMIN_NAME, and later deletions rely on those preferences. User rows are seeded through
 * UserInfoDao, and the test checks both the list view and the database after each deletion.
 */
package com.garveza.Three_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garveza.App;
import com.garveza.db.UserInfoDao;
import com.garveza.stubs.FakeLock;
import com.garveza.two.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserThreeFragmentTest {

	private static final String MAC = "00:11:22:33:44:55";

	/**
	 * Opens the change-administrator panel, checks it is visible, types the password and confirms;
	 * callers must then let the lock advertise for the exchange to finish.
	 */
	private static void changeAdministrator(App app, String password) {
		app.click(R.id.tv_change_user);
		assertTrue(app.shown(R.id.ll_change_user));
		((EditText) app.main.findViewById(R.id.et_change_user_password)).setText(password);
		app.click(R.id.tv_change_user_ok);
	}

	@Test
	public void initialPasswordMakesYouAdministratorAndAsksToChangeIt() {
		App app = App.manageAdminKey(R.id.ll_control_key6_1, "用户管理");
		FakeLock lock = new FakeLock(App.ADMIN_NAME, "1A2B3C4D", MAC);
		// The FakeLock's password is left as built, and "000000" is accepted as its current
		// password.
		changeAdministrator(app, "000000");
		// The advertisement comes after the confirm so the search started by the confirm finds
		// this lock.
		lock.advertise();
		App.idle();
		assertEquals("您已成为管理员", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
		// A successful takeover sets the "first" flag and stores the lock's address for this key.
		assertTrue(App.prefs().getBoolean(App.ADMIN_NAME + "first", false));
		assertEquals(MAC, App.prefs().getString(App.ADMIN_NAME + "mac", null));

		App.advance(2000);
		// Two seconds later a second prompt warns that the password is too simple.
		assertEquals("锁的密码过于简单，为了安全起见请及时更换密码!", app.text(R.id.tv_dialog_del_wenzi));
		app.click(R.id.tv_dialog_del_no);
		// declined: the dialog's buttons delete users again
		app.click(R.id.iv_user_del_all);
		app.click(R.id.tv_dialog_del_ok);
		// The delete-all flow works normally after the warning was declined.
		assertEquals("成功删除所有钥匙", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));

		App.advance(2000);
		changeAdministrator(app, "000000");
		App.advance(2000);
		// Accepting the warning this time leads to the change-password screen.
		app.click(R.id.tv_dialog_del_ok);
		assertEquals("修改开门密码", app.text(R.id.tv_head));
	}

	@Test
	public void wrongOrShortPasswordIsRefused() {
		App app = App.manageAdminKey(R.id.ll_control_key6_1, "用户管理");
		FakeLock lock = new FakeLock(App.ADMIN_NAME, "1A2B3C4D", MAC);
		// Giving the lock another password makes the typed "123456" wrong.
		lock.password = "135790";
		changeAdministrator(app, "12345");
		// Five characters are refused with a toast before any lock exchange.
		assertEquals("请输入至少6位密码", ShadowToast.getTextOfLatestToast());

		((EditText) app.main.findViewById(R.id.et_change_user_password)).setText("123456");
		// The panel is still open, so only the field and confirm button are used again.
		app.click(R.id.tv_change_user_ok);
		lock.advertise();
		App.idle();
		assertEquals("原始密码不正确", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
		// A wrong password must leave the "first" flag unset.
		assertTrue(!App.prefs().getBoolean(App.ADMIN_NAME + "first", false));
	}

	@Test
	public void disableOneUserThenDeleteAll() {
		// Presetting the flag and address lets deletions work without a takeover first.
		App.prefs().edit().putBoolean(App.ADMIN_NAME + "first", true).putString(App.ADMIN_NAME + "mac", MAC).commit();
		UserInfoDao db = UserInfoDao.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		// Seeds the lock's counter, two users 001 and 002, and sets the counter to 3 with
		// updateId.
		db.addId(1, App.ADMIN_NAME);
		db.adds("001,甲,13900139000", App.ADMIN_NAME);
		db.adds("002,乙,13700137000", App.ADMIN_NAME);
		db.updateId(App.ADMIN_NAME, 3);
		App app = App.manageAdminKey(R.id.ll_control_key6_1, "用户管理");
		FakeLock lock = new FakeLock(App.ADMIN_NAME, "1A2B3C4D", MAC);
		ListView list = app.main.findViewById(R.id.lv_user);
		// The two seeded users give two rows.
		assertEquals(2, list.getAdapter().getCount());

		// Row 0 is user 001; its delete icon asks for confirmation before anything is sent.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_item_user_del).performClick();
		App.idle();
		assertEquals("删除以后对方将不能开启此门，确定删除?", app.text(R.id.tv_dialog_del_wenzi));
		app.click(R.id.tv_dialog_del_ok);
		assertEquals("已将001号钥匙禁用", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
		// The lock receives user number 1 (the "001" of the row) as disabled.
		assertEquals(Collections.singleton(1), lock.disabled);
		// The disabling leaves a single "0" entry in the lock's number list.
		assertEquals(Arrays.asList("0"), db.getNumberByBle(App.ADMIN_NAME));
		View row = list.getAdapter().getView(0, null, list);
		// Rebuilding row 0 shows its delete icon with the user_del_bg02 background.
		assertEquals(R.drawable.user_del_bg02,
				shadowOf(row.findViewById(R.id.iv_item_user_del).getBackground()).getCreatedFromResId());

		App.advance(2000);
		app.click(R.id.iv_user_del_all);
		assertEquals("删除以后所有用户将不能开启此门，确定删除?", app.text(R.id.tv_dialog_del_wenzi));
		app.click(R.id.tv_dialog_del_ok);
		assertEquals("成功删除所有钥匙", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
		// Deleting all empties the list, resets the counter to 1 (the value a lock with no rows
		// reports) and clears the number list.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(1, db.getgeshuByUserBle(App.ADMIN_NAME));
		assertEquals(Collections.emptyList(), db.getNumberByBle(App.ADMIN_NAME));
	}

	@Test
	public void deletingWithoutTheLocksAddressAsksForTheAdministrator() {
		// With no stored address, deleting all is refused with the request to change
		// administrator.
		App app = App.manageAdminKey(R.id.ll_control_key6_1, "用户管理");
		app.click(R.id.iv_user_del_all);
		app.click(R.id.tv_dialog_del_ok);
		assertEquals("请先更换管理员", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
	}
}
