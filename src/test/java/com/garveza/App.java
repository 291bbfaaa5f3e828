/*
 * Test harness that logs in by writing the phone preference and seeds the database with key
 * instructions. It then enables the Bluetooth adapter, registers the three sound resources with
 * the media player shadow and builds MainActivity directly. Its helpers build key strings, drive
 * the main looper, and click views, grid items and rows. After each click they idle the looper, so
 * posted work runs before assertions.
 */
package com.garveza;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garveza.activity.MainActivity;
import com.garveza.db.UserInfoDao;
import com.garveza.stubs.TimeServer;
import com.garveza.two.R;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Starts the app as a person would find it and drives its screens in the tests. */
public class App {

	public static final String PHONE = "13800138000";
	public static final String ADMIN_NAME = "A1B2C3D4E5";
	public static final String USER_NAME = "F6E5D4C3B2";

	public final MainActivity main;

	/** Logs in, stores the given key instructions, turns Bluetooth on and opens the main screen. */
	public App(String... keys) {
		// A stored phone makes LoginActivity skip its form; the main screen is built directly
		// regardless.
		prefs().edit().putString("phoneNumbers", PHONE).commit();
		UserInfoDao db = UserInfoDao.getInstance(RuntimeEnvironment.getApplication());
		for (String key : keys) {
			db.add(key);
		}
		shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		// Each sound is given a 100 ms duration and no preparation delay, so the media player
		// shadow can prepare and play it.
		for (int sound : new int[] { R.raw.buyao, R.raw.kaisuo, R.raw.yaoyiyao }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.garveza.two/" + sound),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	/** Opens the administrator key's management screen, then one of its rows, whose screen has that title. */
	public static App manageAdminKey(int row, String title) {
		App app = new App(adminKey());
		app.longClickKey(0);
		app.click(row);
		Assert.assertEquals(title, app.text(R.id.tv_head));
		return app;
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	/** A key instruction: lock name, lock ID, phone, issue time, user number, period and uses. */
	public static String key(String name, String id, long issued, String user, long start, long stop, int uses) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		// The result is 72 characters: name (10 here), id (8), the phone without its first digit
		// (10), and nine characters of the issue time running from the last year digit to the
		// minute. Then come the user number (3), start and stop as yyyyMMddHHmmss (14 each), and
		// the uses padded to four digits, so 5 gives "0005".
		return name + id + PHONE.substring(1) + f.format(new Date(issued)).substring(3, 12) + user
				+ f.format(new Date(start)) + f.format(new Date(stop)) + String.format("%04d", uses);
	}

	public static String adminKey() {
		long now = System.currentTimeMillis();
		// User number "000", a period of one year from now and zero uses.
		return key(ADMIN_NAME, "1A2B3C4D", now, "000", now, now + TimeUnit.DAYS.toMillis(365), 0);
	}

	public static String userKey(int uses) {
		long now = System.currentTimeMillis();
		// User "001", valid from an hour ago to a day ahead, so it is inside its period when used.
		return key(USER_NAME, "5E6F7A8B", now, "001", now - TimeUnit.HOURS.toMillis(1), now + TimeUnit.DAYS.toMillis(1), uses);
	}

	/** Waits until the server has answered past `before` requests and the app's thread has taken the answer. */
	public static void awaitAnswer(TimeServer server, int before) throws InterruptedException {
		// At most 100 polls of 50 ms, about five seconds, followed by a fixed 200 ms for the
		// answer to be handled.
		for (int i = 0; i < 100 && server.requests.get() <= before; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	public static void advance(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	public Fragment screen() {
		return main.getSupportFragmentManager().findFragmentById(R.id.layout_content);
	}

	public String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	public boolean shown(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	public void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	public void clickKey(int position) {
		AdapterView<?> grid = main.findViewById(R.id.gv_lcok);
		grid.performItemClick(null, position, 0);
		idle();
	}

	public void longClickKey(int position) {
		AdapterView<?> grid = main.findViewById(R.id.gv_lcok);
		// The listener is called directly with a null view; position 0 is the first key in the
		// grid.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
		idle();
	}
}
