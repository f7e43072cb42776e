/*
 * Drives a wristband settings screen: it binds to BLEService, listens for that service's
 * broadcasts, and turns user taps and those broadcasts into scan, connect, sync and unbind steps.
 * Turning the Bluetooth toggle on starts a scan of 2000 ms that fills deviceMap with matching
 * devices and their RSSI, then connects to the bound address or, when none is bound, to the
 * strongest signal; outcomes come back as broadcasts and as myHandler messages. Sync writes the
 * date and time, then requests a record count, then counts down the activity replies in
 * total_count before handing historyHourList to MyAsyncTask. The bound address, device id and unit
 * live in the "KEY_WRISTBAND" preferences. The flags isClickByUser, isSyncing and reconnectCount
 * are public static, so they outlive any one fragment instance.
 */
package com.selmemex.max.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.majestic.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.camera.CameraActivity;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.settings.SettingsAboutUsFragment;
import com.selmemex.max.main.settings.SettingsAlarmFragment;
import com.selmemex.max.main.settings.SettingsGoalFragment;
import com.selmemex.max.main.settings.SettingsLostModeFragment;
import com.selmemex.max.main.settings.SettingsProfileFragment;
import com.selmemex.max.main.settings.SettingsRemindFunctionFragment;
import com.selmemex.max.main.settings.SettingsTestFragment;
import com.selmemex.max.service.BLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.splash.MyAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lint's warning about a non-static Handler is silenced because myHandler is an anonymous inner
 * Handler that holds this fragment.
 */
@SuppressLint("HandlerLeak")
public class SettingsFragment extends Fragment {

	private static String TAG = "SettingsFragment";
	private RadioButton radio_metric;
	private RadioButton radio_imperial;
	private BLEService mService = null;
	private ToggleButton button_bluetooth_switch;
	/**
	 * This class never schedules this timer. It only cancels it and sets it to null on a GATT
	 * connect, when the retry limit is reached and on teardown.
	 */
	public static Timer timer_reconnect;
	/**
	 * Counts retries triggered by handler message 16. After five retries the reconnect timer is
	 * stopped and the count returns to 0.
	 */
	public static int reconnectCount = 0;
	/**
	 * True after a user action: tapping the switch, pressing Back while connecting, or an adapter
	 * state change. WRITE_DESCRIPTOR sets it back to false. It decides whether a GATT connect that
	 * arrives while the switch is off is dropped, and whether a disconnect clears history and the
	 * dialogs.
	 */
	public static boolean isClickByUser = false;
	/**
	 * Set only by the sync button. It gates the date-time, count and activity broadcasts, so
	 * replies that arrive after hiding, destroying, disconnecting, failing, pressing Back in the
	 * sync dialog or finishing (message 14) are ignored.
	 */
	public static boolean isSyncing = false;
	private ImageView image_unbound;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * A static reference to a view of the current layout; initUI sets it again on every
	 * onCreateView.
	 */
	public static TextView text_device_id;
	private SharedPreferences mPrefs = null;
	/**
	 * Stays -1 until initProfileID runs. It is passed to MyAsyncTask when the sync finishes.
	 */
	private int profileID = -1;
	private Timer timer_stop_scan;
	/**
	 * Mirrors onHiddenChanged. While true, the receiver is already unregistered, so onStart,
	 * onResume, onDestroyView and the camera path skip registering or unregistering it.
	 */
	private boolean isHidden = false;
	/**
	 * Keeps initBroadcastReceiver from registering twice, since onCreateView, onStart, onResume
	 * and onHiddenChanged all call it.
	 */
	private boolean isReceiverRegistered = false;
	/**
	 * Maps each address to its latest RSSI. It is written by the receiver on the main thread and
	 * read by the stop-scan TimerTask on the timer's thread. A repeated address overwrites its
	 * earlier reading.
	 */
	private Map<String, Integer> deviceMap = new ConcurrentHashMap<String, Integer>();
	/**
	 * Accumulates the parsed hour records across ACTION_RETURN_ACTIVITY replies. It is cleared
	 * whenever a new count arrives.
	 */
	private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
	private ProgressDialog dialog_connecting;
	private ProgressDialog dialog_sync;
	private Timer timer_sync_timeout;
	private int count = 0;
	private int sn = 0;
	/**
	 * The number of activity replies still expected, set to count * 4. For example, a count of 3
	 * expects 12 replies.
	 */
	private int total_count = 0;
	/**
	 * Fetched lazily in hideSettingFragment and passed to fHelper when a sub-screen is added.
	 */
	private FragmentManager fMgr; 
	private FragmentHelper fHelper;
	
