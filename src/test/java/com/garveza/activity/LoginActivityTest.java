/*
 * Tests the login screen and the tabs that open after it. A phone number is typed, the login
 * button is clicked, and the next started activity, if any, is inspected. A valid eleven-digit
 * number is saved as "phoneNumbers" in the "data" preferences, and MainActivity is built from the
 * returned intent to check its default key tab, the add tab and the settings tab. A number already
 * saved makes the login screen start MainActivity at once and finish.
 */
package com.garveza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garveza.fragment.AddFragment;
import com.garveza.fragment.LockFragment;
import com.garveza.fragment.SettingFragment;
import com.garveza.two.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Returns the intent the login tried to start, or null when none was started.
	 */
	private Intent login(String phone) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
		activity.findViewById(R.id.tv_login).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private String savedPhone() {
		// Reads the saved number straight from the preferences the login writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE)
				.getString("phoneNumbers", null);
	}

	@Test
	public void shortNumberIsRefused() {
		// Ten digits are refused: no activity starts and nothing is saved.
		assertNull(login("1380013800"));
		assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
		assertNull(savedPhone());
	}

	@Test
	public void elevenDigitsAreSavedAndOpenTheKeyTab() {
		Intent next = login("13800138000");
		assertEquals("13800138000", savedPhone());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// MainActivity is built from the intent the login produced, so it starts with whatever
		// that intent carries.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Running the main looper lets pending fragment changes settle before the content area is
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof LockFragment);
		assertEquals("钥匙", ((TextView) main.findViewById(R.id.tv_head)).getText().toString());

		main.findViewById(R.id.bt_add).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof AddFragment);
		assertEquals("添加钥匙", ((TextView) main.findViewById(R.id.tv_head)).getText().toString());

		main.findViewById(R.id.bt_setting).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof SettingFragment);
		// The settings tab shows the number saved at login.
		assertEquals("13800138000", ((TextView) main.findViewById(R.id.tv_set_phone)).getText().toString());
	}

	@Test
	public void savedNumberSkipsTheLogin() {
		// Saving the number first makes the login screen skip its form.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("phoneNumbers", "13800138000").commit();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// After starting MainActivity the login screen finishes itself.
		assertTrue(activity.isFinishing());
	}
}
