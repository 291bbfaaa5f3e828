/*
 * Manages the users of one Bluetooth lock. It lists the users stored for the lock and lets the
 * operator verify the manager password to become manager, disable one user's key, or delete all
 * keys. Each action sets flag, calls startSetting, connects to the MAC saved in sp under blueName
 * + "mac" (or scans for it), and posts timeout message 1 after SCAN_PERIOD. Lock replies reach
 * char6_display through mOnDataAvailable; it cancels the timeout, writes the command that flag
 * selects once the lock first answers, and reports the outcome. Finished or failed steps send
 * message 2 so the handler disconnects.
 */
package com.garveza.Three_fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garveza.fragment.BaseFragment;
import com.garveza.two.R;
import com.garveza.utils.BleClientService;
import com.garveza.utils.BleResponse;
import com.garveza.utils.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class UserThreeFragment extends BaseFragment implements View.OnClickListener {

	@ViewInject(R.id.tv_change_user)
	private TextView tv_change_user;

	@ViewInject(R.id.lv_user)
	private ListView lv_user;

	@ViewInject(R.id.iv_user_del_all)
	private ImageView iv_user_del_all;

	/**
	 * Lock name from the arguments; it prefixes the sp keys, selects database rows, and is matched
	 * against scanned device names.
	 */
	private String blueName;
	/**
	 * Each entry is comma separated as number, name, phone; getView shows all three fields and
	 * deletion sends field 0.
	 */
	private List<String> userNumberList;
	private String password;
	/**
	 * Indexed by position from the arguments; char6_display cuts the phone number and permission
	 * out of that entry.
	 */
	private List<String> listBlueInstructions;
	private MyAdapter adapter;
	private int position;
	/**
	 * Row last tapped for deletion, read only when the lock's reply arrives, so a later tap
	 * replaces it.
	 */
	private int positions;
	/**
	 * One of "yanzhengPassword", "delete" or "deleteAll"; it decides which command is written
	 * after the lock's first reply.
	 */
	private String flag;
	/**
	 * Message 1 means connection timeout and message 2 means disconnect; reply handling is also
	 * posted here so it runs on this handler's thread.
	 */
	private Handler mHandler;
	private boolean mScanning;
	/**
	 * In milliseconds; it is both the scan length and the delay of the timeout message.
	 */
	private static final long SCAN_PERIOD = 6000;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击用户管理界面更换管理员
		case R.id.tv_change_user:
			ll_change_user.setVisibility(View.VISIBLE);
			pop_canvers.setVisibility(View.VISIBLE);
			break;
		// 用户管理点击验证密码完成
		case R.id.tv_change_user_ok:
			closeKeyboard();
			// With Bluetooth off this only turns it on; the password is not read, so the user must
			// tap again.
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			} else {
				flag = "yanzhengPassword";
				// Kept in a field because the reply handler later sends it and compares it to
				// "000000".
				password = et_change_user_password.getText().toString().trim();
				et_change_user_password.setText("");
				// For example "12345" has length 5, so only a toast appears and the dialog stays
				// open.
				if (password.length() < 6) {
					ToastUtils.show(mainActivity, "请输入至少6位密码");
					return;
				}
				ll_change_user.setVisibility(View.GONE);
				startSetting();// 开始设置编码
				// Without a saved MAC, a scan finds the lock by name and saves its MAC; either way
				// message 1 fails the operation after 6 s unless a reply removes it first.
				String address = sp.getString(blueName + "mac", null);
				if (address == null) {
					scanLeDevice(true);
				} else {
					mBLE.connect(address);
				}
				mHandler.sendEmptyMessageDelayed(1, SCAN_PERIOD);
			}
			break;
		// 用户管理点击验证密码取消
		case R.id.tv_change_user_no:
			closeKeyboard();
			et_change_user_password.setText("");
			ll_change_user.setVisibility(View.GONE);
			pop_canvers.setVisibility(View.GONE);
			break;
		// 取消设置
		case R.id.tv_dialog_setting_quxiao:
			quXiao();
			// Removing message 1 first keeps a cancelled operation from later reporting a timeout.
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessage(2);
			break;
		// 删除所有密码
		case R.id.iv_user_del_all:
			// The flag is set before the Bluetooth check, so it changes even when the tap only
			// turns Bluetooth on.
			flag = "deleteAll";// 删除所有用户
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			} else {
				ll_dialog_del_ok_no.setVisibility(View.VISIBLE);
				pop_canvers.setVisibility(View.VISIBLE);
				tv_dialog_del_wenzi.setText("删除以后所有用户将不能开启此门，确定删除?");
			}
			break;
		// 删除ok
		case R.id.tv_dialog_del_ok:
			ll_dialog_del_ok_no.setVisibility(View.GONE);
			pop_canvers.setVisibility(View.GONE);
			startSetting();// 开始设置编码
			// No scan happens here; a MAC is saved only by onLeScan during password verification,
			// so deletion fails until that has succeeded once.
			String address = sp.getString(blueName + "mac", null);
			if (address == null) {
				stopSettingFail("请先更换管理员");
			} else {
				mBLE.connect(address);
				mHandler.sendEmptyMessageDelayed(1, SCAN_PERIOD);
			}
			break;
		// 删除no
		case R.id.tv_dialog_del_no:
			ll_dialog_del_ok_no.setVisibility(View.GONE);
			pop_canvers.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public View initView() {
		View view = View.inflate(mContext, R.layout.fragment_three_user, null);
		ViewUtils.inject(this, view);// 把控件注入，必须写

		iv_back.setVisibility(View.VISIBLE);// 箭头显示出来
		iv_refresh.setVisibility(View.GONE);// 刷新不显示
		tv_head.setText("用户管理");

		tv_change_user.setOnClickListener(this);
		tv_change_user_ok.setOnClickListener(this);
		tv_change_user_no.setOnClickListener(this);
		tv_dialog_setting_quxiao.setOnClickListener(this);
		iv_user_del_all.setOnClickListener(this);
		tv_dialog_del_ok.setOnClickListener(this);
		tv_dialog_del_no.setOnClickListener(this);
		// Without a Looper argument the handler binds to the thread that calls initView.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 连接超时
				case 1:
					mBLE.disconnect();
					stopSettingFail("没有找到您钥匙相对应的锁,请查看...");
					break;
				// 取消操作或设置完成后断开蓝牙
				case 2:
					mBLE.disconnect();// 断开连接
					break;
				default:
					break;
				}
			};
		};
		return view;
	}

	@Override
	public void initData() {
		Bundle bundle = getArguments();
		// The arguments must hold "blueName" and "position"; position indexes
		// listBlueInstructions.
		blueName = bundle.getString("blueName");
		position = bundle.getInt("position");
		// 获取说明书数据并且保存在listBlueInstructions里面,里面有权限等的内容
		listBlueInstructions = db.query();
		mBLE.initialize();
		// Every lock reply is routed to char6_display from here.
		mBLE.setOnDataAvailableListener(mOnDataAvailable);
		// 查询数据库，都有哪些编号的用户，合并成一个集合，传递给适配器
		userNumberList = db.getUserNumberByBle(blueName);// 里面都是编号，确定到底有几个用户
		adapter = new MyAdapter();
		lv_user.setAdapter(adapter);
	}

	/**
	 * Builds one row per entry of userNumberList, inflating a fresh row view on each call.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return userNumberList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = View.inflate(mContext, R.layout.item_userlist, null);
			TextView tv_item_user_number = (TextView) view
					.findViewById(R.id.tv_item_user_number);
			TextView tv_item_user_name = (TextView) view
					.findViewById(R.id.tv_item_user_name);
			TextView tv_item_user_phone = (TextView) view
					.findViewById(R.id.tv_item_user_phone);
			ImageView iv_item_user_del = (ImageView) view
					.findViewById(R.id.iv_item_user_del);
			// For an entry "3,Li,555" the row shows 3, Li and 555; an entry with fewer than three
			// fields throws ArrayIndexOutOfBoundsException.
			tv_item_user_number.setText(userNumberList.get(position).split(",")[0]);
			tv_item_user_name.setText(userNumberList.get(position).split(",")[1]);
			tv_item_user_phone.setText(userNumberList.get(position).split(",")[2]);
			// Holds the row indexes stored by db.addss after a successful single deletion,
			// compared as strings: deleting row 2 stores "2", so row 2 is then drawn grey.
			List<String> sKey = db.getNumberByBle(blueName);
			// 已被删除的用户显示为灰色且不可再点击删除
			if (sKey.size() == 0 && sKey != null) {

			} else {
				if (sKey.contains(position + "")) {
					tv_item_user_number.setTextColor(getResources().getColor(R.color.grey));
					tv_item_user_name.setTextColor(getResources().getColor(R.color.grey));
					tv_item_user_phone.setTextColor(getResources().getColor(R.color.grey));
					iv_item_user_del.setBackgroundResource(R.drawable.user_del_bg02);
					// Consuming every touch keeps the click listener below from firing on a greyed
					// row.
					iv_item_user_del.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
				}
			}
			iv_item_user_del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row is captured at tap time; the deletion itself starts from the
					// tv_dialog_del_ok case.
					positions = position;
					flag = "delete";
					if (!mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.enable();
					} else {
						ll_dialog_del_ok_no.setVisibility(View.VISIBLE);
						pop_canvers.setVisibility(View.VISIBLE);
						tv_dialog_del_wenzi.setText("删除以后对方将不能开启此门，确定删除?");
					}
				}
			});
			return view;
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// 扫描到同名的蓝牙锁
			if (blueName.equals(device.getName())) {
				// 保存mac地址
				sp.edit().putString(blueName + "mac", device.getAddress())
						.commit();
				mBLE.connect(device.getAddress());
				// Stopping after the first match prevents repeated connects from later scan
				// results.
				scanLeDevice(false);
			}

		}
	};

	public void scanLeDevice(final boolean enable) {
		if (enable) {
			// Ends the scan after SCAN_PERIOD if no device with the lock's name was found.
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

	private BleClientService.OnDataAvailableListener mOnDataAvailable = new BleClientService.OnDataAvailableListener() {

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			char6_display(new String(characteristic.getValue()),
					characteristic.getValue(),
					characteristic.getUuid().toString());
		}
	};

	public synchronized void char6_display(final String str, byte[] data,
			String uuid) {
		// 取消超时消息
		mHandler.removeMessages(1);
		if (uuid.equals(BleResponse.UUID_CHAR6)) {
			// 正常返回或电量低时，发送当前操作对应的指令
			if ((data[0] == -112 && data.length == 9)	|| BleResponse.getdianliang().equals(str)) {
				String liststring = listBlueInstructions.get(position);
				// Takes characters 20 to 27; for the permission, characters 37 to 39 get a leading
				// "0", so "abc" becomes "0abc"; an entry shorter than 40 characters throws.
				final String subPhoneNumber = liststring.substring(20, 28);// 获取用户的手机号码
				final String subQuanXian = "0" + liststring.substring(37, 40);// 用户的权限
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						if (BleResponse.getdianliang().equals(str)) {
							ToastUtils.show(mainActivity, "电池电量低,请尽快更换电池!");
						}
						byte[] Data = null;
						//把全部密码  或者是指定用户密码都删除掉
						if ("deleteAll".equals(flag)) { // 删除所有密码
							Data = utilsDecode.deleteAll(subPhoneNumber,subQuanXian);
						} else if ("delete".equals(flag)) { // 删除指定用户密码
							String deleteCoding = userNumberList.get(positions).split(",")[0];// 获取点击位置对应的用户编号
							Data = utilsDecode.deleteSingle(subPhoneNumber,subQuanXian, deleteCoding);
						} else if ("yanzhengPassword".equals(flag)) {// 验证管理员密码
							
							// Verification sends the password length followed by the password.
							Data = utilsDecode.getOldMima(password.length(), password);
						}
						mBLE.writeCharacterstic(Data);
					}
				});
			} else if (BleResponse.getChangeUserPasswordSuccess().equals(str)) {
				String liststring = listBlueInstructions.get(position);
				final String subPhoneNumber = liststring.substring(20, 28);
				final String subQuanXian = "0" + liststring.substring(37, 40);
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						byte[] Data = utilsDecode.getChangeManagerinstructions(
								subPhoneNumber, subQuanXian);
						mBLE.writeCharacterstic(Data);
					}
				});
			} else if (BleResponse.getChangeUserPasswordFail().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingFail("原始密码不正确");
						mHandler.sendEmptyMessage(2);
					}
				});
			}
			// 更换管理员成功
			else if (BleResponse.getChangeUserSuccess().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingSuccess("您已成为管理员");
						if (!sp.getBoolean(blueName + "first", false)) {
							sp.edit().putBoolean(blueName + "first", true).commit();
						}
						// 如果是初始密码,2秒后弹出提示更换密码的对话框
						if ("000000".equals(password)) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									ll_dialog_del_ok_no.setVisibility(View.VISIBLE);
									pop_canvers.setVisibility(View.VISIBLE);
									tv_dialog_del_wenzi.setText("锁的密码过于简单，为了安全起见请及时更换密码!");
									// Temporarily replaces the listeners of the shared dialog
									// buttons; both new listeners restore this fragment as
									// listener so deletion works again.
									tv_dialog_del_ok.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											ll_dialog_del_ok_no.setVisibility(View.GONE);
											pop_canvers.setVisibility(View.GONE);
											// 确定、取消按钮恢复删除用户的监听
											tv_dialog_del_ok.setOnClickListener(UserThreeFragment.this);
											tv_dialog_del_no.setOnClickListener(UserThreeFragment.this);
											// 跳转到设置密码Fragment
											PasswordThreeFragment passwordThreeFragment = new PasswordThreeFragment();
											Bundle bundle = new Bundle();
											bundle.putString("blueName", blueName);
											bundle.putInt("position", position);
											passwordThreeFragment.setArguments(bundle);
											startFragment(passwordThreeFragment);
										}
									});
									tv_dialog_del_no.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											ll_dialog_del_ok_no.setVisibility(View.GONE);
											pop_canvers.setVisibility(View.GONE);
											// 确定、取消按钮恢复删除用户的监听
											tv_dialog_del_ok.setOnClickListener(UserThreeFragment.this);
											tv_dialog_del_no.setOnClickListener(UserThreeFragment.this);
										}
									});
								}
							}, 2000);
						}
						// Disconnect is requested at once, before the delayed prompt appears.
						mHandler.sendEmptyMessage(2);
					}
				});
			} else if (BleResponse.getChangeUserFail().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingFail("设置管理员失败");
						mHandler.sendEmptyMessage(2);
					}
				});
			} else if (BleResponse.getDelUserSuccess().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						// 界面更改第位置的颜色
						String deleteCoding = userNumberList.get(positions).split(",")[0];
						stopSettingSuccess("已将"+deleteCoding+"号钥匙禁用");
						// 数据库记录此蓝牙锁被删除的用户编号
						db.addss(positions + "", blueName);
						adapter.notifyDataSetChanged();
						mHandler.sendEmptyMessage(2);
					}
				});
			} else if (BleResponse.getDelUserFail().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingFail("删除指定钥匙失败");
						mHandler.sendEmptyMessage(2);
					}
				});
			} else if (BleResponse.getDelUserAllSuccess().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingSuccess("成功删除所有钥匙");
						// 删除用户并把id编码重置为1
						db.deleteAll(blueName);
						db.updateId(blueName, 1);
						db.deleteAlls(blueName);//更新保存存储了被删除的用户编号的数据库。把上一次的数据删去。
						userNumberList = db.getUserNumberByBle(blueName);
						adapter.notifyDataSetChanged();
						mHandler.sendEmptyMessage(2);
					}
				});
			} else if (BleResponse.getDelUserAllFail().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingFail("删除所有钥匙失败");
						mHandler.sendEmptyMessage(2);
					}
				});
			} else if (BleResponse.getMeiDian().equals(str)) {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingFail("电池已没电，请更换电池");
						mHandler.sendEmptyMessage(2);
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public synchronized void run() {
						stopSettingFail("返回错数据");
						mHandler.sendEmptyMessage(2);
					}
				});
			}
		}
	}

}
