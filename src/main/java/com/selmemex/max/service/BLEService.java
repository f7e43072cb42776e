/*
 * Wraps one BLE link to the band: it scans and reports each device seen, holds at most one GATT
 * connection, and sends each command as a 20-byte packet written to one characteristic.
 * Connection, discovery and descriptor-write events become broadcasts. Every notification is
 * copied, moved to the main thread and broadcast raw, then broadcast again under an action picked
 * by its first byte. Commands reach the band only after connect has succeeded and services are
 * discovered; set_notify_true must run before notifications arrive.
 */
package com.selmemex.max.service;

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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.Log;

import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.splash.BluetoothActivity;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

/**
 * The link to the band: BLE scan, one GATT connection, and the band's commands. Every GATT event
 * and every notification from the band is passed on as a broadcast.
 */
public class BLEService extends Service {
	private static final String TAG = "BLEService";

	/**
	 * The band's service with its write and notify characteristics: commands go to UUID_WRITE, and
	 * packets from the band arrive on UUID_NOTIFY.
	 */
	public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor, written to turn notifications
	 * on.
	 */
	public static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final String ACTION_GATT_CONNECTED = "com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED";
	private static final String ACTION_GATT_CONNECTED_FAIL = "com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED_FAIL";
	private static final String ACTION_GATT_DISCONNECTED = "com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED";
	private static final String ACTION_DEVICE_FOUND = "com.selmemex.majestic..bluetooth.le.ACTION_DEVICE_FOUND";
	private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.selmemex.majestic..bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	private static final String WRITE_DESCRIPTOR = "com.selmemex.majestic..bluetooth.le.WRITE_DESCRIPTOR";
	private static final String ACTION_RECEIVE_DATA = "com.selmemex.majestic..bluetooth.le.ACTION_RECEIVE_DATA";
	/**
	 * The extra key for packet bytes on every data broadcast; receivers must use this exact
	 * spelling.
	 */
	private static final String EXTRA_DATA = "UPADTEDATA";

