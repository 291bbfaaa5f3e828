/*
 * Runs a BLE exchange that authorizes or clears a card device. A tap on either button scans for a
 * peripheral named YDKEY, connects to it and arms a 6-second timeout message. Each characteristic
 * read comes back through mOnDataAvailable into char6_display, which cancels the timeout and
 * matches the reply against BleResponse strings. From that match it either sends the next command
 * or ends with a success or failure message. The flag set on the tap decides which command follows
 * the connect reply, and initData must have loaded the instruction list and registered the
 * listener before any reply arrives.
 */
package com.garveza.Three_fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.garveza.fragment.BaseFragment;
import com.garveza.two.R;
import com.garveza.utils.BleClientService;
import com.garveza.utils.BleResponse;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class AccreditBleThreeFragment extends BaseFragment implements View.OnClickListener {

	@ViewInject(R.id.tv_accredit_ble)
	private TextView tv_accredit_ble;
	@ViewInject(R.id.tv_clean_ble)
	private TextView tv_clean_ble;

	private String blueName;
	/**
	 * Index into listBlueInstructions selecting the instruction string whose fixed fields build
	 * the commands.
	 */
	private int position;
	private List<String> listBlueInstructions;

	private Handler mHandler;
	private boolean mScanning;
	// 搜索设备的时间，搜索扫描6s,超时后，停止搜索
	private static final long SCAN_PERIOD = 6000;
	/**
	 * Per-device card counter read from the database, used to number the stored card record.
	 */
	private int oldGeshu;
	/**
	 * Set on each tap so a later reply knows whether to authorize or clear.
	 */
	private String flag;
	
	@Override
	public void onClick(View v) {
		// When the adapter is off, the tap only turns it on; the user must tap again to start an
		// operation.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		} else {
			startSetting();
		switch (v.getId()) {
		case R.id.tv_dialog_setting_quxiao:
			quXiao();
			// Removing message 1 before sending 2 keeps the pending timeout from later reporting
			// "card not found" after a cancel.
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessage(2);
			break;

		case R.id.tv_accredit_ble:
			flag = "SHOUQUAN";   //授权
			scanLeDevice(true);
			// This timeout fires only if no reply reaches char6_display within SCAN_PERIOD, since
			// any reply removes message 1.
			mHandler.sendEmptyMessageDelayed(1, SCAN_PERIOD);
			break;
		case R.id.tv_clean_ble:
			flag = "QINGKONG";    //清空
			scanLeDevice(true);
			mHandler.sendEmptyMessageDelayed(1, SCAN_PERIOD);
			break;
		default:
			break;
		}
		}
		
	}

	@Override
	public View initView() {
		View view = View.inflate(mContext,
				R.layout.fragment_three_accredit_ble, null);
		ViewUtils.inject(this, view);
		iv_back.setVisibility(View.VISIBLE);
		iv_refresh.setVisibility(View.GONE);
		tv_head.setText("蓝牙卡授权");
		tv_accredit_ble.setOnClickListener(this);
		tv_clean_ble.setOnClickListener(this);
		tv_dialog_setting_quxiao.setOnClickListener(this);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what 1 is the timeout with a failure message; what 2 is a plain disconnect sent
				// after each finished or failed exchange.
				switch (msg.what) {
				case 1:
					mBLE.disconnect();
					stopSettingFail("没有找到蓝牙卡,请查看...");
					break;
				case 2:
					mBLE.disconnect();
					break;
				default:
					break;
				}
			}
		};
		return view;
	}

	@Override
	public void initData() {
		Bundle bundle = getArguments();
		// The arguments bundle must carry blueName and position; a null bundle throws here.
		blueName = bundle.getString("blueName");
		position = bundle.getInt("position");
		listBlueInstructions = db.query();
		mBLE.initialize();
		mBLE.setOnDataAvailableListener(mOnDataAvailable);
	}

	// 搜索设备的回调函数：扫描低功耗设备
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Devices are matched by advertised name only; the first YDKEY seen is connected and
			// scanning stops.
			if (("YDKEY").equals(device.getName())) {
					mBLE.connect(device.getAddress());
					scanLeDevice(false);
			}
		}
	};

	public void scanLeDevice(boolean enable) {

		if (enable) {
			// Stops the scan after SCAN_PERIOD even if no device matched.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mainActivity.invalidateOptionsMenu();
				}
			}, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		mainActivity.invalidateOptionsMenu();
	}

	public synchronized void char6_display(String str, byte[] data, String uuid) {
		mHandler.removeMessages(1);

		// 从指令字符串中按固定位置截取手机号、ID码和权限
		String liststring = listBlueInstructions.get(position);
		// The instruction string must be at least 40 characters or these calls throw. The ID is
		// characters 10–17, the phone 20–27, and the permission is "0" plus characters 37–39,
		// giving four characters.
		final String subPhoneNumber = liststring.substring(20, 28);
		final String IDma = liststring.substring(10, 18);
		final String subQuanXian = "0" + liststring.substring(37, 40);
		// Stored under the key blueName + "mac"; when it is absent, the second authorization step
		// fails with a prompt to set an administrator.
		final String mac = sp.getString(blueName + "mac", null);

		if (uuid.equals(BleResponse.UUID_CHAR6)) {
			// Replies are compared as whole strings. Authorizing needs two device replies,
			// success1 then success2, while clearing needs one.
			if (BleResponse.getConnBleSuccess().equals(str)) {
				mHandler.post(new Runnable() {
					
					@Override
					public synchronized void run() {
						if ("SHOUQUAN".equals(flag)) {
							mBLE.writeCharacterstic(utilsDecode.getClipOrderWithString_Click(subPhoneNumber, IDma));
						} else if ("QINGKONG".equals(flag)) {
							mBLE.writeCharacterstic(utilsDecode.getClipEmptyWithString_Click());
						}
					}
				});
			} else if (BleResponse.getAccreditBleSuccess1().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						if (mac != null) {
							mBLE.writeCharacterstic(utilsDecode
									.getClipOrderWithString2_Click(mac,
											subQuanXian));
						} else {
							stopSettingFail("请先设置管理员");
							mHandler.sendEmptyMessage(2);
						}
					}
				});
			} else if (BleResponse.getAccreditBleFail().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingFail("授权蓝牙卡失败");
						mHandler.sendEmptyMessage(2);
					}
				});
			} else if (BleResponse.getAccreditBleSuccess2().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingSuccess("授权蓝牙卡成功");
						mHandler.sendEmptyMessage(2);
						addBleka();
					}
				});
			} else if (BleResponse.getCleanBleSuccess().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingSuccess("清空蓝牙卡成功");
						mHandler.sendEmptyMessage(2);
					}
				});
			} else if (BleResponse.getCleanBleFail().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingFail("清空蓝牙卡失败");
						mHandler.sendEmptyMessage(2);
					}
				});
			}else {
				// Unlike the other branches, this runs on the calling thread rather than through
				// mHandler.
				stopSettingFail("返回数据不对");
				mHandler.sendEmptyMessage(2);
			}
		}

	}

	private void addBleka() {
		List<String> listBle = db.queryble();
		// A counter row for this device must exist before a card record can be numbered.
		if (listBle.contains(blueName)) {
			oldGeshu = db.getgeshuByUserBle(blueName);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 编号补零为三位
					String ID1 = null;
					// Example: counter 7 gives "007", 42 gives "042", 123 gives "123".
					if (String.valueOf(oldGeshu).length() == 1) {
						ID1 = "00" + oldGeshu;
					} else if (String.valueOf(oldGeshu).length() == 2) {
						ID1 = "0" + oldGeshu;
					} else if (String.valueOf(oldGeshu).length() == 3) {
						ID1 = oldGeshu + "";
					}
					db.adds((ID1 + "," + "蓝牙卡" + "," + "111"), blueName);
					// The counter is incremented and written back so the next card gets the next
					// number.
					oldGeshu++;
					db.updateId(blueName, oldGeshu);
				}
			}, 500);
		} else {
			// The first card for this device creates the counter at 1, then is stored as 001.
			db.addId(1, blueName);
			// The recursive call relies on queryble now listing blueName, so it takes the delayed
			// path with counter 1.
			addBleka();
		}

	}
	
	private BleClientService.OnDataAvailableListener mOnDataAvailable = new BleClientService.OnDataAvailableListener() {

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// The bytes become a String in the platform default charset so they can be compared
			// with BleResponse values.
			char6_display(new String(characteristic.getValue()),
					characteristic.getValue(), characteristic.getUuid()
							.toString());
		}
	};
	
	
}
