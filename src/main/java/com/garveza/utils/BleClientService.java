/*
 * Drives one BLE GATT link to a single remote device. initialize fetches the adapter, connect
 * opens the GATT connection, and the callback chain then discovers services and, when the ffb0
 * service is present, enables notifications on the ffb2 characteristic. Each characteristic change
 * is passed to the registered OnDataAvailableListener, and writeCharacterstic sends raw bytes to
 * that same characteristic. All methods share the mBluetoothGatt field, which only connect sets,
 * so initialize must run before connect, and writes or notification setup have no effect until a
 * connection exists.
 */
package com.garveza.utils;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

public class BleClientService extends Service {

	/**
	 * Service and characteristic used for discovery, notifications and writes; BleResponse
	 * declares the same two values.
	 */
	public static final UUID SERVICE_UUID = UUID
			.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_UUID = UUID
			.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");

	@Override
	public IBinder onBind(Intent intent) {
		// Binding yields no interface, so callers work with the instance through its public
		// methods.
		return null;
	}

	public static final int COMMAND_CONNECT = 0;
	public static final int COMMAND_DISCONNECT = 1;
	public static final int COMMAND_DISCOVER_SERVICE = 2;
	public static final int COMMAND_READ_RSSI = 3;
	public static final int COMMAND_WRITE_CHARACTERISTIC = 4;

	public static final String EXTRA_COMMAND = "a";
	public static final String CONNECT_ADDRESS = "b";
	public static final String WRITE_VALUE = "c";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice mDevice;
	private Context mContext;
	private Handler mHandler;

	/**
	 * The context is used for getSystemService in initialize and for Toasts in showMessage.
	 */
	public BleClientService(Context context) {
		this.mContext = context;
	}

	/**
	 * Despite its method name, this listener is called from onCharacteristicChanged, so it
	 * receives notified values rather than read results.
	 */
	public interface OnDataAvailableListener {
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic);
	}

	private OnDataAvailableListener mOnDataAvailableListener;

	public void setOnDataAvailableListener(
			OnDataAvailableListener mOnDataAvailableListener) {
		this.mOnDataAvailableListener = mOnDataAvailableListener;
	}

	/**
	 * Must run before connect, because connect calls getRemoteDevice on mBluetoothAdapter. new
	 * Handler() binds to the calling thread's Looper, so call this from a thread that has one,
	 * usually the main thread.
	 */
	public void initialize() {
		mBluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		mHandler = new Handler();
	}

	/**
	 * Connecting is asynchronous and the outcome arrives in onConnectionStateChange. autoConnect
	 * false makes this a direct connection attempt instead of waiting for the device to appear.
	 */
	public void connect(final String connectAddress) {
		mDevice = mBluetoothAdapter.getRemoteDevice(connectAddress);
		mBluetoothGatt = mDevice.connectGatt(this, false, mBluetoothGattCallback);
	}

	/**
	 * Does nothing before connect. Discovery results arrive later in onServicesDiscovered.
	 */
	public void connectService() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.discoverServices();
		}
	}

	/**
	 * Returns silently when there is no connection, the service has not been discovered, or the
	 * characteristic is missing. The write completes asynchronously, and onCharacteristicWrite
	 * ignores the result.
	 */
	public void writeCharacterstic(byte[] value) {
		if (mBluetoothGatt != null) {
			BluetoothGattService service = mBluetoothGatt
					.getService(SERVICE_UUID);
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service
						.getCharacteristic(CHARACTERISTIC_UUID);
				if (characteristic != null) {
					characteristic.setValue(value);
					mBluetoothGatt.writeCharacteristic(characteristic);
				}
			}
		}
	}

	/**
	 * Enabling notifications takes two steps. The local stack must be told to deliver changes, and
	 * every descriptor of the characteristic is then written with the enable or disable value on the
	 * remote side.
	 */
	public void setCharacteristicNotification(boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		// Callers reach this only after the service lookup succeeded; onServicesDiscovered checks
		// for it first.
		BluetoothGattService service = mBluetoothGatt.getService(SERVICE_UUID);
		BluetoothGattCharacteristic gattCharacteristic = service
				.getCharacteristic(CHARACTERISTIC_UUID);
		// 设置到本地蓝牙组件
		mBluetoothGatt.setCharacteristicNotification(gattCharacteristic,
				enabled);
		List<BluetoothGattDescriptor> descriptorList = gattCharacteristic
				.getDescriptors();
		// Setting the enable value on every descriptor reaches the client configuration descriptor
		// without looking up its UUID.
		for (BluetoothGattDescriptor descriptor : descriptorList) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * close is called after disconnect so the client's resources are released as well as the link.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
	}

	/**
	 * Android delivers these callbacks on a binder thread, so the listener does not run on the
	 * main thread.
	 */
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// 连接成功---获取服务
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				// Discovery starts only after a successful connect; disconnects and failed states
				// are ignored.
				connectService();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Confirms the expected service exists before setCharacteristicNotification
				// dereferences it.
				if (mBluetoothGatt.getService(SERVICE_UUID) != null) {
					setCharacteristicNotification(true);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// 监听数据
			if (mOnDataAvailableListener != null) {
				// The new bytes are read with characteristic.getValue() inside the listener.
				mOnDataAvailableListener.onCharacteristicRead(gatt,
						characteristic);
			}
		}
	};

	/**
	 * Posting to mHandler shows the Toast on the handler's thread even when called from a GATT
	 * callback thread.
	 */
	private void showMessage(final String message) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