	public class LocalBinder extends Binder {
		public BLEService getService() {
			return BLEService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	/**
	 * GATT callbacks arrive on a Binder thread, and this handler moves notification handling to
	 * the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothGatt mBluetoothGatt;
	private String mDeviceAddress;
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Intent intent = new Intent(ACTION_DEVICE_FOUND);
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, result.getDevice());
			intent.putExtra(BluetoothDevice.EXTRA_RSSI, result.getRssi());
			sendBroadcast(intent);
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Whether the link was still connecting decides the broadcast: a disconnect with a
				// failing status during connect is reported as a failed connection, and anything
				// else as a disconnection.
				boolean wasConnecting = mConnectionState == BluetoothProfile.STATE_CONNECTING;
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				gatt.close();
				// A callback for an older GATT that connect has already replaced must not clear
				// the newer one.
				if (mBluetoothGatt == gatt) {
					mBluetoothGatt = null;
				}
				sendBroadcast(new Intent(wasConnecting && status != BluetoothGatt.GATT_SUCCESS
						? ACTION_GATT_CONNECTED_FAIL : ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Characteristics can be looked up only after this point, so commands written
				// earlier are dropped.
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(WRITE_DESCRIPTOR));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The value is copied so that the posted runnable sees this notification's bytes even
			// if the characteristic's value changes before it runs.
			final byte[] value = characteristic.getValue().clone();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					receiveData(value);
				}
			});
		}
	};

	/**
	 * Every packet is broadcast raw first. The first byte then picks a named action for codes
	 * 0x81, 0x84, 0x85, 0x86 and 0xD1, and codes without an entry get only the raw broadcast.
	 */
	private void receiveData(byte[] value) {
		Intent data = new Intent(ACTION_RECEIVE_DATA);
		data.putExtra(EXTRA_DATA, value);
		sendBroadcast(data);
		int code = BluetoothActivity.getByteValue(value[0]);
		String action = null;
		switch (code) {
		case 0x81:
			action = "com.selmemex.majestic.ACTION_WRITE_DATE_TIME_SUCCESS";
			break;
		case 0x84:
			action = "com.selmemex.majestic.ACTION_RETURN_ACTIVITY_COUNT";
			break;
		case 0x85:
			action = "com.selmemex.majestic.ACTION_RETURN_ACTIVITY";
			break;
		case 0x86:
			action = "com.selmemex.majestic.ACTION_RETURN_BEACON_ZOON";
			break;
		case 0xD1:
			action = "com.selmemex.majestic.ACTION_RETURN_PRESS_KEY";
			break;
		}
		if (action != null) {
			Intent intent = new Intent(action);
			intent.putExtra(EXTRA_DATA, value);
			sendBroadcast(intent);
		}
		// A second, separate switch passes these codes and the third byte to isWriteSuccess, so
		// 0x81 goes both to its action and here.
		switch (code) {
		case 0x81:
		case 0x83:
		case 0x8B:
		case 0x8C:
		case 0xD0:
			BluetoothActivity.isWriteSuccess(this, TAG, code, value[2]);
			break;
		}
	}

	private BluetoothAdapter getAdapter() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		return manager != null ? manager.getAdapter() : null;
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	public String getDeviceAddress() {
		return mDeviceAddress;
	}

	public void scan(boolean enable) {
		BluetoothAdapter adapter = getAdapter();
		// With no adapter, Bluetooth turned off or no LE scanner, the call returns quietly and
		// nothing is started or stopped.
		BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
		if (scanner == null) {
			return;
		}
		if (enable) {
			scanner.startScan(mScanCallback);
		} else {
			scanner.stopScan(mScanCallback);
		}
	}

	/**
	 * Returns false only when there is no adapter or no address. True means the attempt was
	 * started, and its result comes later as a broadcast.
	 */
	public boolean connect(String address, boolean autoConnect) {
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null || address == null) {
			return false;
		}
		// Any previous GATT is closed first, so the service never holds two connections.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		Log.i(TAG, "connect to " + address);
		mDeviceAddress = address;
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, autoConnect, mGattCallback);
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void set_notify_true() {
		BluetoothGattCharacteristic notify = characteristic(UUID_NOTIFY);
		if (notify == null) {
			return;
		}
		// Notifications need both the local flag and the CCC descriptor write on the band; the
		// write's success comes back as WRITE_DESCRIPTOR.
		mBluetoothGatt.setCharacteristicNotification(notify, true);
		BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID_CCC);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	private BluetoothGattCharacteristic characteristic(UUID uuid) {
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattService service = gatt != null ? gatt.getService(UUID_SERVICE) : null;
		return service != null ? service.getCharacteristic(uuid) : null;
	}

