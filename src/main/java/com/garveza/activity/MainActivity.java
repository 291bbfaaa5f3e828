/*
 * Main screen that swaps three fragments into layout_content from its three bottom buttons,
 * starting on LockFragment. It owns a ShakeUtils whose sensor listening follows onResume and
 * onPause. Once posted on handlers, its countdown Runnable decrements recLen each second and
 * writes it into the grant dialog, then hides that dialog and its cover at zero.
 */
package com.garveza.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.garveza.fragment.AddFragment;
import com.garveza.fragment.LockFragment;
import com.garveza.fragment.SettingFragment;
import com.garveza.two.R;
import com.garveza.utils.ShakeUtils;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	public ShakeUtils mShakeUtils;

	// 授权二维码有效时间倒计时(秒)
	public int recLen;
	public Handler handlers = new Handler();
	public Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The decrement comes before the display, so a run with recLen at 600 shows 599;
			// reposting stops once it reaches zero.
			recLen--;
			((TextView) findViewById(R.id.tv_dialog_accredit_time)).setText("有效时间还剩" + recLen + "秒");
			if (recLen > 0) {
				handlers.postDelayed(this, 1000);
			} else {
				findViewById(R.id.ll_dialog_accredit_user).setVisibility(View.GONE);
				findViewById(R.id.pop_canvers).setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mShakeUtils = new ShakeUtils(this);
		findViewById(R.id.bt_lock).setOnClickListener(this);
		findViewById(R.id.bt_add).setOnClickListener(this);
		findViewById(R.id.bt_setting).setOnClickListener(this);
		showFragment(new LockFragment());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_lock:
			showFragment(new LockFragment());
			break;
		case R.id.bt_add:
			showFragment(new AddFragment());
			break;
		case R.id.bt_setting:
			showFragment(new SettingFragment());
			break;
		}
	}

	private void showFragment(Fragment fragment) {
		// Each tap builds a new fragment and replace drops the previous one, so no fragment state
		// survives switching.
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_content, fragment).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mShakeUtils.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mShakeUtils.onPause();
	}
}
