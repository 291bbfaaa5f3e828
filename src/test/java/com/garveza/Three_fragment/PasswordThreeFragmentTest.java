/*
 * Changes the lock's opening password through the screen reached from the administrator key. When
 * the lock address is stored, the new password reaches the FakeLock and a success status is shown.
 * A password shorter than six characters is refused with a toast, and a long enough one is still
 * refused when no lock address is known.
 */
package com.garveza.Three_fragment;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.garveza.App;
import com.garveza.stubs.FakeLock;
import com.garveza.two.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordThreeFragmentTest {

	/**
	 * Only enters and submits the password; each caller reads either the toast or the status
	 * dialog afterwards.
	 */
	private static void change(App app, String password) {
		((EditText) app.main.findViewById(R.id.et_password)).setText(password);
		app.click(R.id.tv_change_password);
	}

	@Test
	public void changesTheDoorPassword() {
		// The stored address lets the command reach the FakeLock built two lines later.
		App.prefs().edit().putString(App.ADMIN_NAME + "mac", "00:11:22:33:44:55").commit();
		App app = App.manageAdminKey(R.id.ll_control_key2_1, "修改开门密码");
		FakeLock lock = new FakeLock(App.ADMIN_NAME, "1A2B3C4D", "00:11:22:33:44:55");
		change(app, "24681357");
		assertEquals("修改密码成功", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
		// The FakeLock keeps the password it received, so this proves the value was sent.
		assertEquals("24681357", lock.password);
	}

	@Test
	public void shortPasswordOrUnknownLockIsRefused() {
		App app = App.manageAdminKey(R.id.ll_control_key2_1, "修改开门密码");
		// Five characters fail the length check before any lock is contacted.
		change(app, "12345");
		assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
		// Six characters pass the length check, but with no stored address the request is refused.
		change(app, "123456");
		assertEquals("请先更换管理员", app.text(R.id.tv_dialog_setting_wenzi_zhuangtai));
	}
}
