/*
 * Lets the user add a key either by typing an instruction or by scanning a QR code, and stores it
 * through db before switching to LockFragment without a back-stack entry. Input from either path
 * is converted with utilsDecode.getInstructWithString, and the result must be exactly 72
 * characters. Characters 28–36 become a time, and characters 37–39 are an ID. An ID of "000" is an
 * admin key: scanning adds it through addChaoji, and typing it is refused. Any other ID goes to
 * addPutong only if currentTime, fetched on a background thread, falls within 10 minutes after
 * that time. Duplicates are rejected by comparing the first ten characters against listBlueName,
 * which initData builds.
 */
package com.garveza.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garveza.scanner.CaptureActivity;
import com.garveza.two.R;
import com.garveza.utils.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class AddFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Passed to startActivityForResult for the scanner and matched again in onActivityResult.
	 */
	private static final int SCANNING_REQUEST_CODE = 1;

	@ViewInject(R.id.tv_add_key)
	private TextView tv_add_key;

	@ViewInject(R.id.et_add_01)
	private EditText et_add_01;

	@ViewInject(R.id.iv_add_07)
	private ImageView iv_add_07;

	/**
	 * Ten characters of the saved "phoneNumbers" value, skipping its first character. addChaoji
	 * splices them in place of characters 18–27, so 18 + 10 + 44 keeps the stored code at 72
	 * characters.
	 */
	private String subPhoneNumber;

	/**
	 * Every stored instruction from db.query, loaded once in initData.
	 */
	private List<String> listBlueInstructions;

	/**
	 * The first ten characters of each entry in listBlueInstructions; a new code whose first ten
	 * characters are already here is refused as a duplicate.
	 */
	private ArrayList<String> listBlueName;
	/**
	 * Written by background threads and read on the main thread, hence volatile. While it is still
	 * 0, the window check fails and the time/network toast is shown.
	 */
	private volatile long currentTime;

	@Override
	public View initView() {
		View view = View.inflate(mContext, R.layout.fragment_add, null);
		// Binds the @ViewInject fields from the inflated view; this must run before the listeners
		// below are set on them.
		ViewUtils.inject(this, view);
		// These header views belong to MainActivity and are shared by all fragments, so this
		// screen hides back and refresh itself.
		iv_back.setVisibility(View.GONE);
		tv_head.setText("添加钥匙");
		iv_refresh.setVisibility(View.GONE);

		tv_add_key.setOnClickListener(this);
		iv_add_07.setOnClickListener(this);

		return view;
	}

	@Override
	public void initData() {
		// Runs after initView, because BaseFragment.onCreateView calls initView and then initData.
		subPhoneNumber = sp.getString("phoneNumbers", null).substring(1, 11);
		listBlueInstructions = db.query();
		listBlueName = new ArrayList<String>();
		for (int i = 0; i < listBlueInstructions.size(); i++) {
			String liststring = listBlueInstructions.get(i)
					.substring(0, 10);
			listBlueName.add(liststring);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_add_key:
			// 获取现在时间
			final Thread timeThread = new Thread() {
				public void run() {
					currentTime = utilsDecode.getData();
				};
			};
			timeThread.start();

			String code = et_add_01.getText().toString().trim();
			if (code.length() == 0) {
				ToastUtils.show(mainActivity, "指令不能为空");
				break;
			}

			final String codeString = utilsDecode.getInstructWithString(code);

			// Any conversion result other than 72 characters is rejected before the fixed
			// substring offsets below are used.
			if (codeString.length() != 72) {
				ToastUtils.show(mainActivity, "请输入正确的开锁指令");
				break;
			}
			// 最佳添加钥匙时间,并换算成long
			String yrmdhm = codeString.substring(28, 37);
			// Prepends the first three characters of the current time string and appends "00" to
			// the nine code characters, then converts the result to a long.
			final long validTime = utilsDecode.getTimeWithString(utilsDecode.getTimeStringWithTime(System.currentTimeMillis()).substring(0, 3) + yrmdhm
					+ "00");
			// 用户ID码
			String idMa = codeString.substring(37, 40);
			// Admin keys can only be added by scanning, so typed input with this ID stops here.
			if ("000".equals(idMa)) {
				ToastUtils.show(mainActivity, "请扫描二维码来添加管理员钥匙");
				break;
			} else {
				// 对网络和时间的判断
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// 网络时间还没取到时再等300毫秒
						if (timeThread.isAlive()) {
							// Reposts the same runnable every 300 ms for as long as the time
							// thread is alive, with no limit on attempts.
							new Handler().postDelayed(this, 300);
							return;
						}
						// Strict bounds: with validTime = T, currentTime T+5 min is accepted, and
						// exactly T or T+10 min (600000 ms) is rejected.
						if (!(validTime < currentTime && currentTime < validTime + 10 * 60 * 1000)) {
							ToastUtils.show(mainActivity, "已过了添加钥匙的最佳时间或检查是否有网络");
						} else {

							addPutong(codeString);
						}
					}
				}, 300);
			}
			break;
		case R.id.iv_add_07:
			// Starts refreshing currentTime while the scanner is open; onActivityResult reads it
			// without waiting for this thread.
			new Thread() {
				public void run() {
					currentTime = utilsDecode.getData();
				};
			}.start();
			Intent intentScanner = new Intent();
			intentScanner.setClass(mainActivity, CaptureActivity.class);
			// CLEAR_TOP removes any activities above an existing CaptureActivity instead of
			// stacking another one.
			intentScanner.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intentScanner, SCANNING_REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final String codeString;
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The scanner is expected to return the decoded text under the "result" extra.
				String code = bundle.getString("result");
				if (code != null) {
					codeString = utilsDecode.getInstructWithString(code);

					if (codeString.length() != 72) {
						ToastUtils.show(mainActivity, "请扫描正确的二维码");
						break;
					}
					// 最佳添加钥匙时间,并换算成long
					String yrmdhm = codeString.substring(28, 37);

					// Same time derivation as the typed path: three characters of the current time
					// string, then characters 28–36 of the code, then "00".
					final long validTime = utilsDecode.getTimeWithString(utilsDecode.getTimeStringWithTime(System.currentTimeMillis()).substring(0, 3)
							+ yrmdhm + "00");
					// 用户ID码
					String idMa = codeString.substring(37, 40);
					if ("000".equals(idMa)) {
						// Admin keys skip the time window check entirely.
						addChaoji(codeString);
						break;
					} else {
						if (validTime < currentTime
								&& currentTime < (validTime + 10 * 60 * 1000)) {

							addPutong(codeString);
						} else {
							ToastUtils.show(mainActivity, "已过了添加钥匙的最佳时间或检查是否有网络");
						}
					}
				}
			}
			break;
		}

	}

	/**
	 * Stores an admin key unless its first ten characters are already in listBlueName. Before
	 * storing, characters 18–27 are replaced with subPhoneNumber (18 + 10 + 44 = 72 characters).
	 * Both storing branches then show LockFragment without a back-stack entry.
	 */
	private void addChaoji(String codeString) {

		final String blueMacAddress = codeString.substring(0, 10);

		if (listBlueInstructions.size() == 0 || listBlueInstructions == null) {
			String newsCode = codeString.substring(0, 18) + subPhoneNumber
					+ codeString.substring(28, 72);

			db.add(newsCode);
			startFragment1(new LockFragment());

		} else {

			if (listBlueName.contains(blueMacAddress)) {
				ToastUtils.show(mainActivity, "已有此钥匙，不可重复添加");
			} else {
				String newsCode = codeString.substring(0, 18) + subPhoneNumber
						+ codeString.substring(28, 72);
				db.add(newsCode);
				startFragment1(new LockFragment());
			}
		}
	}

	/**
	 * Stores the code unchanged unless its first ten characters are already in listBlueName. It
	 * then parses the last four characters as a decimal int (for example "0005" gives 5) and saves
	 * that number in sp under characters 10–17 plus "idMa". Non-digit text there makes
	 * Integer.parseInt throw.
	 */
	private void addPutong(String codeString) {

		String blueMa = codeString.substring(10, 18);
		final String blueMacAddress = codeString.substring(0, 10);

		if (listBlueInstructions.size() == 0 || listBlueInstructions == null) {
			db.add(codeString);

			String sub = codeString.substring(68, 72);

			int ciShu = Integer.parseInt(sub);
			// commit writes synchronously, so the value is saved before LockFragment is shown.
			sp.edit().putInt(blueMa + "idMa", ciShu).commit();

			startFragment1(new LockFragment());
		} else {

			if (listBlueName.contains(blueMacAddress)) {
				ToastUtils.show(mainActivity, "已有此钥匙，不可重复添加");
			} else {
				db.add(codeString);
				String sub = codeString.substring(68, 72);

				int ciShu = Integer.parseInt(sub);
				sp.edit().putInt(blueMa + "idMa", ciShu).commit();
				startFragment1(new LockFragment());

			}
		}
	}
}
