package com.selmemex.max.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BLEService extends Service {
	public class LocalBinder extends Binder {
		public BLEService getService() {
			return BLEService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public int getConnectionState() { return 0; }
	public void scan(boolean enable) {}
	public boolean connect(String address, boolean autoConnect) { return false; }
	public void disconnect() {}
	public String getDeviceAddress() { return null; }
	public void set_notify_true() {}
	public void set_date_time() {}
	public void get_activity_count() {}
	public void request_activity_by_sn(int sn) {}
	public void write_beacon_zoon() {}
	public void set_profile(Context context) {}
	public void set_target(Context context) {}
	public void set_alarm(Context context) {}
	public void set_lost_mode(int mode) {}
	public void write_camera(int mode) {}
	public void write_call_reminder(Context context, String number) {}
	public void write_call_termination() {}
	public void write_sms_reminder(String number) {}
}
