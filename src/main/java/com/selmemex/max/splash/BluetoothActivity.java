/*
 * Drives the start-up screen that finds the wristband over Bluetooth LE, connects through the
 * bound BLEService and pulls its activity history before handing over to MainActivity. A tap on
 * the circle image turns the adapter on if needed, then scans for two seconds while found devices
 * collect in deviceMap. It then connects to the bound address or to the strongest signal. The
 * service answers with broadcasts, each moving the sync one step: notify on, date and time
 * written, record count returned, records returned. isSyncing gates those replies and total_count
 * counts them down; at zero the handler opens MainActivity and hands the collected hours to
 * MyAsyncTask.
 */
package com.selmemex.max.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.selmemex.majestic.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.helper.PushHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.service.BLEService;
import com.selmemex.max.view.GoalProgressbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The anonymous Handler below keeps a reference to the activity, and the lint warning about that
 * is suppressed for the whole class.
 */
@SuppressLint("HandlerLeak")
public class BluetoothActivity extends Activity {
	private static String TAG = "BluetoothActivity";

	/**
	 * Set only by the service connection callbacks, so it is null until binding completes and
	 * again after the service disconnects.
	 */
	private BLEService mService = null;

	private BluetoothAdapter mBtAdapter = null;
	/**
	 * dialog_connecting is built once and reused, while dialog_sync is set back to null on
	 * disconnect so the next sync builds a fresh one.
	 */
	private ProgressDialog dialog_connecting, dialog_sync;
	/**
	 * timer_stop_scan holds the pending two-second scan stop; it is cancelled and replaced on each
	 * new scan so only one connect attempt is ever scheduled.
	 */
	private Timer timer_stop_scan, timer_sync_timeout;
	/**
	 * Stays -1 until onCreate reads it; saveHistoryHour refuses to save while it is -1.
	 */
	private int profileID = -1;
	/**
	 * Hours gathered from ACTION_RETURN_ACTIVITY replies during one sync; cleared whenever a new
	 * record count arrives.
	 */
	private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
	private int sn = 0;
	private int count = 0;
	private boolean isSyncing = false;
	/**
	 * Replies still awaited in the current sync: four per counted record, counted down by
	 * receiveActivity.
	 */
	private int total_count = 0;
	/**
	 * Device address mapped to signal strength for the current scan. It is a concurrent map
	 * because broadcasts fill it on the main thread while the scan timer thread reads it.
	 */
	private Map<String, Integer> deviceMap = new ConcurrentHashMap<String, Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		
		profileID = initProfileID(this);
		initUI();
		// Binding is asynchronous, so mService stays null until onServiceConnected runs; a tap
		// before that only gets the service-is-null toast from beginScanDevice.
		initServiceConnection();
		initBroadcastReceiver();
		initBaiduYunPush();
	}

	/**
	 * Runs on the thread that created the activity, so the scan timer thread reports its results
	 * here instead of touching the UI itself. 11 means no bound address and nothing seen; 12 means
	 * the bound device was not seen in this scan; 14 means every expected record has arrived.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				Toast.makeText(BluetoothActivity.this, getString(R.string.Do_not_find_any_device),
						Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				break;
			case 12:
				Toast.makeText(BluetoothActivity.this, getString(R.string.Do_not_find_bounded_device),
						Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				break;
			case 14:
				if(timer_sync_timeout != null){
					timer_sync_timeout.cancel();
				}
				// MainActivity is started first, then the collected hours go to the task in mode 2
				// together with the sync dialog; isSyncing is cleared so late replies are dropped.
				actionSkip();
				MyAsyncTask myAsyncTask = new MyAsyncTask(BluetoothActivity.this, historyHourList ,profileID, dialog_sync,2);
				myAsyncTask.execute(null,null,null);
				isSyncing = false;
				break;
			}
			super.handleMessage(msg);
		}
	};
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_circle:
				// May return an adapter that is still off. In that case the user is asked to turn
				// it on, and the scan resumes from onActivityResult instead of here.
				mBtAdapter = initBluetooth_manual(BluetoothActivity.this);
				if (mBtAdapter != null) {
					if (mBtAdapter.isEnabled()) {
						beginScanDevice();
					}
				} else
					Toast.makeText(BluetoothActivity.this, getString(R.string.No_bluetooth_in_device),
							Toast.LENGTH_SHORT).show();
				break;
			case R.id.layout_skip:
				actionSkip();
				break;
		}
		}
	};

	/**
	 * Receives each BLEService step and advances the sync. The steps come in a fixed order:
	 * connect, services discovered, descriptor written, date and time written, count returned,
	 * records returned.
	 */
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if (action
					.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED")) {
				// Read again on connect so the synced hours are stored under the profile now in
				// use.
				profileID = initProfileID(BluetoothActivity.this);
				DialogHelper.hideDialog(dialog_connecting);
			} else if (action
					.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {			
				// 连接失败
				DialogHelper.hideDialog(dialog_connecting);
				Toast.makeText(getApplicationContext(), getString(R.string.connect_fail),
						Toast.LENGTH_SHORT).show();
				isSyncing = false;
			} else if (action
					.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED")) {
					// On any disconnect, history entries dated later than now are deleted,
					// listeners are told the data changed, and the sync is abandoned.
					DatabaseProvider.deleteHistoryAfterNow(BluetoothActivity.this, Calendar.getInstance());
					sendHistoryDataChangeBroadcast(BluetoothActivity.this);
					DialogHelper.hideDialog(dialog_connecting);
			
					DialogHelper.hideDialog(dialog_sync);
					// Nulled so that showSyncDialog builds a new dialog next time.
					dialog_sync = null;
					isSyncing = false;
			} else if(action.equals("com.selmemex.majestic..bluetooth.le.ACTION_DEVICE_FOUND")){
				Bundle data = intent.getExtras();
				BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				int rssi = data.getInt(BluetoothDevice.EXTRA_RSSI);
				// Only collects devices during the scan window; the device is chosen later, when
				// the two-second timer fires.
				SettingsFragment.findADevice(deviceMap,device,rssi);
			} else if(action.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")){
				// Notifications are enabled first; the WRITE_DESCRIPTOR broadcast that follows
				// starts the date and time write, which opens the sync.
				beginSync_notify(mService);
			} else if(action.equals("com.selmemex.majestic..bluetooth.le.WRITE_DESCRIPTOR")){
				beginSync_write_date_time(mService);
			}  else if(action.equals("com.selmemex.majestic.ACTION_WRITE_DATE_TIME_SUCCESS")){
				// Replies are ignored once isSyncing is false, which happens when the user backs
				// out of the sync dialog or the connection drops.
				if(isSyncing){
					mService.get_activity_count();
				}
			} else if(action.equals("com.selmemex.majestic.ACTION_RETURN_ACTIVITY_COUNT")){
				if(isSyncing){
					byte[] value = intent.getByteArrayExtra("UPADTEDATA");
					receiveActivityCount(value);
				}
			} else if(action.equals("com.selmemex.majestic.ACTION_RETURN_ACTIVITY")){
				if(isSyncing){
					byte[] value = intent.getByteArrayExtra("UPADTEDATA");
					receiveActivity(value);
				}
			} else if(action.equals("com.selmemex.majestic.ACTION_RETURN_PRESS_KEY")){
				// key presses from the band are ignored on this screen
			} else if(action.equals("com.selmemex.majestic.ACTION_RETURN_BEACON_ZOON")){
					// Handled even outside a sync, because the request for it is sent from
					// receiveActivityCount only when no zone is stored yet.
					byte[] value = intent.getByteArrayExtra("UPADTEDATA");
					receiveBeaconZoon(value);
			} else if (action
					.equals("com.selmemex.majestic..ACTION_BLUETOOTH_ENABLE_CONFORM")) {
				Log.i(TAG, "receive bluetooth enable");
				beginScanDevice();
			}
		}
	};

	/**
	 * Starts one sync round from the count reply. Example: a count of 3 sets total_count to 12, so
	 * twelve ACTION_RETURN_ACTIVITY replies must arrive before message 14 fires.
	 */
	private void receiveActivityCount(byte[] value) {
		count = ParserHelper.parseActivityCount(value);
		sn = ParserHelper.parseActivitySn(value);
		total_count = count * 4;
		historyHourList.clear();
		String deviceID = SettingsFragment.getDeviceZoon(this);
		// With no zone saved yet, the band is asked for it, and its reply is saved by
		// receiveBeaconZoon.
		if(deviceID == null){
			mService.write_beacon_zoon();
		}
		MyAsyncTask myAsyncTask = new MyAsyncTask(this, mService,count,sn,1);
		myAsyncTask.execute(null,null,null);
		// Nothing to fetch, so the sync finishes at once; no activity reply would ever bring the
		// counter to zero.
		if(total_count == 0){
			myHandler.sendEmptyMessage(14);
		}
	}
	
	private void receiveActivity(byte[] value) {
		List<HistoryHour> historyList = ParserHelper.parseActivity(value);
		if(historyList != null){
			// A reply that parses to null is still counted below, so it cannot hold the sync open.
			historyHourList.addAll(historyList);
		}
		Log.i(TAG, "receiveActivity return");
		total_count--;
		Log.i("request_activity_by_sn", "remain count:"+total_count);
		if(total_count == 0){
			myHandler.sendEmptyMessage(14);
		}
	}
	
	private void receiveBeaconZoon(byte[] value) {
		String zoon = ParserHelper.parseZoon(value);
		SettingsFragment.saveBoundDeviceZoon(getApplicationContext(),zoon);
	}

	/**
	 * Shared status check for write replies. ret is read as unsigned, only a state of 1 shows a
	 * message, and title chooses which one; for example, 129 shows write_date_time_fail. Other
	 * states and unlisted titles do nothing.
	 */
	public static void isWriteSuccess(Context context,String TAG,int title,byte ret){
		int state = getByteValue(ret);
		if(state == 1){
			switch(title){
			case 129:
				Log.i(TAG, context.getString(R.string.write_date_time_fail));
				Toast.makeText(context, context.getString(R.string.write_date_time_fail), Toast.LENGTH_SHORT).show();
				break;
			case 130:
				Log.i(TAG, context.getString(R.string.write_day_mode_fail));
				Toast.makeText(context, context.getString(R.string.write_day_mode_fail), Toast.LENGTH_SHORT).show();
				break;
			case 131:
				Log.i(TAG, context.getString(R.string.write_alarm_fail));
				Toast.makeText(context, context.getString(R.string.write_alarm_fail), Toast.LENGTH_SHORT).show();
				break;
			case 139:
				Log.i(TAG, context.getString(R.string.write_goal_fail));
				Toast.makeText(context, context.getString(R.string.write_goal_fail), Toast.LENGTH_SHORT).show();
				break;
			case 138:
				Log.i(TAG, context.getString(R.string.write_language_fail));
				Toast.makeText(context, context.getString(R.string.write_language_fail), Toast.LENGTH_SHORT).show();
				break;
			case 140:
				Log.i(TAG, context.getString(R.string.write_profile_fail));
				Toast.makeText(context, context.getString(R.string.write_profile_fail), Toast.LENGTH_SHORT).show();
				break;
			case 208:
				Log.i(TAG, context.getString(R.string.write_set_screen_fail));
				Toast.makeText(context, context.getString(R.string.write_set_screen_fail), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 11:
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, "enable bluetooth");
				Intent intent = new Intent();
				intent.setAction("com.selmemex.majestic..ACTION_BLUETOOTH_ENABLE_CONFORM");
				sendBroadcast(intent);
				Log.i(TAG, "send com.selmemex.majestic..ACTION_MAX_BLUETOOTH_ENABLE");
			} else {
				Log.i(TAG, "disable bluetooth");
				Toast.makeText(BluetoothActivity.this, getString(R.string.Please_enable_bluetooth),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.baidu.pushdemo.action.LOGIN".equals(action)) {
			String accessToken = intent.getStringExtra("access_token");
			PushManager.startWork(getApplicationContext(), 1, accessToken);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the task to the background instead of finishing, so the service binding and
		// the receiver stay alive.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stops any scan and the pending scan timer before unbinding. The binding and the receiver
		// were both set up in onCreate and are released here.
		super.onDestroy();
		if (mService != null)
			mService.scan(false);
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
			timer_stop_scan.purge();
			timer_stop_scan = null;
		}
		isSyncing = false;
		unbindService(myServiceConnection);
		unregisterReceiver(myBLEBroadcastReceiver);
		DialogHelper.dismissDialog(dialog_connecting);
		DialogHelper.dismissDialog(dialog_sync);
	}

	/**
	 * Runs on GATT_SERVICES_DISCOVERED; without a live connection it only warns the user.
	 */
	private void beginSync_notify(BLEService mService) {
		if (mService != null
				&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_notify_true();
		} else {
			Log.i(TAG, "not connected to your device");
			Toast.makeText(BluetoothActivity.this, getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The sync dialog is shown and isSyncing set here so that the date and time success reply is
	 * accepted and continues the sync.
	 */
	private void beginSync_write_date_time(BLEService mService) {
		if (mService != null
				&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			showSyncDialog();
			mService.set_date_time();
			isSyncing = true;
		} else {
			Log.i(TAG, "not connected to your device");
			Toast.makeText(BluetoothActivity.this, getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Back presses counted on the connecting dialog, and whether the dialog still swallows them;
	 * both are reset on every show.
	 */
	private int times = 0;
	private boolean isConnecting = false;
	private void showConnectingDialog() {
		times = 0;
		isConnecting = true;
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));
			dialog_connecting.setMessage(getString(R.string.bluetooth_connecting));

			// Set only when the dialog is first built. First back press: times becomes 1, the scan
			// stops, a disconnect is requested, and returning true keeps the dialog open. Second
			// press: times becomes 2, isConnecting turns false, and the dialog's own back handling
			// runs. The dialog hides at once if the state is already not connected.
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					//判断按钮的值，如果连续按击“返回键”，就执行返回操作，否则执行相反的操作
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						times++;
						if(times > 1)
							isConnecting = false;
						if (mService != null) {
							mService.scan(false);
							mService.disconnect();
							dialog_connecting.setMessage(getString(R.string.stop_connecting)+"...");
							if(mService.getConnectionState()!=BluetoothProfile.STATE_CONNECTED){
								DialogHelper.hideDialog(dialog_connecting);
							}
						}
						if (timer_stop_scan != null) {
							timer_stop_scan.cancel();
							timer_stop_scan.purge();
							timer_stop_scan = null;
						}
					}
					return isConnecting;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		} else {
			dialog_connecting.setMessage(getString(R.string.bluetooth_connecting));
			dialog_connecting.show();
		}
	}
	private void showSyncDialog() {
		if (dialog_sync == null) {
			dialog_sync = DialogHelper.showProgressDialog(this, getString(R.string.synchronizing));
			
			// On back release the sync is marked stopped so further replies are ignored; returning
			// false lets the dialog handle back as usual.
			dialog_sync.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						isSyncing = false;
						Toast.makeText(BluetoothActivity.this, getString(R.string.stop_synchronizing), Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();
		} else {
			dialog_sync.show();
		}
	}
	
	
	/**
	 * Starts MainActivity flagged as a new start-up and finishes this screen; used both by the
	 * skip button and at the end of a sync.
	 */
	private void actionSkip(){
		Intent intent = new Intent(BluetoothActivity.this, MainActivity.class);
		intent.putExtra("KEY_IS_NEW_START_UP", true);
		startActivity(intent);
		finish();
	}


	/**
	 * Connected: sync at once. Disconnected: clear old results, scan, and schedule the connect.
	 * Connecting and disconnecting states do nothing.
	 */
	private void beginScanDevice() {
		if (mService != null) {
			int connectState = mService.getConnectionState();
			if (connectState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "had already connect to device");
				beginSync_write_date_time(mService);
			} else if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "no connected device, begin to scan");
				deviceMap.clear();
				mService.scan(true);
				showConnectingDialog();
				// 扫描2s后停止扫描
				stopScanAndConnectToDevice();
			}
		} else {
			Toast.makeText(BluetoothActivity.this, "click image bluetooth, service is null",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Any earlier timer is cancelled first, so repeated taps leave only one pending connect. The
	 * task runs on the timer thread two seconds later and uses mService directly.
	 */
	private void stopScanAndConnectToDevice() {
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
			timer_stop_scan.purge();
			timer_stop_scan = null;
		}
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			@Override
			public void run() {
				mService.scan(false);
				BluetoothActivity.connectToBLEDevice(BluetoothActivity.this,myHandler,deviceMap,mService);
			}
		}, 2000L);
	}

	/**
	 * Static so other screens can share it. With no bound device, it connects to the strongest
	 * device seen and saves it as the band. With a bound device, it connects only if that address
	 * was seen in this scan, and otherwise sends message 12. An existing connection makes it do
	 * nothing.
	 */
	public static void connectToBLEDevice(Context context,Handler myHandler,Map<String, Integer> deviceMap,BLEService mService) {
		if (mService != null ){
			if( mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED ){
				String address = SettingsFragment.getBoundDeviceAddress(context);
				if (address == null) {
					// 若无绑定设备，则连接信号强度最强的设备
					String nearestDeviceAddress = SettingsFragment.getNearestDeviceAddress(deviceMap);
					if (nearestDeviceAddress != null) {
						mService.scan(false);
						Log.i(TAG, "connect to unbound device:" + nearestDeviceAddress);
						mService.connect(nearestDeviceAddress, false);
						SettingsFragment.saveBandAddress(context,nearestDeviceAddress);
					} else {
						myHandler.sendEmptyMessage(11);
					}
				} else {
					// 有绑定设备的话，则连接已绑定设备
					Integer rssiValue = deviceMap.get(address);
					if (rssiValue == null) {
						myHandler.sendEmptyMessage(12);
					} else {
						Log.i(TAG, "connect to bound device:" + address);
						mService.scan(false);
						mService.connect(address, false);
					}
				}					
			}
		}
	}

	/**
	 * Returns null when the Bluetooth service or adapter is missing. A disabled adapter is still
	 * returned after the enable request is started with code 11, so callers must check isEnabled.
	 */
	public static BluetoothAdapter initBluetooth_manual(Activity context) {
		final BluetoothManager mBluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			return null;
		}
		BluetoothAdapter mBtAdapter = mBluetoothManager.getAdapter();
		if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			context.startActivityForResult(enableIntent, 11);
		}
		return mBtAdapter;
	}

	private void initServiceConnection() {
		Intent bindIntent = new Intent(this, BLEService.class);
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private ServiceConnection myServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			mService = ((BLEService.LocalBinder) service).getService();
		}
	};

	/**
	 * Each action string must match the one compared in onReceive character for character, or its
	 * broadcast never reaches a branch.
	 */
	private void initBroadcastReceiver() {
		// Set up our receiver
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED"); 
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_DEVICE_FOUND"); 
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"); 
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.WRITE_DESCRIPTOR"); 
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_RECEIVE_DATA"); 
		intentFilter.addAction("com.selmemex.majestic..ACTION_BLUETOOTH_ENABLE_CONFORM"); 
		intentFilter.addAction("com.selmemex.majestic.ACTION_WRITE_DATE_TIME_SUCCESS");
		intentFilter.addAction("com.selmemex.majestic.ACTION_RETURN_ACTIVITY_COUNT");
		intentFilter.addAction("com.selmemex.majestic.ACTION_RETURN_ACTIVITY");
		intentFilter.addAction("com.selmemex.majestic.ACTION_RETURN_PRESS_KEY");
		intentFilter.addAction("com.selmemex.majestic.ACTION_RETURN_BEACON_ZOON");
		intentFilter.addAction("com.selmemex.majestic..ACTION_BLUETOOTH_ENABLE_CONFORM"); 
		// RECEIVER_NOT_EXPORTED (API 33) keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myBLEBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myBLEBroadcastReceiver, intentFilter);
		}
	}
	
	/**
	 * Reads the profile name from KEY_WRISTBAND preferences, defaulting to NAME, and falls back to
	 * ID 1 when no profile with that name is stored.
	 */
	public static int initProfileID(Context context){
		//获得当前使用用户的ID
		String name = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE).getString("KEY_PROFILE_NAME", "NAME");
		System.out.println("name = " + name);
		Profile profileInUsed = DatabaseProvider.queryProfile(context, name);
		return profileInUsed != null ? profileInUsed.getID() : 1;
	}
	
	/**
	 * Binds to the push service with the manifest api_key only when not already bound, then
	 * registers a custom notification style under builder id 1.
	 */
	public void initBaiduYunPush(){
		//initialize
        PushHelper.logStringCache = PushHelper.getLogText(getApplicationContext());
        
        // Push: 以apikey的方式登录
        if (!PushHelper.hasBind(getApplicationContext())) {
            PushManager.startWork(getApplicationContext(), 0, 
            		PushHelper.getMetaValue(BluetoothActivity.this, "api_key"));
			}

        // Push: 设置自定义的通知样式
        Resources resource = BluetoothActivity.this.getResources();
        String pkgName = getPackageName();
        // Layout and view IDs are looked up by name at runtime, so renaming those resources means
        // changing these strings too.
        CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(getApplicationContext(),
        		resource.getIdentifier("notification_custom_builder", "layout", pkgName), resource
				.getIdentifier("notification_icon", "id", pkgName), resource
				.getIdentifier("notification_title", "id", pkgName), resource.getIdentifier("notification_text", "id",
				pkgName));
        // Notifications clear when tapped and use the default sound and vibration.
        cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        cBuilder.setStatusbarIcon(this.getApplicationInfo().icon);
        cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
        PushManager.setNotificationBuilder(this, 1, cBuilder);
    }

	/**
	 * Wires both clickable views to the shared listener; the goal bar is set to a fixed 75.
	 */
	private void initUI() {
		ImageView image_circle = findViewById(R.id.image_circle);
		image_circle.setOnClickListener(myOnClickListener);
		LinearLayout layout_skip = findViewById(R.id.layout_skip);
		layout_skip.setOnClickListener(myOnClickListener);
		((GoalProgressbar) findViewById(R.id.progress_goal)).setProgress(75);
	}

	/**
	 * Turns a signed byte into the range 0 to 255. Example: byte 0x81 is -127, and -127 + 256
	 * gives 129.
	 */
	public static int getByteValue(byte b) {
		int value = 0;
		if (b < 0)
			value = b + 256;
		else
			value = b;
		return value;
	}
	
	/**
	 * delete all history data today including history date and history hour
	 */
	public static void deleteAllHistoryToday(Context context,int profileID,Calendar today){
		// Hour rows are deleted for the current clock's day, while the date row is deleted for the
		// today argument.
		DatabaseProvider.deleteADayHistoryHour(context,profileID,Calendar.getInstance());
		DatabaseProvider.deleteHistoryDate(context,profileID,today);
	}
	/**
	 * Saves each hour as an upsert: an existing row for the same profile and date is updated,
	 * otherwise a new one is inserted. Nothing is saved for profileID -1 or a null list.
	 */
	public static void saveHistoryHour(Context context,List<HistoryHour> historyHourList,int profileID){
		if(profileID != -1 && historyHourList != null){
			for(HistoryHour historyHour:historyHourList){
				HistoryHour temp = DatabaseProvider.queryHistoryHour(context,profileID,historyHour.getDate());
				if(temp == null){
					DatabaseProvider.insertHistoryHour(context,profileID,historyHour);
				}else{
					DatabaseProvider.updateHistoryHour(context,profileID,historyHour);
				}
			}
		}
	}
	/**
	 * Tells other screens that stored history changed; sent here after a disconnect deletes
	 * future-dated entries.
	 */
	public static void sendHistoryDataChangeBroadcast(Context context){
		Intent intent = new Intent("com.selmemex.majestic..ACTION_RECEIVE_HISTORY_DATA");
		context.sendBroadcast(intent);
	}

}
