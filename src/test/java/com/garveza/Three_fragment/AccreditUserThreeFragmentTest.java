/*
 * Checks the remote and face-to-face user grant screen of the administrator key. A valid form
 * records user 001 and shows a QR code counting down from ten minutes. Its text goes to the
 * clipboard and an SMS, and once added after a second login it opens the lock with one use spent.
 * A bad phone, name, uses or period, or a full user count, is refused with a toast. A contact pick
 * fills the form, and the share buttons either report the app as absent or launch it.
 */
package com.garveza.Three_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.garveza.App;
import com.garveza.db.UserInfoDao;
import com.garveza.stubs.FakeLock;
import com.garveza.stubs.TimeServer;
import com.garveza.two.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccreditUserThreeFragmentTest {

	/** Contacts provider stand-in: one contact, 张三, with one number. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Phone lookups return the number only when the selection ends with the contact id "=
			// 7"; any other URI gets the single contact row 张三 with id 7.
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
				if (selection.endsWith("= 7")) {
					phones.addRow(new Object[] { "139 0013 9000" });
				}
				return phones;
			}
			MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts._ID });
			contact.addRow(new Object[] { "张三", "7" });
			return contact;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Sets the name, phone and uses fields as raw text; the screen does its own trimming, as the
	 * blank-name case shows.
	 */
	private static void fill(App app, String name, String phone, String uses) {
		((EditText) app.main.findViewById(R.id.et_accredit_user_name)).setText(name);
		((EditText) app.main.findViewById(R.id.et_accredit_user_phone)).setText(phone);
		((EditText) app.main.findViewById(R.id.et_accredit_user_cishu)).setText(uses);
	}

	private static String qrText(App app) throws Exception {
		Bitmap qr = ((BitmapDrawable) ((ImageView) app.main.findViewById(R.id.iv_dialog_accredit_erweima))
				.getDrawable()).getBitmap();
		// Copies pixels row-major: with width 300, index 301 is x 1, y 1.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = qr.getPixel(i % qr.getWidth(), i / qr.getWidth());
		}
		// the image on screen is the bare code, read as such: zxing's detector misses a few of them
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))), hints).getText();
	}

	@Test
	public void grantedCodeWorksOnAnotherPhone() throws Exception {
		App app = App.manageAdminKey(R.id.ll_control_key3_1, "远程/面对面授权");
		// Eleven digits, a name and five uses make a form that passes every check.
		fill(app, "李四", "13900139000", "5");
		app.click(R.id.tv_accredit_user_accredit);
		assertTrue(app.shown(R.id.ll_dialog_accredit_user));
		App.advance(2000);
		UserInfoDao db = UserInfoDao.getInstance(RuntimeEnvironment.getApplication());
		// The grant stores the record "number,name,phone" for the admin lock and moves its next
		// number from 1 to 2.
		assertEquals(Collections.singletonList("001,李四,13900139000"), db.getUserNumberByBle(App.ADMIN_NAME));
		assertEquals(2, db.getgeshuByUserBle(App.ADMIN_NAME));
		assertEquals("有效时间还剩599秒", app.text(R.id.tv_dialog_accredit_time));

		app.click(R.id.iv_dialog_accredit_fuzhi);
		assertEquals("复制成功，可以发给朋友们了。", ShadowToast.getTextOfLatestToast());
		// The copied text must equal what the QR code decodes to, so both carry the same grant.
		String code = ((ClipboardManager) app.main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		assertEquals(code, qrText(app));

		app.click(R.id.iv_dialog_accredit_duanxin);
		Intent sms = shadowOf(app.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900139000", sms.getDataString());
		assertEquals(code, sms.getStringExtra("sms_body"));

		// 620 seconds outruns the ten-minute countdown, which hides the dialog at zero.
		App.advance(620 * 1000);
		assertFalse(app.shown(R.id.ll_dialog_accredit_user));

		// another phone: the code typed there, within ten minutes of network time
		db.delete(db.query().get(0));
		// Clearing the preferences drops the login and anything else the first phone stored; the
		// new App writes the phone back.
		App.prefs().edit().clear().commit();
		// Network time comes from this local server, which is stopped in finally so a failed
		// assertion does not leave it running.
		TimeServer server = new TimeServer();
		try {
			App other = new App();
			App.awaitAnswer(server, 0); // the key list's own time fetch
			other.click(R.id.bt_add);
			((EditText) other.main.findViewById(R.id.et_add_01)).setText(code);
			// The count is taken before the tap, so awaitAnswer waits for the request this add
			// makes rather than the earlier one.
			int before = server.requests.get();
			other.click(R.id.tv_add_key);
			App.awaitAnswer(server, before);
			App.advance(300);
			// The five granted uses are stored under the lock id plus "idMa".
			assertEquals(5, App.prefs().getInt("1A2B3C4DidMa", 0));
			FakeLock lock = new FakeLock(App.ADMIN_NAME, "1A2B3C4D", "00:11:22:33:44:55");
			other.clickKey(0);
			lock.advertise();
			App.idle();
			// Opening spends one use, leaving 4 of 5.
			assertEquals("开锁成功，还剩余4次", other.text(R.id.tv_dialog_open_lock_zhuangtai));
		} finally {
			server.stop();
		}
	}

	@Test
	public void grantIsRefusedWithoutPhoneNameOrValidPeriodOrRoom() {
		App app = App.manageAdminKey(R.id.ll_control_key3_1, "远程/面对面授权");
		// Each case below breaks exactly one field and expects its own toast; here the phone has
		// only ten digits.
		fill(app, "李四", "1390013900", "5");
		app.click(R.id.tv_accredit_user_accredit);
		assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
		// A single space counts as no name.
		fill(app, " ", "13900139000", "5");
		app.click(R.id.tv_accredit_user_accredit);
		assertEquals("授权名字不能为空", ShadowToast.getTextOfLatestToast());
		fill(app, "李四", "13900139000", "");
		app.click(R.id.tv_accredit_user_accredit);
		assertEquals("请输入开锁次数", ShadowToast.getTextOfLatestToast());

		// the start picked after the end
		fill(app, "李四", "13900139000", "5");
		app.click(R.id.ll_accredit_user_current);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker date = dialog.findViewById(R.id.datepicker);
		// Pushes the start a year ahead so that it falls after the end the form holds.
		date.updateDate(date.getYear() + 1, date.getMonth(), date.getDayOfMonth());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		// The picked year reached the field, showing the dialog wrote back before the grant is
		// tried.
		assertTrue(app.text(R.id.tv_accredit_user_current).startsWith(String.valueOf(date.getYear())));
		app.click(R.id.tv_accredit_user_accredit);
		assertEquals("授权时间填写有误请查看", ShadowToast.getTextOfLatestToast());
		assertFalse(app.shown(R.id.ll_dialog_accredit_user));

		UserInfoDao db = UserInfoDao.getInstance(RuntimeEnvironment.getApplication());
		// addId runs before updateId, because updateId only changes an existing row; the lock's
		// next number becomes 113.
		db.addId(1, App.ADMIN_NAME);
		db.updateId(App.ADMIN_NAME, 113);
		app.click(R.id.tv_accredit_user_accredit);
		// This toast is the one shown even though the start still lies after the end.
		assertEquals("授权用户已达到上限", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactsFillTheFormAndShareAppsOpenOrAreMissing() {
		// Registers the Contacts provider class under the contacts authority, so the screen's
		// queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		App app = App.manageAdminKey(R.id.ll_control_key3_1, "远程/面对面授权");
		app.click(R.id.iv_accredit_user_tongxunlu);
		ShadowActivity.IntentForResult pick = shadowOf(app.main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, shadowOf(app.main).getNextStartedActivity().getAction());
		// -1 is RESULT_OK; the picked URI ends in contact id 7, which the provider knows.
		shadowOf(app.main).receiveResult(pick.intent, -1,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		App.idle();
		assertEquals("张三", app.text(R.id.et_accredit_user_name));
		// The provider's "139 0013 9000" arrives without spaces.
		assertEquals("13900139000", app.text(R.id.et_accredit_user_phone));

		app.click(R.id.tv_accredit_user_accredit);
		App.advance(600);
		// With activity checks on, starting an activity that nothing resolves throws, and the
		// screen reports this as a missing app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		app.click(R.id.iv_dialog_accredit_weixin);
		assertEquals("检查到您手机没有安装微信，请安装后使用该功能", ShadowToast.getTextOfLatestToast());
		app.click(R.id.iv_dialog_accredit_qq);
		assertEquals("检查到您手机没有安装QQ，请安装后使用该功能", ShadowToast.getTextOfLatestToast());

		// Checks are off again, and a launcher entry registered for that package lets the second
		// share button start it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		ResolveInfo qq = new ResolveInfo();
		qq.activityInfo = new ActivityInfo();
		qq.activityInfo.packageName = "com.tencent.mobileqq";
		qq.activityInfo.name = "com.tencent.mobileqq.activity.SplashActivity";
		shadowOf(app.main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.mobileqq"), qq);
		app.click(R.id.iv_dialog_accredit_qq);
		assertEquals("com.tencent.mobileqq", shadowOf(app.main).getNextStartedActivity().getPackage());
	}
}
