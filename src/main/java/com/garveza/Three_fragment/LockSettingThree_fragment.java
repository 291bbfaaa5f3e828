/*
 * Drives one lock's settings screen over Bluetooth LE. Each button records the wanted operation in
 * flag, connects to the lock address saved for blueName, and arms a six-second timeout on
 * mHandler. Notifications from the lock reach char6_display through mOnDataAvailable, which
 * cancels the timeout, sends the command chosen by flag once the lock reports ready, and turns the
 * lock's reply into a success or failure message. Firmware upgrade is a longer exchange in which
 * each acknowledgement makes char6_display send the next line of a raw resource, tracked by
 * splits, lineIndex and FIRST. Message 2 on mHandler ends an operation by disconnecting and
 * resetting that upgrade state.
 */
package com.garveza.Three_fragment;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garveza.fragment.BaseFragment;
import com.garveza.two.R;
import com.garveza.utils.BleClientService;
import com.garveza.utils.BleResponse;
import com.garveza.utils.ToastUtils;
import com.garveza.utils.TxtReader;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.InputStream;
import java.util.List;

public class LockSettingThree_fragment extends BaseFragment implements View.OnClickListener{
	@ViewInject(R.id.tv_lock_setting_zidong)
	private TextView tv_lock_setting_zidong;
	@ViewInject(R.id.tv_lock_setting_shoudong)
	private TextView tv_lock_setting_shoudong;
	@ViewInject(R.id.tv_lock_setting_jiaozheng)
	private TextView tv_lock_setting_jiaozheng;
	@ViewInject(R.id.tv_lock_setting_huoqu)
	private TextView tv_lock_setting_huoqu;
	@ViewInject(R.id.tv_lock_setting_shengji)
	private TextView tv_lock_setting_shengji;
	@ViewInject(R.id.ll_lock_setting_current)
	private LinearLayout ll_lock_setting_current;
	@ViewInject(R.id.tv_lock_setting_current)
	private TextView tv_lock_setting_current;
	
	/**
	 * Prefix of the preference keys; the lock address is read from blueName plus "mac".
	 */
	private String blueName;
	/**
	 * Records from the local database; the entry at position supplies the two fields sent with the
	 * manual and automatic lock commands.
	 */
	private List<String> listBlueInstructions;
	private int position;
    private Handler mHandler;
    /**
     * Chooses which command char6_display sends when the lock reports ready; stays null until a
     * button sets it, and then nothing is sent.
     */
    private String flag;
    /**
     * Written by the worker thread in onClick and read on the handler's thread, so volatile makes
     * the new value visible there.
     */
    private volatile String currentTime;
    /**
     * Network time fetched for calibration; 0 means it has not arrived yet.
     */
    private volatile long datas;
    
