/*
 * Lists stored lock keys in a grid, with a big button for one favourite lock, and opens the chosen
 * lock over Bluetooth LE. Each key is a fixed-layout string from db.query(), and its slices give
 * the scan name, ID, phone digits, permission code and validity times; listBlueName holds the
 * first ten characters at the same index. A tap, a big-button press or a shake sets positions,
 * then connects to the cached MAC or scans for the name. char6_display answers each lock reply on
 * mHandler's thread until the session ends. mHandler messages 0, 1 and 2 end a session, message 1
 * being the SCAN_PERIOD timeout, while the flags KONG, saoMiao, YAO and jiami decide what a tap or
 * shake does.
 */
package com.garveza.fragment;

import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garveza.Three_fragment.UserThreeFragment;
import com.garveza.sub_fragment.LockSubFragment1;
import com.garveza.sub_fragment.LockSubFragment2;
import com.garveza.two.R;
import com.garveza.utils.BleClientService;
import com.garveza.utils.BleResponse;
import com.garveza.utils.ShakeUtils;
import com.garveza.utils.ToastUtils;
import com.garveza.utils.VibratorHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 開鎖界面处理类
 */
public class LockFragment extends BaseFragment
{
	@ViewInject( R.id.gv_lcok )
	private		GridView			gv_lcok;
	@ViewInject( R.id.tv_big_name )
	private		TextView				tv_big_name;
	@ViewInject( R.id.ll_big_lock )
	private		LinearLayout		ll_big_lock;
	@ViewInject( R.id.ll_lock_1 )
	private		LinearLayout		ll_lock_1;

	private MyAdapter		adapter;

	/**
	 * Milliseconds a scan runs before scanLeDevice's delayed stop, and also the delay of the
	 * message-1 timeout that fails an attempt when the lock never replies.
	 */
	private static final long	SCAN_PERIOD	= 6000;

	private boolean				mScanning;

	/**
	 * Built in initView; every method here that posts to it or sends it messages assumes that has
	 * already happened.
	 */
	private Handler				mHandler;

	/**
	 * Created in initSound: mMediaPlayer plays on a successful unlock, mMediaPlayers when the lock
	 * is still in its lockout, and mMediaPlayeryao when a shake starts an attempt.
	 */
	MediaPlayer					mMediaPlayer, mMediaPlayers, mMediaPlayeryao;

	/**
	 * Key strings indexed in step with listBlueName and the grid cells. Slices used: [0,10) name,
	 * [10,18) ID, [20,28) phone digits, [37,40) permission code, [40,54) start time, [54,68) stop
	 * time, so each entry must be at least 68 characters.
	 */
	private List<String>			listBlueInstructions;

	/**
	 * Filled by a background thread in initData and used as a second clock for the validity
	 * window; it is 0 until that thread finishes.
	 */
	public long					currentTime;

	/**
	 * Byte 5 of the 9-byte 0x90 reply; after a successful unlock, any value other than 1 starts
	 * the six-second jiami lockout.
	 */
	private int					luoSuo;

	/**
	 * Decoded from bytes 7 and 8 of the 9-byte reply; chooses the battery icon after a success.
	 */
	private float			dianYa;

	private ArrayList<String>	listBlueName;

	/**
	 * 扫描蓝牙
	 */
	// 实现jar包中扫描蓝牙特定的接口
	// 作用：搜索到蓝牙的时候回调
	// device 扫描到的蓝牙设备
	private BluetoothAdapter.LeScanCallback	mLeScanCallback	= new BluetoothAdapter.LeScanCallback()
															{
																@Override
																public void onLeScan( final BluetoothDevice device, int rssi, final byte[] scanRecord )
															{
																// In connect mode only a device whose name equals
																// the selected key's name is used. Its address is
																// cached under name+"mac" so later attempts skip
																// scanning, then the code connects and stops the
																// scan. Clearing saoMiao stops later callbacks from
																// connecting a second time.
																if(saoMiao)
																{
																	if ( listBlueName == null || listBlueName.size() == 0 || !listBlueName.get(positions).equals(device.getName()) )
																	{
																		return;
																	}
																	sp.edit().putString(listBlueName.get(positions)+"mac", device.getAddress()).commit();
																	connectBluetooth(device.getAddress());
																	scanLeDevice( false );
																	saoMiao = false;
																	return;
																}
															// Outside connect mode, each distinct advertised
															// name is recorded once, and MyAdapter uses these
															// names to pick found or not-found icons.
															if ( !listBlueNames.contains( device.getName() ) )
															{
																listBlueNames.add( device.getName() );
															}
															}
														};

