/*
 * Renames the administrator key and follows the new name through every place it appears. A blank
 * name is refused with a toast and nothing is stored. A real name is saved under App.ADMIN_NAME +
 * "name" and shown on the rename screen. After going back it also shows as the favourite lock's
 * big label and in the first cell of the key grid.
 */
package com.garveza.Three_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.garveza.App;
import com.garveza.two.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NameThreeFragmentTest {

	@Test
	public void renameShowsOnTheKeyAndTheBigLock() {
		// Position 0 marks the administrator key as the favourite, which is why tv_big_name shows
		// the new name after going back.
		App.prefs().edit().putInt("position", 0).commit();
		App app = App.manageAdminKey(R.id.ll_control_key1_1, "修改钥匙名称");
		assertEquals("BLE:  " + App.ADMIN_NAME, app.text(R.id.tv_ble_name));

		((EditText) app.main.findViewById(R.id.et_name)).setText("   ");
		// Three spaces count as an empty name: the toast appears and the preference stays absent.
		app.click(R.id.tv_xiugai_name);
		assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(App.prefs().getString(App.ADMIN_NAME + "name", null));

		((EditText) app.main.findViewById(R.id.et_name)).setText("前门");
		app.click(R.id.tv_xiugai_name);
		assertEquals("前门", App.prefs().getString(App.ADMIN_NAME + "name", null));
		assertEquals("前门", app.text(R.id.tv_name1));

		app.click(R.id.iv_back);
		assertEquals("前门", app.text(R.id.tv_big_name));
		GridView grid = app.main.findViewById(R.id.gv_lcok);
		// Builds the first grid cell straight from the adapter to read the title it would show.
		assertEquals("前门", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_grid_title))
				.getText().toString());
	}
}