	@Override
	public void onClick(View v) {
		// Only the enable request is made here; the user has to click again once Bluetooth is on,
		// because nothing retries the operation.
		if (!mBluetoothAdapter.isEnabled()) {  //蓝牙未打开时先打开蓝牙
			mBluetoothAdapter.enable();
		} else{
			startSetting();
			// Without a stored address for this key no connection is attempted and the operation
			// fails at once.
			String mac=sp.getString(blueName+"mac",null);
			if (mac==null) {
				stopSettingFail("请先更换管理员");
			} else {
				switch (v.getId()) {
				case R.id.tv_lock_setting_zidong://自动落锁
					flag="ZIDONG";
					mBLE.connect(mac);
					// Message 1 fires after 6 s unless char6_display removes it on the first
					// notification, so a lock that never answers ends as a failure.
					mHandler.sendEmptyMessageDelayed(1, 6000);
					break;
				case R.id.tv_lock_setting_shoudong://手动落锁
					flag="SHOUDONG";
					mBLE.connect(mac);
					mHandler.sendEmptyMessageDelayed(1, 6000);
					break;
				case R.id.tv_lock_setting_jiaozheng://校准时间
					// The network time is fetched on a worker thread. The connect step below waits
					// 300 ms and treats datas still at 0 as no network. A slower fetch therefore
					// counts as a failure; datas is cleared first so an earlier run's time is not
					// taken, and set after currentTime so the command never sees it unset.
					datas = 0;
					new Thread(){
						public void run() {
							long time = utilsDecode.getData();
							currentTime = utilsDecode.getTimeStringWithTime(time).substring(2, 14);
							datas = time;
						}}.start();
					mHandler.postDelayed(new Runnable(){
					      @Override
					      public void run() {
					    	   if (datas==0) {
					    		   stopSettingFail("当前没有网络，请查看网络后重试");
							} else {
								flag="JIAOZHUN";
								mBLE.connect(mac);
								mHandler.sendEmptyMessageDelayed(1, 6000); 
							}
					      }
					    },300);
					break;
				case R.id.tv_lock_setting_huoqu://获取时间
					flag="HUOQU";
					mBLE.connect(mac);
					mHandler.sendEmptyMessageDelayed(1, 6000);
					break;
				case R.id.tv_lock_setting_shengji://锁的升级
					flag="SHENGJI";
					mBLE.connect(mac);
					mHandler.sendEmptyMessageDelayed(1, 6000); 
					break;
				// Cancel is reached only with Bluetooth on and a stored address; it drops the
				// pending timeout so no late failure is reported, and message 2 disconnects and
				// resets upgrade progress.
				case R.id.tv_dialog_setting_quxiao://取消操作后
					quXiao();
					mHandler.removeMessages(1);
					mHandler.sendEmptyMessage(2);
				default:
					break;
				}
			}
		}
	}

	@Override
	public View initView() {
		View view=View.inflate(mContext, R.layout.fragment_three_lock_setting, null);
		ViewUtils.inject(this, view);
		iv_back.setVisibility(View.VISIBLE);
		iv_refresh.setVisibility(View.GONE);
		tv_head.setText("门锁设置");
		tv_lock_setting_zidong.setOnClickListener(this);
		tv_lock_setting_shoudong.setOnClickListener(this);
		tv_lock_setting_jiaozheng.setOnClickListener(this);
		tv_lock_setting_huoqu.setOnClickListener(this);
		tv_dialog_setting_quxiao.setOnClickListener(this);
		tv_lock_setting_shengji.setOnClickListener(this);
		// Built on the thread running initView, so its messages and every Runnable that
		// char6_display posts run there, where the views can be touched; onClick and char6_display
		// need it set first.
		mHandler=new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Timeout armed in onClick: no notification came within 6 s.
				case 1:
					mBLE.disconnect();
					stopSettingFail("没有找到您钥匙相对应的锁,请查看...");
					break;
				// Common end of every operation; lineIndex goes back to 1 and FIRST to true so a
				// later upgrade starts again after the first address line.
				case 2:
					mBLE.disconnect();
					lineIndex=1;
					FIRST=true;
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
		Bundle bundle=getArguments();
		// The arguments must carry both blueName and position; position indexes
		// listBlueInstructions in char6_display.
		blueName=bundle.getString("blueName");//拿到每个BLE name;
		position=bundle.getInt("position");//拿到每个BLE的下标
		//获取数据库中所有的历史钥匙
		listBlueInstructions = db.query();
	    //获取本地适配器参数
		mBLE.initialize();
        //添加讯息监听器
		mBLE.setOnDataAvailableListener(mOnDataAvailable);
	}
	  //服务回调函数
    private BleClientService.OnDataAvailableListener mOnDataAvailable = new BleClientService.OnDataAvailableListener() {  
        @Override  
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { 
            // The value is passed both as a String, for comparison with the BleResponse constants,
            // and as raw bytes, for the length and header checks.
            char6_display(new String(characteristic.getValue()), characteristic.getValue(), characteristic.getUuid().toString());
        }  
    };  
    /**
     * Lines of the upgrade file; null until the lock reports that the upgrade has started.
     */
    private String[] splits;
    private int lineIndex=1;
    /**
     * Whether the next data line shorter than 16 bytes must be padded.
     */
    private Boolean FIRST = true; 
    