	/**
	 * synchronized stops calls from several threads from interleaving setValue on the shared
	 * characteristic with writeCharacteristic.
	 */
	private synchronized void write(byte[] value) {
		BluetoothGattCharacteristic characteristic = characteristic(UUID_WRITE);
		// Commands sent before connecting or before discovery are logged and dropped, not queued.
		if (characteristic == null || mConnectionState != BluetoothProfile.STATE_CONNECTED) {
			Log.i(TAG, "not connected, command dropped");
			return;
		}
		characteristic.setValue(value);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Every command is 20 bytes: the code in byte 0, parameters after it, and zeros in the unused
	 * bytes.
	 */
	private static byte[] packet(int code) {
		byte[] value = new byte[20];
		value[0] = (byte) code;
		return value;
	}

	private static byte[] textPacket(int code, String text) {
		byte[] value = packet(code);
		byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
		// Characters are cut from the end until the UTF-8 form fits the 19 bytes after the code,
		// so a 25-letter ASCII name keeps its first 19 letters.
		while (bytes.length > 19) {
			text = text.substring(0, text.length() - 1);
			bytes = text.getBytes(Charset.forName("UTF-8"));
		}
		System.arraycopy(bytes, 0, value, 1, bytes.length);
		return value;
	}

	public void set_date_time() {
		Calendar now = Calendar.getInstance();
		byte[] value = packet(0x01);
		// The year is sent as an offset from 2000, and the month is raised by one because Calendar
		// months start at 0, so March goes out as 3.
		value[1] = (byte) (now.get(Calendar.YEAR) - 2000);
		value[2] = (byte) (now.get(Calendar.MONTH) + 1);
		value[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
		value[4] = (byte) now.get(Calendar.HOUR_OF_DAY);
		value[5] = (byte) now.get(Calendar.MINUTE);
		value[6] = (byte) now.get(Calendar.SECOND);
		write(value);
	}

	public void get_activity_count() {
		write(packet(0x04));
	}

	public void request_activity_by_sn(int sn) {
		byte[] value = packet(0x05);
		value[1] = (byte) sn;
		write(value);
	}

	public void write_beacon_zoon() {
		write(packet(0x06));
	}

	public void set_profile(Context context) {
		// The profile is found by the stored profile name; without a matching profile nothing is
		// sent.
		String name = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE).getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, name);
		if (profile == null) {
			return;
		}
		byte[] value = packet(0x0C);
		value[1] = (byte) profile.getGender();
		value[2] = (byte) Math.round(profile.getHeight());
		value[3] = (byte) Math.round(profile.getWeight());
		value[4] = (byte) profile.getDatetimeBegin();
		value[5] = (byte) profile.getDatetimeEnd();
		// The language is sent as its position in Global.ARRAY_LANGUAGE; a language not in the
		// list gives -1, which max turns into 0.
		value[6] = (byte) Math.max(0, Arrays.asList(Global.ARRAY_LANGUAGE).indexOf(profile.getLanguage()));
		write(value);
	}

	public void set_target(Context context) {
		int goal = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE).getInt("KEY_GOAL", 10000);
		byte[] value = packet(0x0B);
		// The goal is sent big-endian over bytes 1 to 4: 10000 is 0x00002710 and goes out as 00 00
		// 27 10.
		value[1] = (byte) (goal >> 24);
		value[2] = (byte) (goal >> 16);
		value[3] = (byte) (goal >> 8);
		value[4] = (byte) goal;
		write(value);
	}

	public void set_alarm(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		byte[] value = packet(0x03);
		// Byte 1 is 1 when the alarm is on, and bytes 2 and 3 are the wheel positions stored by
		// SettingsAlarmFragment, sent as they are.
		value[1] = (byte) (prefs.getBoolean("KEY_ALARM_ON", false) ? 1 : 0);
		value[2] = (byte) prefs.getInt("KEY_ALARM_HOUR", 0);
		value[3] = (byte) prefs.getInt("KEY_ALARM_MINUTE", 0);
		write(value);
	}

	public void set_lost_mode(int mode) {
		byte[] value = packet(0x0D);
		value[1] = (byte) mode;
		write(value);
	}

	public void write_camera(int mode) {
		byte[] value = packet(0x50);
		value[1] = (byte) mode;
		write(value);
	}

	public void write_call_reminder(Context context, String number) {
		// The number itself is the fallback text when it is empty or has no matching contact.
		String name = number;
		if (!TextUtils.isEmpty(number)) {
			Cursor c = context.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					name = c.getString(0);
				}
				c.close();
			}
		}
		// A null number becomes empty text instead of reaching textPacket as null.
		write(textPacket(0x07, name == null ? "" : name));
	}

	public void write_call_termination() {
		write(packet(0x09));
	}

	public void write_sms_reminder(String number) {
		// A null number becomes empty text; otherwise the number is sent as it is, trimmed like
		// any text to 19 UTF-8 bytes, with no contact lookup.
		write(textPacket(0x08, number == null ? "" : number));
	}
}
