/*
 * Stand-in for the wristband, a Bluetooth LE device that this machine lacks. Robolectric's Bluetooth
 * shadows are its host: it advertises to the running BLE scan, accepts the GATT connection, offers
 * the band's service and answers the band protocol from the days of hourly steps it holds, keeping
 * every packet it was sent. settle() lets the host's main looper, timers and background work run.
 */
package com.selmemex.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.selmemex.max.global.Global;
import com.selmemex.max.service.BLEService;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Band {
	/** The sn of the oldest day; the days that follow count up from it. */
	private static final int FIRST_SN = 1;

	private final String address;
	private final int[][] days;
	private final List<byte[]> received = new ArrayList<byte[]>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothGattService service = new BluetoothGattService(BLEService.UUID_SERVICE,
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BLEService.UUID_NOTIFY,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean notifying;

	private Band(String address, int[][] days) {
		this.address = address;
		this.days = days;
		notify.addDescriptor(new BluetoothGattDescriptor(BLEService.UUID_CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(new BluetoothGattCharacteristic(BLEService.UUID_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(notify);
	}

	/** Switches Bluetooth and the band on; days[i] = 24 hourly steps, the last one today. */
	public static Band on(String address, int rssi, int[][] days) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		final Band band = new Band(address, days);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(Global.DEVICE_NAME + "-BAND");
		shadowOf(device).setGattConnectionInterceptor(band::accept);
		ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		scanner.addScanResult(result);
		for (ScanCallback callback : scanner.getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
		return band;
	}

	private void accept(BluetoothGatt connection) {
		final ShadowBluetoothGatt shadow = shadowOf(connection);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		gatt = connection;
		app = shadow.getGattCallback();
		notifying = false;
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
				notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				receive(c.getValue().clone());
				app.onCharacteristicWrite(g, c, status);
			}
		});
		handler.post(() -> shadow.notifyConnection(address));
	}

	private void receive(byte[] value) {
		synchronized (received) {
			received.add(value);
		}
		int code = value[0] & 0xFF;
		switch (code) {
		case 0x01:
		case 0x03:
		case 0x0B:
		case 0x0C:
		case 0x50:
			send(packet(code | 0x80));
			break;
		case 0x04:
			byte[] count = packet(0x84);
			count[1] = (byte) days.length;
			count[2] = (byte) FIRST_SN;
			send(count);
			break;
		case 0x05:
			int sn = value[1] & 0xFF;
			if (sn >= FIRST_SN && sn < FIRST_SN + days.length) {
				for (int part = 0; part < 4; part++) {
					send(record(sn, part));
				}
			}
			break;
		case 0x06:
			byte[] id = packet(0x86);
			String[] hex = address.split(":");
			for (int i = 0; i < 6; i++) {
				id[1 + i] = (byte) Integer.parseInt(hex[i], 16);
			}
			send(id);
			break;
		}
	}

	private byte[] record(int sn, int part) {
		int index = sn - FIRST_SN;
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, index - (days.length - 1));
		byte[] value = packet(0x85);
		value[1] = (byte) sn;
		value[2] = (byte) part;
		value[3] = (byte) (day.get(Calendar.YEAR) - 2000);
		value[4] = (byte) (day.get(Calendar.MONTH) + 1);
		value[5] = (byte) day.get(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < 6; i++) {
			int steps = days[index][part * 6 + i];
			value[6 + i * 2] = (byte) (steps >> 8);
			value[7 + i * 2] = (byte) steps;
		}
		return value;
	}

	private static byte[] packet(int code) {
		byte[] value = new byte[20];
		value[0] = (byte) code;
		return value;
	}

	/** Notifies the app, after the write that asked for it, as a band does. */
	private void send(byte[] value) {
		handler.post(() -> {
			if (notifying && shadowOf(gatt).isConnected()) {
				notify.setValue(value);
				app.onCharacteristicChanged(gatt, notify, value);
			}
		});
	}

	public List<byte[]> received() {
		synchronized (received) {
			return new ArrayList<byte[]>(received);
		}
	}

	public byte[] lastReceived(int code) {
		List<byte[]> all = received();
		for (int i = all.size() - 1; i >= 0; i--) {
			if ((all.get(i)[0] & 0xFF) == code) {
				return all.get(i);
			}
		}
		return null;
	}

	public void pressKey() {
		byte[] value = packet(0xD1);
		value[2] = 1;
		send(value);
	}

	/**
	 * Idles the main looper in short real-time steps until, three steps in a row, it has nothing
	 * due and no thread runs app code; a timer waiting to fire counts for the first 5 s (the 2 s
	 * scans), and the whole wait stops after 20 s.
	 */
	public static void settle() {
		long start = System.currentTimeMillis();
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() - start < 20000) {
			boolean timers = System.currentTimeMillis() - start < 5000;
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || hostBusy(timers);
			ShadowLooper.idleMainLooper();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static boolean hostBusy(boolean timers) {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			Thread thread = entry.getKey();
			if (thread == Thread.currentThread()) {
				continue;
			}
			if (timers && thread.getName().startsWith("Timer-") && thread.getState() != Thread.State.WAITING) {
				return true;
			}
			for (StackTraceElement frame : entry.getValue()) {
				if (frame.getClassName().startsWith("com.selmemex.max.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Connects the service to the band and switches its notifications on. */
	public static Band connect(BLEService service, Band band) {
		service.connect(band.address, false);
		settle();
		service.set_notify_true();
		settle();
		return band;
	}
}