    public synchronized void  char6_display(final String response,final byte[] data,final String uuid) {
    	// Any notification counts as an answer and cancels the timeout, even one that is not
    	// recognised below.
    	mHandler.removeMessages(1);
    	// The record must be at least 40 characters, or substring throws; subQuanXian is always
    	// "0" plus three characters, four in all.
    	final String liststring=listBlueInstructions.get(position);
    	final String subPhoneNumber = liststring.substring(20, 28);//初始化电话号码
        //初始化权限
        final String subQuanXian = "0"+liststring.substring(37, 40);
        // Notifications from any other characteristic are ignored.
        if (uuid.equals(BleResponse.UUID_CHAR6)) {
        	Log.w("zxc", "data=====>"+utilsDecode.getStringWithByte(data));
        	// The lock is ready when it sends a 9-byte packet starting 0x90, the low-battery
        	// response or the connect-success response; && binds tighter than ||, so the length
        	// check applies only to the first case.
        	if ((data.length==9) && (data[0] == (byte) 0x90)|| BleResponse.getdianliang().equals(response) || BleResponse.getConnBleSuccess().equals(response)) {
							mHandler.post(new Runnable() {              
				                  @Override  
				                  public synchronized void run() {  
				                	    // Low battery only warns; the command for flag is still
				                	    // sent in the same run.
				                	    if (BleResponse.getdianliang().equals(response)) {
											ToastUtils.show(mainActivity, "电池电量低,请尽快更换电池!");
										}								
										if ("SHOUDONG".equals(flag)) {
										    mBLE.writeCharacterstic(utilsDecode.getOrderManual_Click(subPhoneNumber, subQuanXian));
											Log.w("zxc", "data1=====>"+utilsDecode.getStringWithByte(utilsDecode.getOrderManual_Click(subPhoneNumber, subQuanXian)));
						            	} else if ("ZIDONG".equals(flag)) {
											mBLE.writeCharacterstic(utilsDecode.getOrderAutomatic_Click(subPhoneNumber, subQuanXian));
											Log.w("zxc", "data1=====>"+utilsDecode.getStringWithByte(utilsDecode.getOrderAutomatic_Click(subPhoneNumber, subQuanXian)));
						            	} else if ("HUOQU".equals(flag)) {
						            		mBLE.writeCharacterstic(utilsDecode.generateVerifyAndJoint(BleResponse.getHuoQuTime()));
											Log.w("zxc", "data1=====>"+utilsDecode.getStringWithByte(utilsDecode.generateVerifyAndJoint(BleResponse.getHuoQuTime())));
		            					} else if ("JIAOZHUN".equals(flag)) {
		            						// currentTime was set by the worker thread before
		            						// datas, and connecting only happens once datas is
		            						// non-zero, so it holds the fetched time.
		            						mBLE.writeCharacterstic(utilsDecode.getTimeSetting_Click(currentTime));
											Log.w("zxc", "data1=====>"+utilsDecode.getStringWithByte(utilsDecode.getTimeSetting_Click(currentTime)));
				                	    } else if ("SHENGJI".equals(flag)) {
				                	    	mBLE.writeCharacterstic(utilsDecode.generateVerifyAndJoint(BleResponse.getShengJi()));
											Log.w("zxc", "=========>"+utilsDecode.getStringWithByte(utilsDecode.generateVerifyAndJoint(BleResponse.getShengJi())));
				                	    }                                        
				                  }  
				              }); 
        	} else if (BleResponse.getZiDongSuccess().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingSuccess("自动落锁设置成功");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 
        	} else if (BleResponse.getZiDongFail().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingFail("自动落锁设置失败");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 
        	}	else if (BleResponse.getShouDongSuccess().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingSuccess("手动落锁设置成功");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 
        	}	else if (BleResponse.getShouDongFail().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingFail("手动落锁设置失败");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 
        	} else if (BleResponse.getMeiDian().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingFail("电池已没电，请更换电池");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 
        	} else if (data.length==7 && (data[0] == (byte) 0x90)) {//获取锁时间
        		 mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() { 
	                	  byte[]   names = new byte[] {data[1],data[2],data[3],data[4],data[5],data[6]};
	                	  String currentTime = utilsDecode.getCurrentTime(utilsDecode.getTimeWithString("20"+utilsDecode.getStringWithByte(names)));// 锁返回的时间
								tv_lock_setting_current.setText("锁的当前时间    " + currentTime);
								ll_lock_setting_current.setBackgroundResource(R.drawable.door_title_bg);
								stopSettingSuccess("获取时间成功");
								mHandler.sendEmptyMessage(2);
	                  }  
	              });  
        	} else if (BleResponse.getHuoQuTimeFail().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingFail("获取锁时间失败");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 
        	} else if (BleResponse.getJiaoZhunTimeSuccess().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() { 
			                	        // Shows datas, the network time that was sent, not a time
			                	        // read back from the lock.
			                	        tv_lock_setting_current.setText("锁的当前时间    "+utilsDecode.getCurrentTime(datas));
 	         				ll_lock_setting_current.setBackgroundResource(R.drawable.door_title_bg);
			                	  stopSettingSuccess("校准时间成功");
	      	                      mHandler.sendEmptyMessage(2);
	                  }  
	              });  
        	}  else if (BleResponse.getJiaoZhunTimeFail().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingFail("校准时间失败");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 
        	} else if (BleResponse.getShengJiOneFail().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingFail("更新程序失败");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 
        	} else if (BleResponse.getShengJiStart().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
		                    InputStream inputStream = getResources().openRawResource(R.raw.j);// 得到资源中的Raw数据流
							String string = TxtReader.getString(inputStream);// 得到字符串
							splits = string.split("\n");
							byte[] NUMBER_OF_A_GROUP_BYTE = new byte[3];
							byte[] address_byte;		
							byte[] sendnumber;
							address_byte = utilsDecode
									.getByteArray(splits[0]
											.substring(1, 5));
							// The address command is 0x40 followed by the two address bytes,
							// wrapped by getUpdateCheck before sending.
							NUMBER_OF_A_GROUP_BYTE[0] = (byte) 0x40;
							NUMBER_OF_A_GROUP_BYTE[1] = address_byte[0];  //是地址  
							NUMBER_OF_A_GROUP_BYTE[2] = address_byte[1];
							sendnumber = utilsDecode.getUpdateCheck(NUMBER_OF_A_GROUP_BYTE);
							mBLE.writeCharacterstic(sendnumber);
							Log.w("zxc", "=========>"+utilsDecode.getStringWithByte(sendnumber));
	                  }  
	              }); 
        	} else if (BleResponse.getShengJiOneZhengQue().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {      
	                	  // Ignores an acknowledgement that arrives before the upgrade started or
	                	  // after the last line, which would otherwise index past splits.
	                	  if (splits == null || lineIndex >= splits.length) {
	                		  return;
	                	  }
	                	  // Lines containing "@" carry a new address, read from characters 1 to 4
	                	  // as on the first line.
	                	  if(splits[lineIndex].contains("@"))
	              		{ 
		              	byte[] NUMBER_OF_A_GROUP_BYTE = new byte[3];
		              	byte[] address_byte;
		              	byte[] sendnumber;
		              	address_byte = utilsDecode.getByteArray(splits[lineIndex].substring(1,5));
		              	NUMBER_OF_A_GROUP_BYTE[0]=(byte) 0x40;
		              	NUMBER_OF_A_GROUP_BYTE[1]=address_byte[0];
		              	NUMBER_OF_A_GROUP_BYTE[2]=address_byte[1];
		              	sendnumber = utilsDecode.getUpdateCheck(NUMBER_OF_A_GROUP_BYTE);
		              	mBLE.writeCharacterstic(sendnumber);
		              	Log.w("zxc", "=========>"+utilsDecode.getStringWithByte(sendnumber));
		              	// FIRST is set again for a high address byte below 0xF7, compared unsigned
		              	// through & 0xFF, and for exactly 0xFF 0xD0; for example 0x20 sets it,
		              	// while 0xF8 0x00 leaves it as it was.
		              	if((NUMBER_OF_A_GROUP_BYTE[1]&0xFF)<0xF7)//f7  
		              	{
		              		FIRST = true;
		              	}
		              	else if   (NUMBER_OF_A_GROUP_BYTE[1]==(byte)0xFF)
		              	{
		              		if(NUMBER_OF_A_GROUP_BYTE[2]==(byte)0xD0)//D0   
							{
		              			FIRST = true;  
							}
		              	}

		              	lineIndex=lineIndex+1;  
		              }
		              else if(splits[lineIndex].contains("q"))
		              {
		              	byte[] sendnumber = new byte[3];
		              	sendnumber[0] = (byte) 0x80;
		              	sendnumber[1] = (byte) 0x71;
		              	sendnumber[2] = (byte) 0xF1;
		              	mBLE.writeCharacterstic(sendnumber);
		              	Log.w("zxc", "=========>"+utilsDecode.getStringWithByte(sendnumber));
		              	lineIndex=1;
		              	FIRST= true;
		              }		            
		              else
		              {
		              	// Any other line is data, converted to bytes by getByteArray.
		              	byte[] sendnumber1 = new byte[16];
		              	byte[] sendnumber;
		              	sendnumber=utilsDecode.getByteArray(splits[lineIndex]);
		              	// For example a 10-byte line while FIRST is true: bytes 0 to 9 are copied,
		              	// 10 to 15 become 0xFF and 16 bytes are sent. FIRST then turns false, so
		              	// later short lines go unpadded until an address line sets it again.
		              	if(sendnumber.length<16&&FIRST)
		              	{
		              		for(int i=0;i<sendnumber.length;i++)
		              		{
		              			sendnumber1[i]=sendnumber[i];
		              		}
		              		for(int i=0;i<16-sendnumber.length;i++)
		              		{
		              			sendnumber1[sendnumber.length+i]=(byte) 0xFF;
		              		}
		              		mBLE.writeCharacterstic(utilsDecode.getUpdateCheck(sendnumber1));
		              		Log.w("zxc", "=========>"+utilsDecode.getStringWithByte(utilsDecode.getUpdateCheck(sendnumber1)));
		              		FIRST = false;     
		              	}
		              	else
		              	{
		              		mBLE.writeCharacterstic(utilsDecode.getUpdateCheck(sendnumber));
		              		Log.w("zxc", "=========>"+utilsDecode.getStringWithByte(utilsDecode.getUpdateCheck(sendnumber))+"==="+lineIndex);
		              	}
		              	// Each acknowledgement sends exactly one line, so the index moves forward
		              	// only after a send.
		              	lineIndex=lineIndex+1;   
		              }
	                  }  
	              }); 
        	} else if (BleResponse.getShengJiOneCuoWu().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingFail("每组数据错误");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 
        	} else if (BleResponse.getShengJiFail().equals(response)) {
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingFail("更新程序失败");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 
        	} else if((data.length>=6) && (data[0]==0x75) && (data[1]==0x70) && (data[2]==0x64)&& (data[3]==0x61)&& (data[4]==0x74)&& (data[5]==0x65))
        	{
        		mHandler.post(new Runnable() {              
	                  @Override  
	                  public synchronized void run() {  
                	    stopSettingSuccess("升级程序成功");
                	    mHandler.sendEmptyMessage(2);
	                  }  
	              }); 				         
        	}
        	else if (!((data.length==8) && (data[0] == (byte) 0x90))) {//返回错数据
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