	@Override
	public View initView()
	{
		View view = View.inflate( mContext, R.layout.fragment_lock, null );
		ViewUtils.inject( this, view );
		iv_back.setVisibility( View.GONE );
		iv_refresh.setVisibility( View.VISIBLE );
		tv_head.setText( "钥匙" );
		iv_refresh.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Clears the seen names and rescans. After 3 s the grid redraws with whatever
				// names have arrived, while the scan itself runs on until SCAN_PERIOD.
				listBlueNames.clear();
				scanLeDevice( true );
				startRefresh();
				mHandler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						stopRefresh();
						adapter.notifyDataSetChanged();
					}
				}, 3000 );
			}
		} );
		gv_lcok.setOnItemClickListener( new ItemClickListener( ) );
		gv_lcok.setOnItemLongClickListener( new ItemLongClickListener() );
		tv_dialog_open_lock_quxiao.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				quXiaoOpenLock();
				saoMiao = false;
				// The pending timeout is removed before message 2 is sent, so the message-1
				// failure text never shows after the user cancels.
				mHandler.removeMessages( 1 );
				mHandler.sendEmptyMessage( 2 );
			}
		} );
		ll_big_lock.setOnLongClickListener( new OnLongClickListener()
		{
			@Override
			public boolean onLongClick( View v )
			{
				// Enters pick mode: grid cells start shaking, and the next tap on a cell stores it
				// as the favourite.
				KONG = true;
				adapter.notifyDataSetChanged();
				return true;
			}
		} );
		ll_big_lock.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				stopRefresh();
				// A press made while in pick mode only leaves pick mode.
				if ( KONG )
				{
					KONG = false;
					adapter.notifyDataSetChanged();
				} else
				{
					// Favourite index saved by a pick-mode tap; -1 means none has been chosen.
					positions = sp.getInt( "position", - 1 );
					if ( positions == - 1 )
					{
						ToastUtils.show( mainActivity, "请先长按设置常用锁" );
						return;
					}
					// 检查手机蓝牙可用
					if ( !mBluetoothAdapter.isEnabled() )
					{
						// Bluetooth is switched on and the press ends, so the user has to press
						// again once it is up.
						mBluetoothAdapter.enable();
						return;
					}
					if ( !jiami )
					{
						mMediaPlayers.start();
						Builder builder = new Builder( mainActivity );
						builder.setMessage( "锁正在加密中,请稍后重试" );
						builder.setPositiveButton( "确认", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								dialog.dismiss();
							}
						} );
						builder.create().show();
						return;
					}
					startOpenLock();
					// saoMiao is set so the scan callback connects on a name match; with a cached
					// MAC the scan is skipped and the flag is cleared at once.
					saoMiao = true;
					String sbluetooth = sp.getString(listBlueName.get(positions)+"mac", null);
					if(sbluetooth == null)
					{
						scanLeDevice( true );
					}else
					{
						connectBluetooth(sbluetooth);
						saoMiao = false;
					}
					mHandler.sendEmptyMessageDelayed( 1, SCAN_PERIOD );
				}
			}
		} );
		mHandler = new Handler()
		{
			// Message 0 reports a busy service, 1 is the no-reply timeout and also leaves connect
			// mode, and 2 is a silent reset; all three disconnect and re-arm shaking through YAO.
			public void handleMessage( Message msg )
			{
				switch ( msg.what )
				{
					case 0 :
						mBLE.disconnect();
						ToastUtils.show( mainActivity, "蓝牙服务忙,请稍后重试..." );
						YAO = true;
						break;
					case 1 :
						mBLE.disconnect();
						stopOpenLockFail( "没有找到您钥匙相对应的锁,请查看..." );
						YAO = true;
						saoMiao = false;
						break;
					case 2 :
						mBLE.disconnect();
						YAO = true;
						break;
				}
			}
		};
		return view;
	}

	@Override
	public void initData()
	{
		// The key list is loaded first because listBlueName and the adapter's count are both built
		// from it.
		listBlueInstructions = db.query();
		new Thread() {
			public void run()
			{
				currentTime = utilsDecode.getData();
			};
		}.start();
		listBlueName = new ArrayList<String>();
		for ( int i = 0 ; i < listBlueInstructions.size() ; i++ )
		{
			// The first ten characters are the advertised lock name, so listBlueName.get(i) pairs
			// with listBlueInstructions.get(i).
			String liststring = listBlueInstructions.get( i ).toString().substring( 0, 10 );
			listBlueName.add( liststring );
		}
		mBLE.initialize();
		// 要实现该类中得回调方法
		mBLE.setOnDataAvailableListener( mOnDataAvailable );
		adapter = new MyAdapter();
		gv_lcok.setAdapter( adapter );
		// saoMiao is false here, so this scan only gathers names; the grid redraws 3 s later to
		// show which locks were found.
		scanLeDevice( true );
		mHandler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						adapter.notifyDataSetChanged();
					}
				}, 3000 );
		int positionss = sp.getInt( "position", - 1 );
		if ( positionss != - 1 )
		{
			// A custom name stored under name+"name" wins; otherwise characters 6 to 9 are shown,
			// so "LOCK00A1B2" displays "A1B2".
			String name = sp.getString( listBlueName.get( positionss ) + "name", null );
			if ( name != null )
			{
				tv_big_name.setText( name );
			} else
			{
				tv_big_name.setText( listBlueName.get( positionss ).substring( 6, 10 ) );
			}
		} else
		{
			tv_big_name.setText( "常用锁" );
		}
		initSound();
		mainActivity.mShakeUtils.setOnShakeListener( new ShakeUtils.OnShakeListener()
				{
					@Override
					public void onShake()
					{
						// YAO blocks a second shake while an attempt is running, and shakes act
						// only when the "yao" preference is on. Each early return sets YAO back to
						// true; a started attempt leaves it false until message 0, 1 or 2 restores
						// it.
						if ( YAO && sp.getBoolean( "yao", false ) )
						{
							YAO = false;
							stopRefresh();
							if ( KONG )
							{
								KONG = false;
								adapter.notifyDataSetChanged();
								YAO = true;
								return;
							}
							positions = sp.getInt( "position", - 1 );
							if ( positions == - 1 )
							{
								ToastUtils.show( mainActivity, "请先长按设置常用锁" );
								YAO = true;
								return;
							}
							// 检查手机蓝牙可用
							if ( !mBluetoothAdapter.isEnabled() )
							{
								mBluetoothAdapter.enable();
								YAO = true;
								return;
							}
							if ( !jiami )
							{
								mMediaPlayers.start();
								Builder builder = new Builder( mainActivity );
								builder.setMessage( "锁正在加密中,请稍后重试" );
								builder.setPositiveButton( "确认", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick( DialogInterface dialog, int which )
									{
										dialog.dismiss();
									}
								} );
								builder.create().show();
								YAO = true;
								return;
							}
							startOpenLock();
							saoMiao = true;
							String sbluetooth = sp.getString(listBlueName.get(positions)+"mac", null);
							if(sbluetooth == null)
							{
								scanLeDevice( true );
							}else
							{
								connectBluetooth(sbluetooth);
								saoMiao = false;
							}
							mHandler.sendEmptyMessageDelayed( 1, SCAN_PERIOD );
							// Sound and a one-second vibration confirm that the shake started an
							// attempt.
							mMediaPlayeryao.start();
							VibratorHelper.Vibrate( mainActivity, 1000 );
						}
					}
				} );
	}

	/**
	 * 开始扫描和结束扫描
	 *
	 * @param enable
	 */
	public void scanLeDevice( final boolean enable )
	{
		// Each start posts its own stop SCAN_PERIOD later, so repeated starts leave several stops
		// pending; an explicit stop takes effect at once.
		if ( enable )
		{
			// 延迟的结束扫描
			mHandler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					mScanning = false;
					mBluetoothAdapter.stopLeScan( mLeScanCallback );
					mainActivity.invalidateOptionsMenu();
				}
			}, SCAN_PERIOD );
			mScanning = true;
			mBluetoothAdapter.startLeScan( mLeScanCallback );
		} else
		{
			mScanning = false;
			mBluetoothAdapter.stopLeScan( mLeScanCallback );
		}
		mainActivity.invalidateOptionsMenu();
	}

	/**
	 * 蓝牙数据监听
	 */
	private BleClientService.OnDataAvailableListener	mOnDataAvailable	= new BleClientService.OnDataAvailableListener()
																				{
																					public void onCharacteristicRead( BluetoothGatt gatt,
																							BluetoothGattCharacteristic characteristic )
																					{
																						// Passes the raw bytes, the same bytes as a String
																						// and the characteristic UUID, because different
																						// lock replies are recognised by text and by byte
																						// layout.
																						char6_display(
																								new String( characteristic.getValue() ),
																								characteristic.getValue(), characteristic
																										.getUuid().toString() );
																					}
																				};

	/**
	 * Index of the key being opened. connectBluetooth and every reply branch slice this entry, so
	 * it must be set before connecting.
	 */
	private int	positions		= - 1;

	/**
	 * False during the six seconds after a success whose luoSuo is not 1; while it is false,
	 * opening that lock shows a wait dialog instead.
	 */
	private boolean	jiami		= true;

	/**
	 * 开锁 /把数据写到蓝牙设备 方法
	 *
	 * @param str
	 * @param data
	 */
	public synchronized void char6_display( final String str, final byte[] data, String uuid )
	{
		// Only UUID_CHAR6 replies are handled, and any such reply cancels the pending message-1
		// timeout.
		if ( uuid.equals( BleResponse.UUID_CHAR6 ) )
		{
			mHandler.removeMessages( 1 );
			Log.w( "zxc", "data=====>" + utilsDecode.getStringWithByte( data ) );
			// Handshake: a 9-byte 0x90 status, the low-battery string or the connect-success
			// string is answered with the connect instruction. That instruction is built from
			// phone digits [20,28) and the permission code padded to four characters, so "012"
			// becomes "0012". Lengths 9, 13 and 7 select separate branches.
			if ( (data[0] == (byte)0x90 && data.length == 9) || BleResponse.getdianliang().equals( str )
					|| BleResponse.getConnBleSuccess().equals( str ) )
			{
				final String liststring = listBlueInstructions.get( positions ).toString();
				final String subPhoneNumber = liststring.substring( 20, 28 );
				final String subQuanXian = "0" + liststring.substring( 37, 40 );
				// Work is posted to mHandler so the writes, toasts and view changes run on its
				// thread rather than in the BLE callback.
				mHandler.post( new Runnable()
						{
							@Override
							public synchronized void run()
							{
								if ( BleResponse.getdianliang().equals( str ) )
								{
									ToastUtils.show( mainActivity, "电池电量低,请尽快更换电池!" );
								}
								if ( data[0] == (byte)0x90 && data.length == 9 )
								{
									dianYa = utilsDecode.getDianYa( data[7], data[8] );
									luoSuo = data[5];
								}
								byte[] connectDatas = utilsDecode.getConnectLockInstructions( subPhoneNumber, subQuanXian );
								mBLE.writeCharacterstic( connectDatas );
							}
						} );
			}
			else if ( data[0] == (byte)0x90 && data.length == 13 )
			{
				mHandler.post( new Runnable()
						{
							@Override
							public synchronized void run()
							{
								// In the 13-byte challenge, bytes 1 to 4 are a serial copied into
								// the unlock command, and bytes 5 to 10 are the lock's clock,
								// turned into a string and prefixed with "20".
								byte[] liuShui = new byte[]
								{ data[1], data[2], data[3], data[4] };
								byte[] serviceTimes = new byte[]
								{ data[5], data[6], data[7], data[8], data[9], data[10] };
								String IDStr = listBlueInstructions.get( positions ).toString().substring( 10, 18 );
								byte[] unLock = utilsDecode.getUnlockingWithIDAndOrder( IDStr, liuShui );
								// 判断权限是普通，管理员等级，开锁时间和次数
								String quanXian = listBlueInstructions.get( positions ).toString().substring( 37, 40 );
								String startTime = listBlueInstructions.get( positions ).toString().substring( 40, 54 );
								String stopTime = listBlueInstructions.get( positions ).toString().substring( 54, 68 );
								long start = utilsDecode.getTimeWithString( startTime ) ;
								long end = utilsDecode.getTimeWithString( stopTime ) ;
								long now = utilsDecode.getTimeWithString( "20" + utilsDecode.getStringWithByte( serviceTimes ) ) ;
								// Code "000" unlocks without count or time checks. Other codes
								// need at least one use left and a time inside the window, judged
								// by the lock clock or by currentTime. The window starts 180 000
								// before start, so with start 1 000 000 the time must be above 820
								// 000 and below end.
								if ( "000".equals( quanXian ) )
								{
									mBLE.writeCharacterstic( unLock );
								} else if ( newCiShu >= 1 && ((start - 3 * 60 * 1000 < now && now < end) || (start - 3 * 60 * 1000 < currentTime && currentTime < end)) )
								{
									mBLE.writeCharacterstic( unLock );
								} else
								{
									stopOpenLockFail( "不在使用期限以内" );
									mHandler.sendEmptyMessage( 2 );
								}
							}
						} );
			} else if ( data[0] == (byte)0x90 && data.length == 7 )
			{
				// A 7-byte 0x90 reply is answered with the unlock command straight away, with no
				// permission, count or time check.
				mHandler.post( new Runnable() {
					@Override
					public synchronized void run()
					{
						byte[] liuShui = new byte[]
						{ data[1], data[2], data[3], data[4] };
						String IDStr = listBlueInstructions.get( positions ).toString().substring( 10, 18 );
						byte[] unLock = utilsDecode.getUnlockingWithIDAndOrder( IDStr, liuShui );
						mBLE.writeCharacterstic( unLock );
					}
				} );
			} else if ( BleResponse.getXingHao().equals( str ) )
			{
				mHandler.post( new Runnable()
				{
					@Override
					public synchronized void run()
					{
						// The failure text depends on whether the key's permission code is "000".
						String quanXian = listBlueInstructions.get( positions ).toString().substring( 37, 40 );
						if ( "000".equals( quanXian ) )
						{
							stopOpenLockFail( "管理员不对" );
						} else
						{
							stopOpenLockFail( "您已被禁用" );
						}
						mHandler.sendEmptyMessage( 2 );
					}
				} );
			}
			// -------开锁成功-------ok--return
			else if ( BleResponse.getOpenSuccess().equals( str ) )
			{
				mHandler.post( new Runnable()
				{
					@Override
					public synchronized void run()
					{
						final String blueName = listBlueInstructions.get( positions ).toString().substring( 0, 10 );
						final String idMa = listBlueInstructions.get( positions ).toString().substring( 10, 18 );
						String quanXian = listBlueInstructions.get( positions ).toString().substring( 37, 40 );
						// "000" keys show the voltage in the success text. Other keys lose one
						// use, which is written back under ID+"idMa", where MyAdapter and
						// connectBluetooth read it.
						if ( "000".equals( quanXian ) )
						{
							stopOpenLockSuccess( "开锁成功" + dianYa );
						} else
						{
							newCiShu--;
							stopOpenLockSuccess( "开锁成功，还剩余" + newCiShu + "次" );
							sp.edit().putInt( idMa + "idMa", newCiShu ).commit();
						}
						// The battery icon follows the voltage bands: 5.3 fails the first test and
						// passes the second, so it gives index_50.
						if ( dianYa < 5.2 )
						{
							iv_dialog_open_lock_imag.setBackgroundResource( R.drawable.index_25 );
						} else if ( dianYa < 5.5 )
						{
							iv_dialog_open_lock_imag.setBackgroundResource( R.drawable.index_50 );
						} else if ( dianYa < 6.0 )
						{
							iv_dialog_open_lock_imag.setBackgroundResource( R.drawable.index_75 );
						} else
						{
							iv_dialog_open_lock_imag.setBackgroundResource( R.drawable.index_100 );
						}
						// The first success for a lock sets name+"first", which hides that cell's
						// red dot and skips the confirm dialog on later taps.
						if ( !sp.getBoolean( blueName + "first", false ) )
						{
							sp.edit().putBoolean( blueName + "first", true ).commit();
							adapter.notifyDataSetChanged();
						}
						mMediaPlayer.start();
						// When luoSuo is not 1, jiami stays false for about 6 s on a background
						// thread, and then message 2 ends the session; otherwise the session ends
						// at once.
						if ( luoSuo != 1 )
						{
							jiami = false;
							new Thread() {
								public void run()
								{
									try
									{
										Thread.sleep( 6000 );
									} catch ( Exception e )
									{
									}
									jiami = true;
									mHandler.sendEmptyMessage( 2 );
								};
							}.start();
						} else
						{
							mHandler.sendEmptyMessage( 2 );
						}
					}
				} );
			} else if ( BleResponse.getPiPei().equals( str ) )
			{
				// The remaining replies each end the session with a failure text: key mismatch,
				// flat battery, or any data not recognised above.
				mHandler.post( new Runnable()
				{
					@Override
					public synchronized void run()
					{
						stopOpenLockFail( "钥匙不匹配" );
						mHandler.sendEmptyMessage( 2 );
					}
				} );
			} else if ( BleResponse.getMeiDian().equals( str ) )
			{
				mHandler.post( new Runnable()
				{
					@Override
					public synchronized void run()
					{
						stopOpenLockFail( "电池已没电,请更换电池!" );
						mHandler.sendEmptyMessage( 2 );
					}
				} );
			} else
			{
				mHandler.post( new Runnable()
				{
					@Override
					public synchronized void run()
					{
						stopOpenLockFail( "返回错误数据" );
						mHandler.sendEmptyMessage( 2 );
					}
				} );
			}
		}
	}

	/**
	 * Pick-mode flag, set by a long press on the big button and cleared by a tap, a shake or a
	 * big-button press.
	 */
	private boolean	KONG				= false;
	/**
	 * Remaining uses for the current key, loaded by connectBluetooth and read by the time check
	 * and the success branch.
	 */
	private int		newCiShu;
	/**
	 * True while a scan should connect to the first device whose name matches the selected key.
	 */
	private boolean	saoMiao			= false;
	/**
	 * Allows shakes only while no shake-started attempt is running.
	 */
	private boolean	YAO				= true;

	/**
	 * Only getCount and getView carry data, and getView inflates a new cell on every call instead
	 * of reusing convertView.
	 */
	private class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return listBlueInstructions.size();
		}

		@Override
		public Object getItem( int position )
		{
			return null;
		}

		@Override
		public long getItemId( int position )
		{
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View view = View.inflate( mainActivity, R.layout.item_lockfragment_gridview, null );
			ImageView iv_grid_icon = (ImageView)view.findViewById( R.id.iv_grid_icon );
			TextView tv_grid_title = (TextView)view.findViewById( R.id.tv_grid_title );
			ImageView iv_hongdian = (ImageView)view.findViewById( R.id.iv_hongdian );
			ImageView iv_kongxin = (ImageView)view.findViewById( R.id.iv_kongxin );
			String liststring = listBlueInstructions.get( position ).toString();
			String quanXian = liststring.substring( 37, 40 );
			String blueName = liststring.substring( 0, 10 );
			// "000" keys use the 01 icons and other keys the 02 icons, each with a not-found
			// variant when the name was never seen in a scan. Other keys with zero or fewer uses
			// get the forbid icon, which overrides the rest.
			if ( "000".equals( quanXian ) )
			{
				if ( listBlueNames.contains( blueName ) )
				{
					iv_grid_icon.setImageResource( R.drawable.index_key01 );
				} else
				{
					iv_grid_icon.setImageResource( R.drawable.index_key_nosearch01 );
				}
			} else
			{
				if ( listBlueNames.contains( blueName ) )
				{
					iv_grid_icon.setImageResource( R.drawable.index_key02 );
				} else
				{
					iv_grid_icon.setImageResource( R.drawable.index_key_nosearch02 );
				}
				String idMa = listBlueInstructions.get( position ).toString().substring( 10, 18 );
				int newCiShu = sp.getInt( idMa + "idMa", 0 );
				if ( newCiShu <= 0 )
				{
					iv_grid_icon.setImageResource( R.drawable.index_key_forbid );
				}
			}
			// In pick mode cells shake and show a hollow marker instead of the red dot, and the
			// current favourite's marker becomes index_long02.
			if ( KONG )
			{
				startDouDong( iv_grid_icon );
				iv_hongdian.setVisibility( View.GONE );
				iv_kongxin.setVisibility( View.VISIBLE );
				int positionss = sp.getInt( "position", - 1 );
				if(positionss == position)
				{
					iv_kongxin.setBackgroundResource( R.drawable.index_long02 );
				}
			} else
			{
				stopDouDong( iv_grid_icon );
				iv_hongdian.setVisibility( View.VISIBLE );
				iv_kongxin.setVisibility( View.GONE );
			}
			if ( sp.getBoolean( listBlueName.get(position) + "first", false ) )
			{
				iv_hongdian.setVisibility( View.GONE );
			}
			String name = sp.getString( listBlueName.get( position ) + "name", null );
			if ( name != null )
			{
				tv_grid_title.setText( name );
			} else
			{
				tv_grid_title.setText( listBlueName.get(position).substring( 6, 10 ) );
			}
			return view;
		}
	}

	public void initSound()
	{
		mMediaPlayers = MediaPlayer.create( mContext, R.raw.buyao );
		mMediaPlayer = MediaPlayer.create( mContext, R.raw.kaisuo );
		mMediaPlayeryao = MediaPlayer.create( mContext, R.raw.yaoyiyao );
	}

	/**
	 * 播放动画
	 *
	 * @return
	 */
	protected LayoutAnimationController getAnimationController()
	{
		// Only the rotation reaches the set: a one-second full turn about the view's centre. With
		// a delay of 0.5, each child starts 500 ms after the previous one.
		AnimationSet set = new AnimationSet( true );
		Animation animation = new AlphaAnimation( mContext, null );
		animation = new RotateAnimation( 0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
		animation.setDuration( 1000 );
		set.addAnimation( animation );
		LayoutAnimationController controller = new LayoutAnimationController( set, 0.5f );
		controller.setOrder( LayoutAnimationController.ORDER_NORMAL );
		return controller;
	}

	public class ItemLongClickListener implements OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
		{
			// "000" keys open LockSubFragment1 and other keys open LockSubFragment2, each given
			// the name and index. Returning true consumes the press, so no click follows it.
			String quanXian = listBlueInstructions.get( position ).substring( 37, 40 );
			if ( "000".equals( quanXian ) )
			{
				LockSubFragment1 lockSubFragment1 = new LockSubFragment1();
				Bundle b = new Bundle();
				b.putString( "blueName", listBlueName.get(position) );
				b.putInt( "position", position );
				lockSubFragment1.setArguments( b );
				startFragment( lockSubFragment1 );
			} else
			{
				LockSubFragment2 lockSubFragment2 = new LockSubFragment2();
				Bundle b = new Bundle();
				b.putString( "blueName", listBlueName.get(position) );
				b.putInt( "position", position );
				lockSubFragment2.setArguments( b );
				startFragment( lockSubFragment2 );
			}
			return true;
		}
	}

	public class ItemClickListener implements OnItemClickListener
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View view, final int position, long id )
		{
			stopRefresh();
			if ( KONG )
			{
				// A tap in pick mode saves this cell as the favourite and updates the big button's
				// title, without trying to open it.
				sp.edit().putInt( "position", position ).commit();
				String name = sp.getString( listBlueName.get(position) + "name", null );
				if ( name != null )
				{
					tv_big_name.setText( name );
				} else
				{
					tv_big_name.setText( listBlueName.get(position).substring( 6, 10 ) );
				}
				KONG = false;
				adapter.notifyDataSetChanged();
			} else
			{
				// 判断权限是普通，管理员等级
				String quanXian = listBlueInstructions.get( position ).toString().substring( 37, 40 );
				// A "000" key that has never opened first asks for confirmation; OK leads to
				// UserThreeFragment for that key, and no unlock is attempted.
				if ( !sp.getBoolean( listBlueName.get(position) + "first", false )
						&& "000".equals( quanXian ) )
				{
					ll_dialog_del_ok_no.setVisibility( View.VISIBLE );
					pop_canvers.setVisibility( View.VISIBLE );
					tv_dialog_del_wenzi.setText( "请确认或长按钥匙进入用户管理界面更换锁心" );
					tv_dialog_del_ok.setOnClickListener( new OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							ll_dialog_del_ok_no.setVisibility( View.GONE );
							pop_canvers.setVisibility( View.GONE );
							UserThreeFragment userThreeFragment = new UserThreeFragment();
							Bundle b = new Bundle();
							b.putString( "blueName", listBlueName.get(position) );
							b.putInt( "position", position );
							userThreeFragment.setArguments( b );
							startFragment( userThreeFragment );
						}
					} );
					tv_dialog_del_no.setOnClickListener( new OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							ll_dialog_del_ok_no.setVisibility( View.GONE );
							pop_canvers.setVisibility( View.GONE );
						}
					} );
					return;
				}
				// 检查手机蓝牙可用
				if ( !mBluetoothAdapter.isEnabled() )
				{
					mBluetoothAdapter.enable();
					return;
				}
				// The wait dialog appears only when the tapped key is the one in lockout; any
				// other key can be opened during the lockout.
				if ( !jiami && position == positions )
				{
					mMediaPlayers.start();
					Builder builder = new Builder( mainActivity );
					builder.setMessage( "锁正在加密中,请稍后重试" );
					builder.setPositiveButton( "确认", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							dialog.dismiss();
						}
					} );
					builder.create().show();
					return;
				} else
				{
					positions = position;
					saoMiao = true;
					startOpenLock();
					String sbluetooth = sp.getString(listBlueName.get(position)+"mac", null);
					// The timeout is queued before connectBluetooth so that its removeMessages(1)
					// on a used-up count cancels it.
					mHandler.sendEmptyMessageDelayed( 1, SCAN_PERIOD );
					if(sbluetooth == null)
					{
						scanLeDevice( true );
					}else
					{
						connectBluetooth(sbluetooth);
						saoMiao = false;
					}
				}
			}
		}
	}

	private void connectBluetooth( String sbluetooth )
	{
		// Loads this key's remaining uses into newCiShu for the later checks. "000" keys always
		// connect; other keys connect only with at least one use left, and otherwise the session
		// ends with message 2 and the timeout is dropped.
		String quanXian = listBlueInstructions.get( positions ).toString().substring( 37, 40 );
		String idMa = listBlueInstructions.get( positions ).toString().substring( 10, 18 );
		newCiShu = sp.getInt( idMa + "idMa", 0 );
		if ( "000".equals( quanXian ) )
		{
			mBLE.connect( sbluetooth );
		} else
		{
			if ( newCiShu >= 1 )
			{
				mBLE.connect( sbluetooth );
			} else
			{
				stopOpenLockFail( "您的开锁次数已用完，请联系管理员" );
				mHandler.sendEmptyMessage( 2 );
				mHandler.removeMessages( 1 );
			}
		}
	}
}
