/*
 * Changes a lock's door password over Bluetooth LE in two steps. A tap validates the input,
 * connects to the MAC address stored for this lock, and arms a 6-second timeout. Each
 * characteristic read goes to char6_display, which cancels that timeout and moves through the
 * exchange. initView must run first because it creates mHandler, and initData registers the read
 * listener.
 */
package com.garveza.Three_fragment;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garveza.fragment.BaseFragment;
import com.garveza.two.R;
import com.garveza.utils.BleClientService;
import com.garveza.utils.BleResponse;
import com.garveza.utils.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 修改开门密码的fragment
 */
public class PasswordThreeFragment extends BaseFragment implements View.OnClickListener {
	
	@ViewInject(R.id.tv_change_password)	
	private TextView tv_change_password;
	/**
	 * Index into listBlueInstructions, taken from the fragment arguments.
	 */
	private int position;
	@ViewInject(R.id.et_password)
	private EditText et_password;
	
	private String blueName;
	private List<String> listBlueInstructions;
	private Handler mHandler;
	/**
	 * Captured on tap and read again later, when the second step's write is built.
	 */
	private String password;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_change_password:
			closeKeyboard();
    		// If Bluetooth is off, it is only switched on, so the user must tap again.
    		if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
				return;
			}
    		password = et_password.getText().toString().trim();
			// Shorter input is rejected, for example "12345" with 5 characters.
			if (password.length()<6) {
				ToastUtils.show(mainActivity, "密码不能少于6位");
				return;
			}
    		startSetting();
			//自动连接
			String mac= sp.getString(blueName+"mac", null);
			if (mac!=null) {
				mBLE.connect(mac);
			}else{
				stopSettingFail("请先更换管理员");
				return;
			}
			//超时用
			mHandler.sendEmptyMessageDelayed(1, 6*1000);//6秒
			break;
		case R.id.tv_dialog_setting_quxiao:
			quXiao();
			//超时用
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessage(2);
			break;
		default:
			break;
		}
	}
	
	
	//设置修改密码的监听
    private BleClientService.OnDataAvailableListener mOnDataAvailable = new BleClientService.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            char6_display(new String(characteristic.getValue()),characteristic.getValue(),characteristic.getUuid().toString());
        }
    };
    
	@SuppressWarnings("deprecation")
	@Override
	public View initView() {
		View view = View.inflate(mContext, R.layout.fragment_three_password, null);

		ViewUtils.inject(this, view);
		
		iv_back.setVisibility(View.VISIBLE);
		iv_refresh.setVisibility(View.GONE);
		tv_head.setText("修改开门密码");
		
		//点击事件
		tv_change_password.setOnClickListener(this);
		tv_dialog_setting_quxiao.setOnClickListener(this);
		
		//超时用
		mHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					mBLE.disconnect();
					stopSettingFail("没有找到您钥匙相对应的锁,请查看...");
					break;
				case 2:
					mBLE.disconnect();
					break;
				}
			}
		};
		return view;
	}

	@Override
	public void initData() {
		Bundle bun=getArguments();
		blueName=bun.getString("blueName");
		position=bun.getInt("position");
		// Entries are indexed by position in char6_display.
		listBlueInstructions = db.query();
		mBLE.initialize();
		mBLE.setOnDataAvailableListener(mOnDataAvailable);//设置数据监听
	}
	
	/**
	 * 修改密码用
	 */
	public synchronized void char6_display(String str, byte[] data, String uu) {
		// Any read cancels the timeout, including reads from other UUIDs.
		mHandler.removeMessages(1);
		if (uu.equals(BleResponse.UUID_CHAR6)) {
			// && binds tighter than ||, so this matches either a 9-byte frame starting 0x90 or the
			// battery-low reply.
			if (data[0] == (byte)0x90&&data.length==9||BleResponse.getdianliang().equals(str)) {
				//获取当前位置车锁的电话号码
				final String subPhoneNumber=listBlueInstructions.get(position).substring(20, 28);
				//修改密码一
				mHandler.post(new Runnable() {//运行在主线程
					public synchronized void run() {
						if(BleResponse.getdianliang().equals(str)){
							 ToastUtils.show(mainActivity, "电池电量低,请尽快更换电池!");
						}
						byte[] Data = utilsDecode.xiugaiPassword1(subPhoneNumber);
						mBLE.writeCharacterstic(Data);
					}
				});
			}else if (BleResponse.getChangePasswordSuccess1().equals(str)){
				// After step one succeeds, sends the password and its length, writing directly on
				// the callback thread.
				byte[] Data = utilsDecode.xiugaiPassword2(password.length(), password);
				mBLE.writeCharacterstic(Data);
			}else if (BleResponse.getChangePasswordFail1().equals(str)){
				// Result branches post to the main thread for the UI, then send message 2 to
				// disconnect.
				mHandler.post(new Runnable() {//运行在主线程
					public synchronized void run() {
						stopSettingFail("您还不是管理员,请先更换锁芯!");
						mHandler.sendEmptyMessage(2);
					}
				});
			}else if( BleResponse.getChangePasswordSuccess2().equals(str) ){
				mHandler.post(new Runnable() {//运行在主线程
					public synchronized void run() {
						stopSettingSuccess("修改密码成功");
						mHandler.sendEmptyMessage(2);
					}
				});
			}else if( BleResponse.getChangePasswordFail2().equals(str) ){
				mHandler.post(new Runnable() {//运行在主线程
					public synchronized void run() {
						stopSettingFail("更换密码失败,请重试");
						mHandler.sendEmptyMessage(2);
					}
				});
			}
		}
	}
	
	
}