	/**
	 * Despite its name, this takes no argument and only resets the retry counter to 0.
	 */
	public static void setReconnectCount(){
		reconnectCount = 0;
	}

	public static void setClickByUser(boolean isClickByUser_){
		isClickByUser = isClickByUser_;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_settings, container, false);
		// This must be set before initUnit runs. Checking a radio there fires
		// myOnCheckedChangeListener, which calls mPrefs.edit().
		mPrefs = getActivity().getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);	
		initUI(view);
		// Runs after initUI because it checks the radio buttons. That check also fires the
		// listener, which rewrites KEY_UNIT and broadcasts a unit change.
		initUnit();
		// mService stays null until onServiceConnected runs, so every use of it checks for null
		// first.
		initServiceConnection();
		initBroadcastReceiver();
		profileID = BluetoothActivity.initProfileID(getActivity());
		fHelper = new FragmentHelper(getActivity());
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden){
		super.onHiddenChanged(hidden);
		Log.i(TAG, "hidden " + hidden);
		// While hidden, the receiver is removed, so BLE broadcasts are not seen here and any sync
		// in progress is abandoned.
		if(hidden){
			isSyncing = false;
			getActivity().unregisterReceiver(myBLEBroadcastReceiver);
			isReceiverRegistered = false;
			isHidden = true;
		}else{
			profileID = BluetoothActivity.initProfileID(getActivity());
			System.out.println("PROFILE ID = " + profileID);
			initBroadcastReceiver();
			// setChecked fires the listener only when the state actually changes. Moving to false
			// therefore stops scanning and disconnects, while moving to true reaches
			// beginScanDevice, which does nothing when connected.
			if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				button_bluetooth_switch.setChecked(true);
			} else {
				button_bluetooth_switch.setChecked(false);
			}
			isHidden = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(!isHidden){
			initBroadcastReceiver();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!isHidden){
			initBroadcastReceiver();
		}
		// Refreshes the bound icon and the device id, because they may have changed while another
		// screen was showing.
		String addressBounded = getBoundDeviceAddress(getActivity());
		if (addressBounded == null) {
			image_unbound.setImageResource(R.drawable.image_unbound);
		} else {
			image_unbound.setImageResource(R.drawable.image_bound);
		}
		// When no device id is stored, the text is left unchanged.
		String zoon = getDeviceZoon(getActivity());
		if (zoon != null) {
			text_device_id.setText(zoon);
		}
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			button_bluetooth_switch.setChecked(true);
		} else {
			button_bluetooth_switch.setChecked(false);
		}
	}

	/**
	 * Stops both timers, scanning and the connection before unbinding, so no TimerTask or
	 * broadcast handler later reaches a torn-down view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isSyncing = false;
		if (timer_reconnect != null) {
			timer_reconnect.cancel();
			timer_reconnect = null;
		}
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
			timer_stop_scan = null;
		}
		if (mService != null) {
			mService.scan(false);
			mService.disconnect();
		}
		getActivity().unbindService(myServiceConnection);
		// When hidden, onHiddenChanged has already unregistered the receiver, so it is
		// unregistered here only when visible.
		if(!isHidden){
			getActivity().unregisterReceiver(myBLEBroadcastReceiver);
			isReceiverRegistered = false;
			System.out.println("解除注册");
		}
		DialogHelper.dismissDialog(dialog_connecting);
		DialogHelper.dismissDialog(dialog_sync);
	}

	/**
	 * Runs on the thread that created the fragment. Messages 11 and 12 are posted from the
	 * stop-scan timer thread, and the UI work they trigger happens here. The messages mean: 11,
	 * nothing found; 12, the bound device was not seen; 13, bound; 14, sync complete; 16, retry
	 * the connection.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				Toast.makeText(getActivity(), getActivity().getString(R.string.Do_not_find_any_device), Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				button_bluetooth_switch.setChecked(false);
				break;
			case 12:
				Toast.makeText(getActivity(), getActivity().getString(R.string.Do_not_find_bounded_device), Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				button_bluetooth_switch.setChecked(false);
				break;
			case 13:
				image_unbound.setImageResource(R.drawable.image_bound);
				DialogHelper.hideDialog(dialog_connecting);
				break;
			case 14:
				DialogHelper.hideDialog(dialog_connecting);
				if(timer_sync_timeout != null)
					timer_sync_timeout.cancel();
				// Hands the collected hour list, the profile id and the sync dialog to MyAsyncTask
				// with a last argument of 2. receiveActivityCount uses 1 for the same task.
				MyAsyncTask myAsyncTask = new MyAsyncTask(getActivity(), historyHourList, profileID, dialog_sync, 2);
				myAsyncTask.execute(null,null,null);
				 // Cleared after the hand-off so that stray activity replies do not reach a list
				 // that has already been handed over.
				 isSyncing = false;
				break;
			case 16:
				// Re-checking the switch restarts the scan only if it was off. For example, five
				// messages raise the count to 5, and the sixth cancels the timer and resets the
				// count to 0.
				if (reconnectCount < 5) {
					button_bluetooth_switch.setChecked(true);
					reconnectCount++;
					Log.i(TAG, "reconnectCount = " + reconnectCount);
				} else {
					if (timer_reconnect != null) {
						timer_reconnect.cancel();
						timer_reconnect = null;
					}
					reconnectCount = 0;
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.layout_profile:
				actionClickProfile();
				break;
			case R.id.layout_goal:
				actionClickGoal();
				break;
			case R.id.layout_alarm:
				actionClickAlarm();
				break;
			case R.id.layout_camera:
				actionClickRemoteCamera();
				break;
			case R.id.layout_remind_function:
				actionClickRemindFunction();
				break;
			case R.id.layout_lost_mode:
				actionClickLostMode();
				break;
			case R.id.layout_about_us:
				actionClickAboutUs();
				break;
			case R.id.layout_test:
				actionClickTest();
				break;
			case R.id.button_bluetooth_switch:
				// Runs with a tap on the switch. The connect and disconnect broadcasts that follow
				// are then treated as user-driven.
				isClickByUser = true;
				break;
			case R.id.image_unbound:
				// The unbind dialog is offered only when an address is stored.
				String address = getBoundDeviceAddress(getActivity());
				if (address != null) {
					showUnboundDialog(getActivity());
				}
				break;
			case R.id.button_sync:
				beginSync_write_date_time(mService);
				break;
			}

		}
	};

	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			Intent intent;
			switch (buttonView.getId()) {
			case R.id.radio_metric:
				if (isChecked) {
					if (mPrefs == null) {
						getActivity().getSharedPreferences(
								"KEY_WRISTBAND",
								Context.MODE_PRIVATE);
					}
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt("KEY_UNIT", 0);
					editor.commit();
					// Broadcasts the unit change so that receivers of this action can redraw with
					// the new unit. The checked radio gets the click color and the other one gets
					// the default color.
					intent = new Intent("com.selmemex.majestic..ACTION_UNIT_CHANGE");
					getActivity().sendBroadcast(intent);
					radio_metric.setTextColor(Color
							.parseColor(getString(R.color.color_click)));
				} else {
					radio_metric.setTextColor(Color
							.parseColor(getString(R.color.color_default)));
				}
				break;
			case R.id.radio_imperial:
				if (isChecked) {
					if (mPrefs == null) {
						getActivity().getSharedPreferences(
								"KEY_WRISTBAND",
								Context.MODE_PRIVATE);
					}
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt("KEY_UNIT",
							1);
					editor.commit();
					intent = new Intent("com.selmemex.majestic..ACTION_UNIT_CHANGE");
					getActivity().sendBroadcast(intent);
					radio_imperial.setTextColor(Color
							.parseColor(getString(R.color.color_click)));
				} else {
					radio_imperial.setTextColor(Color
							.parseColor(getString(R.color.color_default)));
				}
				break;
			case R.id.button_bluetooth_switch:
				if (isChecked) {
					// Scans only when the adapter is already enabled. Otherwise the ENABLE_CONFORM
					// broadcast later flips the switch off and on to run this branch again.
					mBtAdapter = BluetoothActivity.initBluetooth_manual(getActivity());
					if(mBtAdapter.isEnabled()){
						beginScanDevice();
					}
				} else {
					// Unchecking stops any scan and drops the connection, whether the user or the
					// code unchecked it.
					System.out.println("blue switch unchecked");
					if (mService != null) {
						mService.scan(false);
						mService.disconnect();
					}
				}
				break;
			}
		}
	};

	/**
	 * Reached from ACTION_GATT_SERVICES_DISCOVERED. The WRITE_DESCRIPTOR branch of the receiver
	 * then finishes the binding.
	 */
	private void beginSync_notify(BLEService mService) {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_notify_true();
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The first step of the sync chain: date-time success leads to get_activity_count, the count
	 * reply leads to receiveActivityCount, and the activity replies lead to receiveActivity.
	 * Without a connection it only shows a toast.
	 */
	private void beginSync_write_date_time(BLEService mService) {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			showSyncDialog();
			mService.set_date_time();
			isSyncing = true;
			
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Does nothing when the band is already connected. Re-checking the switch while connected, as
	 * onServiceConnected does, therefore starts no scan.
	 */
	private void beginScanDevice() {
		if (mService != null
				&& mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			Log.i(this.getTag(), "no connected device, begin to scan");

			// Cleared first so that a device seen in an earlier scan cannot be chosen.
			deviceMap.clear();
			mService.scan(true);

			showConnectingDialog();
			stopScanAndConnectToDevice();
		}
	}

	/**
	 * Cancels any pending stop-scan timer so that only one 2000 ms window runs at a time. The task
	 * stops the scan and connects on the timer's thread. Back in the connecting dialog cancels it
	 * before it fires.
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

				connectToBLEDevice(getActivity(), myHandler, deviceMap, mService);
			}
		}, 2000);

	}

	/**
	 * Keeps only devices whose name starts with Global.DEVICE_NAME. A later reading from the same
	 * address replaces the earlier RSSI.
	 */
	public static void findADevice(Map<String, Integer> deviceMap,
			BluetoothDevice device, int rssi) {
		String name = device.getName();
		String address = device.getAddress();
		if (device != null && name != null
				&& address != null
				&& name.startsWith(Global.DEVICE_NAME)) {
			Log.i("find device", address + ", " + rssi);
			deviceMap.put(address, rssi);
		}
	}

	/**
	 * Static so that other code can reuse it with its own map and handler; a null handler simply
	 * suppresses the failure messages. For example, if the bound address is absent from the map,
	 * message 12 is sent and no connection is attempted, even when other devices were found.
	 */
	public static void connectToBLEDevice(Context context, Handler myHandler, Map<String, Integer> deviceMap, BLEService mService){
		if (mService != null
				&& mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			String address = getBoundDeviceAddress(context);
			if (address == null) {
				String nearestDeviceAddress = getNearestDeviceAddress(deviceMap);
				if (nearestDeviceAddress != null) {
					mService.scan(false);
					Log.i(TAG, "connect to unbound device:"
							+ nearestDeviceAddress);
					mService.connect(nearestDeviceAddress, false);
				} else {
					if(myHandler != null){
						myHandler.sendEmptyMessage(11);
					}
				}
			} else {
				Integer rssiValue = deviceMap.get(address);
				if (rssiValue == null) {
					if(myHandler != null){
						myHandler.sendEmptyMessage(12);
					}
				} else {
					Log.i(TAG, "connect to bound device:" + address);
					mService.scan(false);
					mService.connect(address, false);
				}
			}
		}
	}
	
	/**
	 * Returns the key with the highest RSSI, or null when the map is null or empty. -9999 sits
	 * below any real reading. Example: {A:-70, B:-55} gives B. On a tie the first key in the map's
	 * iteration order is kept.
	 */
	public static String getNearestDeviceAddress(
			Map<String, Integer> deviceMap) {
		String address = null;
		if (deviceMap != null) {
			int rssi = -9999;
			Set<String> keySet = deviceMap.keySet();
			for (String key : keySet) {
				Integer rssiValue = deviceMap.get(key);
				if (rssiValue != null && rssiValue > rssi) {
					rssi = rssiValue;
					address = key;
				}
			}
			Log.i("SettingsFragment", "nearest address: " + address);
		}
		return address;
	}

	/**
	 * Returns null when nothing is bound. unBoundDevice stores null, which SharedPreferences
	 * treats as removing the key.
	 */
	public static String getBoundDeviceAddress(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);
		return mPrefs.getString("KEY_DEVICE_ADDRESS", null);
	}

	/**
	 * Returns null until receiveBeaconZoon stores a value or after an unbind clears it.
	 */
	public static String getDeviceZoon(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);
		return mPrefs.getString("KEY_DEVICE_ID", null);
	}

	public static void unBoundDevice(Context context){
		saveBandAddress(context, null);
	}

	/**
	 * commit writes synchronously, so the next read sees the new address immediately.
	 */
	public static void saveBandAddress(Context context, String address) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("KEY_DEVICE_ADDRESS", address);
		edit.commit();
	}

	public static void saveBoundDeviceZoon(Context context, String zoon) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("KEY_DEVICE_ID", zoon);
		edit.commit();
	}

	/**
	 * The dialog is built once and reused; times is reset on every show. The first Back press
	 * stops connecting and the key is consumed. The second sets isConnecting false, so returning
	 * false lets the dialog handle Back itself. Any key is consumed while isConnecting is true.
	 */
	private void showConnectingDialog() {
		// Both values are reset on every show, so each connect attempt starts its Back-press count
		// from zero.
		times=0;
		isConnecting = true;
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(getActivity(),
					getString(R.string.bluetooth_connecting));
			dialog_connecting.setMessage(getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						times++;
						if(times>1) {isConnecting = false;}
						if (mService != null) {
							// Unchecking the switch fires its listener, which stops the scan and
							// disconnects. isClickByUser then makes a connect that still completes
							// get dropped by the receiver.
							dialog_connecting.setMessage(getString(R.string.stop_connecting) + "...");
							button_bluetooth_switch.setChecked(false);
							isClickByUser = true;
							if (timer_reconnect != null) {
								timer_reconnect.cancel();
								reconnectCount = 0;
							}
							// While connected the dialog stays up; a later broadcast hides
							// it.
							if (mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
								DialogHelper.hideDialog(dialog_connecting);
							}
						}
						// Cancelling the stop-scan timer prevents a connect attempt after the user
						// has backed out.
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
	/**
	 * times counts Back key-downs per show of the connecting dialog. isConnecting is the value its
	 * key listener returns.
	 */
	private int times=0;
	private boolean isConnecting = false;
	
	/**
	 * The dialog is built once and reused. Back on key-up clears isSyncing so that further data
	 * replies are ignored, and returning false lets the dialog's own Back handling still run.
	 */
	private void showSyncDialog() {
		if (dialog_sync == null) {
			dialog_sync = DialogHelper.showProgressDialog(getActivity(),
					getString(R.string.synchronizing));
			dialog_sync.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						isSyncing = false;
						Toast.makeText(getActivity(), getString(R.string.stop_synchronizing), Toast.LENGTH_SHORT).show();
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
	 * Confirming clears the stored address and device id and resets the icon and text. It does not
	 * disconnect a band that is currently connected. Cancel does nothing.
	 */
	private void showUnboundDialog(Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.Notice)
				.setMessage(getString(R.string.notice_unbound))
				.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						unBoundDevice(getActivity());
						saveBoundDeviceZoon(getActivity(), null);
						image_unbound.setImageResource(R.drawable.image_unbound);
						text_device_id.setText("");
						Toast.makeText(context,
								context.getString(R.string.Unbound_succeeded),
								Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * onServiceDisconnected sets mService to null, which every caller checks for.
	 */
	private ServiceConnection myServiceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName classname) {
			Log.i(SettingsFragment.this.getTag(), "*****onServiceDisconnected");
			mService = null;
		}

		// Syncs the switch with the service. A check here triggers onCheckedChanged, but
		// beginScanDevice ignores it when the band is connected.
		public void onServiceConnected(ComponentName classname, IBinder service) {
			mService = ((BLEService.LocalBinder) service).getService();
			Log.i(SettingsFragment.TAG, "connect state :" + mService.getConnectionState());
			if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				button_bluetooth_switch.setChecked(true);
			} else {
				button_bluetooth_switch.setChecked(false);
			}
		}
	};

	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// 如果连接成功
			if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED")) {
				// The profile id is reloaded because the connected band may belong to another
				// profile.
				profileID = BluetoothActivity.initProfileID(getActivity());
				// A connect ends any reconnect retries, and the counter is reset so that the next
				// loss starts again from 0.
				if (timer_reconnect != null) {
					timer_reconnect.cancel();
					timer_reconnect = null;
					reconnectCount = 0;
				}
				// With the switch off, a user who turned it off gets the new connection dropped.
				// Otherwise the switch is checked to match, and beginScanDevice ignores that
				// because the band is connected.
				if (!button_bluetooth_switch.isChecked()) {
					if(isClickByUser){
						if (mService != null) {
							mService.scan(false);
							mService.disconnect();
						}
					}else{
						button_bluetooth_switch.setChecked(true);
					}
				}
			} 
			// 连接失败
			else if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
				DialogHelper.hideDialog(dialog_connecting);
				button_bluetooth_switch.setChecked(false);
				isSyncing = false;
				Toast.makeText(getActivity(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
			} 
			// 如果未连接
			else if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				// Only a user-driven disconnect deletes history after the current time, announces
				// the change, hides both dialogs and drops dialog_sync so that the next sync
				// builds a new one. Other disconnects leave the switch as it is.
				if(isClickByUser){
					Log.i(TAG, "ACTION_GATT_DISCONNECTED");
					DatabaseProvider.deleteHistoryAfterNow(getActivity(), Calendar.getInstance());
					BluetoothActivity.sendHistoryDataChangeBroadcast(getActivity());
					DialogHelper.hideDialog(dialog_connecting);
					DialogHelper.hideDialog(dialog_sync);
					dialog_sync = null;
					button_bluetooth_switch.setChecked(false);
				}
				isSyncing = false;
			}
			// 如果搜索到设备
			else if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_DEVICE_FOUND")) {
				// The found device and its RSSI come from the intent extras under the platform's
				// Bluetooth keys.
				Bundle data = intent.getExtras();
				BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				int rssi = data.getInt(BluetoothDevice.EXTRA_RSSI);
				findADevice(deviceMap, device, rssi);
			}
			// 如果发现服务
			else if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				beginSync_notify(mService);
			}
			// 接收通知
			else if (action.equals("com.selmemex.majestic..bluetooth.le.WRITE_DESCRIPTOR")) {
				// Marks the connection as complete: later disconnects no longer count as
				// user-driven, the current address is bound, and message 13 shows the bound icon.
				// When no device id is stored, it is requested, and the answer arrives as
				// ACTION_RETURN_BEACON_ZOON.
				isClickByUser = false;
				DialogHelper.hideDialog(dialog_connecting);
				if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
					saveBandAddress(context, mService.getDeviceAddress());
				}
				if(myHandler != null){
					myHandler.sendEmptyMessage(13);
				}
				String bound_zoon = getDeviceZoon(getActivity());
				Log.i(TAG, "bound id = " + bound_zoon);
				if (bound_zoon == null) {
					mService.write_beacon_zoon();
				}
			} else if(action.equals("com.selmemex.majestic.ACTION_WRITE_DATE_TIME_SUCCESS")){
				// The count is requested only while a sync is running, so a date-time write
				// outside a sync stops here.
				if(isSyncing){
					mService.get_activity_count();
				}
			}
			// 接收激活数据个数返回值
			else if (action.equals("com.selmemex.majestic.ACTION_RETURN_ACTIVITY_COUNT")) {
				if(isSyncing){
					byte[] value = intent
							.getByteArrayExtra("UPADTEDATA");
					receiveActivityCount(value);
				}
			}
			// 接收数据
			else if (action.equals("com.selmemex.majestic.ACTION_RETURN_ACTIVITY")) {
				System.out.println("received activity broadcast");
				if(isSyncing){
					byte[] value = intent
							.getByteArrayExtra("UPADTEDATA");
					receiveActivity(value);
				}
			} 
			else if(action.equals("com.selmemex.majestic.ACTION_RETURN_BEACON_ZOON")) {
				// The device id is stored whether or not a sync is running.
				byte[] value = intent.getByteArrayExtra("UPADTEDATA");
				receiveBeaconZoon(value);
			}
			else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Log.i(TAG, "bluetooth state change");
				// Marked as user-driven so that the disconnect which follows an adapter change
				// clears the UI. A missing state is read as STATE_OFF, and STATE_ON changes
				// nothing.
				isClickByUser = true;
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					break;
				case BluetoothAdapter.STATE_OFF:
					Log.i(TAG, "bluetooth disable");
					button_bluetooth_switch.setChecked(false);
					break;
				}
			} else if (action.equals("com.selmemex.majestic..ACTION_BLUETOOTH_ENABLE_CONFORM")) {
				// Unchecking first guarantees a checked change, so the listener runs and scans
				// even when the switch was already on.
				Log.i(TAG, "bluetooth enable");
				button_bluetooth_switch.setChecked(false);
				button_bluetooth_switch.setChecked(true);
			} else if(action.equals("com.selmemex.majestic..ACTION_BLUETOOTH_ENABLE_CANCLE")){
				button_bluetooth_switch.setChecked(false);
			} else if(action.equals("com.selmemex.majestic..ACTION_RECONNECT_SUCCESS")){
				button_bluetooth_switch.setChecked(true);
			} else if(action.equals("com.selmemex.majestic..ACTION_RECONNECT_FAIL")){
				button_bluetooth_switch.setChecked(false);
			}
		}
	};
	
	/**
	 * Parses the device id, stores it and shows it, so onResume can display it later.
	 */
	private void receiveBeaconZoon(byte[] value) {
		String zoon = ParserHelper.parseZoon(value);
		saveBoundDeviceZoon(getActivity(), zoon);
		text_device_id.setText(zoon);
	}

	/**
	 * For example, a count of 5 sets total_count to 20. A count of 0 sets it to 0, and message 14
	 * finishes the sync at once with an empty list, although the task is still started.
	 */
	private void receiveActivityCount(byte[] value){
			count = ParserHelper.parseActivityCount(value);
			sn = ParserHelper.parseActivitySn(value);
			total_count = count * 4;
			historyHourList.clear();
			System.out.println("start request activity");
			MyAsyncTask myAsyncTask = new MyAsyncTask(getActivity(), mService, count, sn, 1);
			myAsyncTask.execute(null,null,null);
			if(total_count == 0){
				myHandler.sendEmptyMessage(14);
			}
	}
	
	/**
	 * Every reply counts down, even one that parses to null. Message 14 is sent only when the
	 * count reaches exactly 0; a reply after that drives the count negative and sends nothing
	 * more.
	 */
	private void receiveActivity(byte[] value){
		List<HistoryHour> historyList = ParserHelper.parseActivity(value);
		if(historyList != null){
			historyHourList.addAll(historyList);
		}
		Log.i(TAG, "receiveActivity return");
		total_count--;
		Log.i("request_activity_by_sn", "***remain count:" + total_count);
		//全部获取到返回，显示界面，更改本地数据库
		if(total_count == 0){
			myHandler.sendEmptyMessage(14);
		}
	}

	/**
	 * Each sub-screen follows the same order: hide the settings fragment, then add the new
	 * fragment under its own tag.
	 */
	private void actionClickProfile() {
		hideSettingFragment();
		Fragment fragment_profile = new SettingsProfileFragment();
		fHelper.addFragment(fMgr, fragment_profile, "FRAGMENT_SETTINGS_PROFILE");
	}

	private void actionClickGoal() {
		hideSettingFragment();
		Fragment fragment_goal = new SettingsGoalFragment();
		fHelper.addFragment(fMgr, fragment_goal, "FRAGMENT_SETTINGS_GOAL");
	}

	private void actionClickAlarm() {
		hideSettingFragment();
		Fragment fragment_alarm = new SettingsAlarmFragment();
		fHelper.addFragment(fMgr, fragment_alarm, "FRAGMENT_SETTINGS_ALARM");
	}

	private void actionClickAboutUs() {
		hideSettingFragment();
		Fragment fragment_about_us = new SettingsAboutUsFragment();
		fHelper.addFragment(fMgr, fragment_about_us, "FRAGMENT_SETTINGS_ABOUT_US");
	}

	/**
	 * Test, lost mode and camera open only while the band is connected.
	 */
	private void actionClickTest() {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			hideSettingFragment();
			Fragment fragment_test = new SettingsTestFragment();
			fHelper.addFragment(fMgr, fragment_test, "FRAGMENT_SETTINGS_TEST");
		} else {
			Toast.makeText(
					getActivity(),
					getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void actionClickLostMode() {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			hideSettingFragment();
			Fragment fragment_lost_mode = new SettingsLostModeFragment();
			fHelper.addFragment(fMgr, fragment_lost_mode, "FRAGMENT_SETTINGS_LOST_MODE");
		} else {
			Toast.makeText(
					getActivity(),
					getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void actionClickRemoteCamera() {
		if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			// Before the camera screen opens, the receiver is unregistered. onStart and onResume
			// register it again when this fragment comes back.
			int cameraNum = Camera.getNumberOfCameras();
			if (cameraNum < 1) {
				Toast.makeText(getActivity(),
						getString(R.string.Open_camera_fail),
						Toast.LENGTH_SHORT).show();
			} else {
				if(!isHidden){
					getActivity().unregisterReceiver(myBLEBroadcastReceiver);
					isReceiverRegistered = false;
					System.out.println("解除注册");
				}
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				getActivity().startActivity(intent);
			}
		} else {
			Toast.makeText(
					getActivity(),
					getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}

	}

	private void actionClickRemindFunction() {
		hideSettingFragment();
		Fragment fragment_remind_function = new SettingsRemindFunctionFragment();
		fHelper.addFragment(fMgr, fragment_remind_function, "FRAGMENT_SETTINGS_REMIND_FUNCTION");
	}

	private void initServiceConnection() {
		Intent bindIntent = new Intent(getActivity(), BLEService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		getActivity().bindService(bindIntent, myServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver() {
		// The flag is set before registering, so later calls return early until a path that
		// unregisters resets it.
		if (isReceiverRegistered) {
			return;
		}
		isReceiverRegistered = true;
		System.out.println("开始注册");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_RECEIVE_DATA");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.selmemex.majestic.ACTION_WRITE_DATE_TIME_SUCCESS");
		intentFilter.addAction("com.selmemex.majestic.ACTION_RETURN_ACTIVITY_COUNT");
		intentFilter.addAction("com.selmemex.majestic.ACTION_RETURN_ACTIVITY");
		intentFilter.addAction("com.selmemex.majestic.ACTION_RETURN_BEACON_ZOON");
		intentFilter.addAction("com.selmemex.majestic..ACTION_BLUETOOTH_ENABLE_CONFORM");
		intentFilter.addAction("com.selmemex.majestic..ACTION_BLUETOOTH_ENABLE_CANCLE");
		intentFilter.addAction("com.selmemex.majestic..ACTION_RECONNECT_SUCCESS");
		intentFilter.addAction("com.selmemex.majestic..ACTION_RECONNECT_FAIL");
		// From API 33 the flagged form is used. RECEIVER_NOT_EXPORTED accepts broadcasts from this
		// app and from the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter);
		}
	}

	/**
	 * The default is 0, metric. A stored value other than 0 or 1 checks neither radio.
	 */
	private void initUnit() {
		if (mPrefs == null) {
			mPrefs = getActivity().getSharedPreferences(
					"KEY_WRISTBAND", Context.MODE_PRIVATE);
		}
		int type_unit = mPrefs.getInt("KEY_UNIT",
				0);// 0代表公制、1代表英制
		switch (type_unit) {
		case 0:
			radio_metric.setChecked(true);
			break;
		case 1:
			radio_imperial.setChecked(true);
			break;
		}
	}

	private void initUI(View view) {
		radio_metric = view.findViewById(R.id.radio_metric);
		radio_metric.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_imperial = view.findViewById(R.id.radio_imperial);
		radio_imperial.setOnCheckedChangeListener(myOnCheckedChangeListener);
		ImageView image_logo = view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		ImageView image_lost_mode = view.findViewById(R.id.image_lost_mode);
		image_lost_mode.setOnClickListener(myOnClickListener);
		image_unbound = view.findViewById(R.id.image_unbound);
		image_unbound.setOnClickListener(myOnClickListener);
		View view_profile = view.findViewById(R.id.layout_profile);
		view_profile.setOnClickListener(myOnClickListener);
		View view_goal = view.findViewById(R.id.layout_goal);
		view_goal.setOnClickListener(myOnClickListener);
		View view_alarm = view.findViewById(R.id.layout_alarm);
		view_alarm.setOnClickListener(myOnClickListener);
		View view_about_us = view.findViewById(R.id.layout_about_us);
		view_about_us.setOnClickListener(myOnClickListener);
		View view_camera = view.findViewById(R.id.layout_camera);
		view_camera.setOnClickListener(myOnClickListener);
		View view_remind_function = view.findViewById(R.id.layout_remind_function);
		view_remind_function.setOnClickListener(myOnClickListener);
		View view_lost_mode = view.findViewById(R.id.layout_lost_mode);
		view_lost_mode.setOnClickListener(myOnClickListener);
		// The switch has both listeners: the checked-change listener does the work, and the click
		// listener only sets isClickByUser.
		button_bluetooth_switch = view.findViewById(R.id.button_bluetooth_switch);
		button_bluetooth_switch
				.setOnCheckedChangeListener(myOnCheckedChangeListener);
		button_bluetooth_switch.setOnClickListener(myOnClickListener);
		Button button_sync = view.findViewById(R.id.button_sync);
		button_sync.setOnClickListener(myOnClickListener);
		text_device_id = view.findViewById(R.id.text_device_id);
		View view_test = view.findViewById(R.id.layout_test);
		view_test.setOnClickListener(myOnClickListener);
	}
	
	/**
	 * Hides whichever fragment holds the "FRAGMENT_SETTINGS" tag. When that is this fragment,
	 * onHiddenChanged(true) follows and unregisters the receiver.
	 */
	private void hideSettingFragment(){
		if(fMgr == null){
			fMgr = getActivity().getFragmentManager();
		}
		SettingsFragment fragment_settings = (SettingsFragment) fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if(fragment_settings != null){
			FragmentTransaction ft = fMgr.beginTransaction();
			ft.hide(fragment_settings);
			ft.commit();
		}
	}
}
