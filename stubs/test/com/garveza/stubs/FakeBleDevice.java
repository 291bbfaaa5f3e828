/*
 * Stand-in for a Bluetooth LE device (a door lock or a Bluetooth card) that the app talks to.
 * No such device exists here: this plain stand-in hooks into Robolectric's Bluetooth shadows,
 * answers the app's writes on the lock service 0000ffb0 / characteristic 0000ffb2 and sends its
 * replies as notifications. Subclasses say what a command gets back.
 */
package com.garveza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.UUID;

public abstract class FakeBleDevice {

	private static final UUID SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
	private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String name;
	public final String address;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Handler handler = new Handler(Looper.getMainLooper());

	protected FakeBleDevice(String name, String address) {
		this.name = name;
		this.address = address;
		adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** What the device sends once the app has turned notifications on. */
	protected abstract byte[] greeting();

	/** The reply to one write of the app, or null for none. */
	protected abstract byte[] answer(byte[] command);

	/** Shows the device to every scan the app is running. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks())) {
			// A fixed RSSI of -50 and an empty scan record, where Android passes the advertised
			// bytes.
			callback.onLeScan(device, -50, new byte[0]);
		}
	}

	private void accept(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(characteristic);

		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
				// Greets after any descriptor write, even one that turns notifications off, unlike
				// GATT, where that stops notifications.
				send(gatt, characteristic, app, greeting());
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(g, c, status);
				send(gatt, characteristic, app, answer(c.getValue().clone()));
			}
		});
		// connectGatt must return before the app hears of the connection
		handler.post(new Runnable() {
			@Override
			public void run() {
				shadow.notifyConnection(address);
			}
		});
	}

	private void send(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
			final BluetoothGattCallback app, final byte[] value) {
		if (value == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				characteristic.setValue(value);
				app.onCharacteristicChanged(gatt, characteristic);
			}
		});
	}
}
