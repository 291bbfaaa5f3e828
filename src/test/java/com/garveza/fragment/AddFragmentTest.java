/*
 * Tests adding keys on the add tab, by typing an encrypted code or by scanning a QR code with the
 * camera preview. Every test runs against its own TimeServer because the check of a code depends
 * on network time, and App.awaitAnswer with the server's request count waits for each fetch. Typed
 * codes are checked against empty input, bad format, administrator codes, the issue-time window,
 * duplicates and missing network. Scanning builds CaptureActivity from the intent the app starts,
 * feeds it NV21 preview frames drawn from a generated QR image, and hands its result back to the
 * app.
 */
package com.garveza.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.GridView;

import com.garveza.App;
import com.garveza.db.UserInfoDao;
import com.garveza.scanner.CaptureActivity;
import com.garveza.scanner.EncodingHandler;
import com.garveza.stubs.TimeServer;
import com.garveza.two.R;
import com.garveza.utils.Decode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddFragmentTest {

	/**
	 * One minute in milliseconds, used to place a code's issue time in the past.
	 */
	private static final long MINUTE = 60 * 1000;
	/**
	 * A new server is started before each test and stopped after it, so a test that stops it early
	 * does not affect the next.
	 */
	private TimeServer server;

	@Before
	public void startServer() throws Exception {
		server = new TimeServer();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Builds and encrypts a user key for App.USER_NAME with code "5E6F7A8B", the given issue time,
	 * a validity from now to 86400000 ms (one day) later, and 7 uses.
	 */
	private static String code(String user, long issued) {
		long now = System.currentTimeMillis();
		return new Decode().encryption(App.key(App.USER_NAME, "5E6F7A8B", issued, user, now, now + 86400000L, 7));
	}

	private static List<String> keys() {
		return UserInfoDao.getInstance(RuntimeEnvironment.getApplication()).query();
	}

	/**
	 * Optional keys are preloaded into the app before the add tab is opened.
	 */
	private App openAdd(String... keys) throws Exception {
		App app = new App(keys);
		App.awaitAnswer(server, 0); // the key list's own time fetch
		app.click(R.id.bt_add);
		assertEquals("添加钥匙", app.text(R.id.tv_head));
		return app;
	}

	private String type(App app, String code) throws Exception {
		((EditText) app.main.findViewById(R.id.et_add_01)).setText(code);
		// The request count is taken before the click so only this check's time fetch is awaited.
		int before = server.requests.get();
		app.click(R.id.tv_add_key);
		App.advance(300); // the check may come before the network time: it then waits
		App.awaitAnswer(server, before);
		// The final 300 ms lets the check finish after the time arrives, before the toast is read.
		App.advance(300);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void typedUserCodeAddsAKey() throws Exception {
		App app = openAdd();
		// the network time comes after the 300 ms check: the check waits for it
		server.delay = 2000;
		// Issued one minute ago, inside the accepted window.
		type(app, code("002", System.currentTimeMillis() - MINUTE));
		assertEquals(1, keys().size());
		// Characters 37 to 39 of the stored key hold the user number, here "002".
		assertEquals("002", keys().get(0).substring(37, 40));
		// The code's 7 uses are stored under the lock code plus "idMa".
		assertEquals(7, App.prefs().getInt("5E6F7A8BidMa", 0));
		assertEquals("钥匙", app.text(R.id.tv_head));
		assertEquals(1, ((GridView) app.main.findViewById(R.id.gv_lcok)).getAdapter().getCount());
	}

	@Test
	public void typedCodesThatAreRefused() throws Exception {
		long now = System.currentTimeMillis();
		// The preloaded user key is what makes the "002" code further down a duplicate.
		App app = openAdd(App.userKey(3));
		assertEquals("指令不能为空", type(app, ""));
		assertEquals("请输入正确的开锁指令", type(app, "1234567890"));
		// A user number of "000" is refused here and must be scanned instead.
		assertEquals("请扫描二维码来添加管理员钥匙", type(app, code("000", now - MINUTE)));
		// Issued 11 minutes ago is too late, while one minute ago passes, so the limit lies
		// between the two.
		assertEquals("已过了添加钥匙的最佳时间或检查是否有网络", type(app, code("002", now - 11 * MINUTE)));
		assertEquals("已有此钥匙，不可重复添加", type(app, code("002", now - MINUTE)));
		// With the server stopped there is no network time, and even a fresh code is refused with
		// the same message.
		server.stop();
		assertEquals("已过了添加钥匙的最佳时间或检查是否有网络", type(app, code("003", now - MINUTE)));
		assertEquals(1, keys().size());
	}

	/** Scans a QR code holding text and hands the scanner's answer back to the app. */
	private void scan(App app, String text) throws Exception {
		int before = server.requests.get();
		// Tapping the scan icon starts the scanner for a result, captured on the next line.
		app.click(R.id.iv_add_07);
		ShadowActivity.IntentForResult request = shadowOf(app.main).getNextStartedActivityForResult();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
		// The scanner's private camera field is read so preview frames can be pushed to it.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The 300 px QR image is smaller than the preview and gets centred in each frame.
		Bitmap image = EncodingHandler.createQRCode(text, 300);
		// zxing's detector misses a few upright codes; the phone turned a quarter reads them
		for (int turns = 0; turns < 4 && !capture.isFinishing(); turns++) {
			shadowOf(camera).invokePreviewCallback(frame(image, turns, size.width, size.height));
		}
		// At least one orientation must have been decoded, since the scanner finishes only after a
		// read.
		assertTrue(capture.isFinishing());
		// Waits for the time fetch the scan triggered before passing the result back.
		App.awaitAnswer(server, before);
		shadowOf(app.main).receiveResult(request.intent, shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
		// Runs the work the result queued so keys and toasts are in place for the checks.
		App.idle();
	}

	/** An NV21 preview frame: the square image's brightness, turned a quarter turns times, in the middle of a white frame. */
	private static byte[] frame(Bitmap image, int turns, int width, int height) {
		// NV21 holds width*height brightness bytes followed by half as many colour bytes; for
		// 640x480 that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// Only the brightness plane is set to white; the colour bytes stay zero.
		java.util.Arrays.fill(frame, 0, width * height, (byte) 255);
		int side = image.getWidth();
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				int sourceX = x, sourceY = y;
				// Each turn maps the read position (x, y) to (side-1-y, x); with side 300 and one
				// turn, frame pixel (0, 0) reads image pixel (299, 0).
				for (int turn = 0; turn < turns; turn++) {
					int previousX = sourceX;
					sourceX = side - 1 - sourceY;
					sourceY = previousX;
				}
				// The lowest byte of the ARGB pixel, its blue part, serves as brightness, which is
				// enough for a black and white code.
				frame[(top + y) * width + left + x] = (byte) (image.getPixel(sourceX, sourceY) & 0xFF);
			}
		}
		return frame;
	}

	@Test
	public void scannedCodesAddKeys() throws Exception {
		long now = System.currentTimeMillis();
		App app = openAdd();
		// An administrator key with user "000" whose phone part is swapped for "9999999999".
		String admin = App.key(App.ADMIN_NAME, "1A2B3C4D", now - MINUTE, "000", now, now + 86400000L, 0)
				.replace(App.PHONE.substring(1), "9999999999");
		scan(app, new Decode().encryption(admin));
		// The stored key carries this device's phone in place of the scanned one.
		assertEquals(Collections.singletonList(admin.replace("9999999999", App.PHONE.substring(1))), keys());

		app.click(R.id.bt_add);
		scan(app, code("002", now - MINUTE));
		assertEquals(2, keys().size());
		assertEquals(7, App.prefs().getInt("5E6F7A8BidMa", 0));

		app.click(R.id.bt_add);
		// A plain web address is not a key and is refused with a toast.
		scan(app, "http://example.com");
		assertEquals("请扫描正确的二维码", ShadowToast.getTextOfLatestToast());
	}
}
