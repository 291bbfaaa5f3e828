/*
 * Tests the settings tab: the saved phone, the shake switch and its sensitivity, the guide and FAQ
 * pages, the app store link and the update download. Toggles and the seek bar write "yao", "def"
 * and "abc" to the preferences, which the lock screen reads for shake opening. The store row
 * chooses between a browser address and a market intent, depending on whether a store package is
 * installed. The update test serves bytes that do not form a valid signed package, then checks
 * that the download makes progress but no file remains and no installer starts.
 */
package com.garveza.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.garveza.App;
import com.garveza.stubs.TimeServer;
import com.garveza.two.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	/**
	 * Opens the settings tab from a new app and checks the heading before returning.
	 */
	private static App openSettings() {
		App app = new App();
		app.click(R.id.bt_setting);
		assertEquals("通用设置", app.text(R.id.tv_head));
		return app;
	}

	@Test
	public void phoneShakeSwitchAndSensitivity() {
		App app = openSettings();
		assertEquals(App.PHONE, app.text(R.id.tv_set_phone));
		// Sensitivity starts at 30.
		assertEquals("摇一摇灵敏度: 30", app.text(R.id.myTextView));

		// Each click flips "yao", first on and then off.
		app.click(R.id.mTogBtn);
		assertTrue(App.prefs().getBoolean("yao", false));
		app.click(R.id.mTogBtn);
		assertFalse(App.prefs().getBoolean("yao", true));

		((SeekBar) app.main.findViewById(R.id.mySeekBar)).setProgress(95);
		assertEquals("摇一摇灵敏度: 95", app.text(R.id.myTextView));
		// Progress 95 is stored in "def" and gives threshold 10 in "abc"; progress 5 gives 19, so
		// higher sensitivity means a lower threshold.
		assertEquals(95, App.prefs().getInt("def", -1));
		assertEquals(10, App.prefs().getInt("abc", -1));
		((SeekBar) app.main.findViewById(R.id.mySeekBar)).setProgress(5);
		assertEquals(19, App.prefs().getInt("abc", -1));
	}

	@Test
	public void guideAndFaqOpenAndBackReturns() {
		App app = openSettings();
		app.click(R.id.ll_set_03);
		assertEquals("使用说明", app.text(R.id.tv_head));
		app.click(R.id.iv_back);
		assertEquals("通用设置", app.text(R.id.tv_head));
		app.click(R.id.ll_set_04);
		assertEquals("常见问题", app.text(R.id.tv_head));
		app.click(R.id.iv_back);
		assertEquals("通用设置", app.text(R.id.tv_head));
	}

	@Test
	public void marketRowOpensTheStoreOrTheBrowser() {
		App app = openSettings();
		app.click(R.id.ll_set_06);
		// With no store package installed, the row opens a browser on the store's web page.
		Intent browser = shadowOf(app.main).getNextStartedActivity();
		assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.garveza.two", browser.getDataString());

		PackageInfo store = new PackageInfo();
		store.packageName = "com.tencent.android.qqdownloader";
		// Once the store package is installed, the same row starts a market intent aimed at that
		// package.
		shadowOf(app.main.getPackageManager()).installPackage(store);
		app.click(R.id.ll_set_06);
		Intent market = shadowOf(app.main).getNextStartedActivity();
		assertEquals("market://details?id=com.garveza.two", market.getDataString());
		assertEquals("com.tencent.android.qqdownloader", market.getPackage());
	}

	@Test
	public void updateDownloadsAndRefusesAFileNotSignedLikeTheApp() throws Exception {
		TimeServer server = new TimeServer();
		try {
			// The served bytes are not a package at all, so they cannot carry the app's signature.
			server.serveApk("not an apk signed like the app".getBytes());
			App app = openSettings();
			// The key list fetches the time once on start; this waits for that before counting.
			App.awaitAnswer(server, 0); // the key list's own time fetch
			int before = server.requests.get();
			// Clicking update shows a dialog with a progress bar and starts the download.
			app.main.findViewById(R.id.ll_set_05).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			App.awaitAnswer(server, before);
			App.idle();
			// Some progress was reported during the download.
			assertTrue(((ProgressBar) dialog.findViewById(R.id.progress)).getProgress() > 0);
			// The downloaded file is not left in the cache and no install activity is started.
			assertFalse(new File(app.main.getExternalCacheDir().getPath() + "DKlock.apk").exists());
			assertNull(shadowOf(app.main).getNextStartedActivity());
		} finally {
			// Stopped in finally so the server goes away even when an assertion fails.
			server.stop();
		}
	}
}
