/*
 * Main tabbed screen that links the UI, a bound BLEService and system call and SMS events to a
 * paired wristband. Three radio buttons act as one group and switch fragments through
 * FragmentHelper. A broadcast receiver, registered in onResume, reacts to BLE service actions: it
 * rescans for the bound device after a disconnect, connects when that device is found, and stops
 * the scan through a Timer that posts back to a main-thread Handler. The phone-state listener and
 * the SMS receiver forward call and message reminders to the band only while the remind flags
 * loaded from the database allow it.
 */
package com.selmemex.max.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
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
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.majestic.R;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.helper.MessageHelper;
import com.selmemex.max.helper.ShareHelper;
import com.selmemex.max.main.settings.SettingsAlarmFragment;
import com.selmemex.max.main.settings.SettingsGoalFragment;
import com.selmemex.max.main.settings.SettingsProfileFragment;
import com.selmemex.max.service.BLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.wristband.wxapi.WXEntryActivity;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The settings fragments and the activity fragment call back into this activity, which pushes
 * their changes to the band or starts a share.
 */
public class MainActivity extends Activity implements SettingsAlarmFragment.OnAlarmUpdateListener,
		SettingsProfileFragment.OnProfileUpdateListener, SettingsGoalFragment.OnGoalUpdateListener,
		ActivityFragment.OnShareListener {
	/**
	 * Static so other classes can read it through getIsNewStartup. It is set from the launching
	 * intent, and while it is true the settings tab opens the profile fragment instead of the
	 * settings list. Choosing the progress or activity tab, tapping text_settings, or
	 * endNewStartUp clears it.
	 */
	private static boolean isNewStartup = false;
	/**
	 * Filled from Build.MODEL in onCreate and kept static for other classes to read.
	 */
	public static String phoneModel = "";
	public static final String[] PHONE_MODEL = {"M6","iView-600"};
	private String TAG = "MainActivity";
	private RadioButton radio_progress = null;
	private RadioButton radio_activity = null;
	private RadioButton radio_settings = null;
	private ImageView image_progress = null;
	private ImageView image_activity = null;
	private ImageView image_settings = null;
	/**
	 * Holds at most one pending scan timeout. It is cancelled and nulled when the bound device is
	 * found or when the timeout message is handled.
	 */
	private Timer timer_stop_scan = null;

	private TextView text_settings = null;
	/**
	 * Action string taken from the KEY_TAB extra. It is kept so that a later
	 * ACTION_SHOW_ACTIVITY_FINISH can broadcast it again.
	 */
	private String tab_activity = null;
	private BLEService mService = null;
	private SharedPreferences mPrefs = null;
	/**
	 * Gate the call and SMS reminders. initRemindListenerState refreshes them from the stored
	 * Remind row.
	 */
	private boolean isListenCall = false;
	private boolean isListenSMS = false;
	private FragmentHelper fHelper = new FragmentHelper(this);
	private FragmentManager fMgr = getFragmentManager();
	private ProgressDialog dialog_sync = null;
	private ProgressDialog dialog_connecting = null;
	private Bitmap bmp;
	private Map<String, ResolveInfo> mapResolveInfo;
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 12 is sent only by the scan-timeout task. It reports the failed reconnect,
			// closes the connecting dialog and drops the timer.
			case 12:// Do not find bonded device
				Intent intent = new Intent(
						"com.selmemex.majestic..ACTION_RECONNECT_FAIL");
				sendBroadcast(intent);
				Toast.makeText(
						MainActivity.this,
						getString(R.string.Do_not_find_bounded_device),
						Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				if (timer_stop_scan != null) {
					timer_stop_scan.cancel();
					timer_stop_scan = null;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.selmemex.majestic..ACTION_SHOW_PROGRESS")) {
				// Checking a radio fires myOnCheckedChangeListener, which swaps the visible
				// fragment.
				radio_progress.setChecked(true);
			} else if (action.equals("com.selmemex.majestic..ACTION_SHOW_ACTIVITY")) {
				radio_activity.setChecked(true);
				tab_activity = intent.getStringExtra("KEY_TAB");
				Log.i(TAG, "send " + tab_activity);
				// The KEY_TAB value is used as the action of a new broadcast. If the extra is
				// missing, tab_activity becomes null.
				Intent intent_activity = new Intent(tab_activity);
				sendBroadcast(intent_activity);
			} else if (action.equals("com.selmemex.majestic..ACTION_SHOW_ACTIVITY_FINISH")) {
				// Repeats the last KEY_TAB broadcast. Nothing is sent if no SHOW_ACTIVITY has
				// arrived yet.
				if (tab_activity != null) {
					Log.i(TAG, "send " + tab_activity);
					Intent intent_activity = new Intent(tab_activity);
					sendBroadcast(intent_activity);
				}
			} else if (action
					.equals("com.selmemex.majestic..ACTION_SET_REMIND_SUCCESS")) {
				initRemindListenerState();
			} else if (action
					.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED")) {
				// nothing to do
			} else if (action
					.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
				// isClickByUser is set true on any Bluetooth adapter state change and reset in
				// onResume. While it is true, this and the following GATT branches skip all
				// automatic reconnect handling.
				if (!SettingsFragment.isClickByUser) {
					if (mService != null) {
						mService.scan(false);
						mService.disconnect();
					}
					Toast.makeText(MainActivity.this,
							getString(R.string.connect_fail),
							Toast.LENGTH_SHORT).show();
				}
			} else if (action
					.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				if (!SettingsFragment.isClickByUser) {
					if (mService != null) {
						mService.disconnect();
					}

					String boundedAddress = SettingsFragment
							.getBoundDeviceAddress(MainActivity.this);
					// A rescan starts only when a bound address is stored. With no bound device, a
					// disconnect just leaves the band disconnected.
					if (boundedAddress != null) {
						beginScanDevice();
					}
				}
			} else if (action
					.equals("com.selmemex.majestic..bluetooth.le.ACTION_DEVICE_FOUND")) {
				// 发现设备的通知一对一连接
				if (!SettingsFragment.isClickByUser) {
					BluetoothDevice device = intent.getExtras().getParcelable(
							BluetoothDevice.EXTRA_DEVICE);
					if (device != null) {
						String address = device.getAddress();
						String boundedAddress = SettingsFragment
								.getBoundDeviceAddress(MainActivity.this);
						// Only the bound device is accepted, compared ignoring case. Any other
						// found device is ignored and the scan keeps running until the timeout.
						if (address != null
								&& address.equalsIgnoreCase(boundedAddress)) {
							if (mService != null) {
								mService.scan(false);
								mService.connect(address, false);
							}
							System.out.println("connect to device : " + address);
							if (timer_stop_scan != null) {
								timer_stop_scan.cancel();
								timer_stop_scan = null;
							}
						}
					}
				}
			} else if (action
					.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				Log.i(TAG, "discovered services" + SettingsFragment.isClickByUser);
				if (!SettingsFragment.isClickByUser) {
					// Notifications are enabled only once services are discovered on a live
					// connection.
					if (mService != null
							&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
						mService.set_notify_true();
					}

				}

			} else if (action.equals("com.selmemex.majestic..bluetooth.le.WRITE_DESCRIPTOR")) {
				// A descriptor write is taken as the end of a reconnect: success is broadcast and
				// the connecting dialog is closed.
				Intent intent1 = new Intent(
						"com.selmemex.majestic..ACTION_RECONNECT_SUCCESS");
				sendBroadcast(intent1);
				DialogHelper.hideDialog(dialog_connecting);
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Log.i(TAG, "main bluetooth state change");
				// Marks further connection events as user-driven, which suspends automatic
				// reconnects until onResume or a confirmed Bluetooth enable resets the flag.
				SettingsFragment.setClickByUser(true);
			} else if (action.equals("com.selmemex.majestic..bluetooth.le.READ_REMOVE_RSSI")) {
				// nothing to do
			} else if (action
					.equals("com.selmemex.majestic..ACTION_SET_LOST_MODE_SUCCESS")) {
				mPrefs = getSharedPreferences("KEY_WRISTBAND",
						MODE_PRIVATE);
				// The stored flag defaults to false. When it is false, the band is told
				// set_lost_mode(0).
				boolean isLostModeBand = mPrefs.getBoolean(
						"KEY_LOST_MODE_BAND", false);
				if(!isLostModeBand)mService.set_lost_mode(0);
			} 
		}
	};
	
	
	/**
	 * Registered once in onCreate with the BROADCAST_SMS permission, so only senders holding that
	 * permission can deliver to it.
	 */
	private BroadcastReceiver SMSReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isListenSMS && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
				SmsMessage[] messages = MessageHelper
						.getMessagesFromIntent(intent);
				// An empty parse ends here. Otherwise only the first part's originating address is
				// sent to the band, and the message body goes only to the log.
				if (messages.length == 0) {
					return;
				}
				SmsMessage message = messages[0];
				Log.i(TAG,
						message.getOriginatingAddress() + " : "
								+ message.getDisplayOriginatingAddress()
								+ " : " + message.getDisplayMessageBody()
								+ " : " + message.getTimestampMillis());
				sendSMSRemind(MainActivity.this, mService,
						message.getOriginatingAddress());
			}

		}
	};
	/**
	 * The two flags form a small call state machine. RINGING sends a reminder and sets
	 * isIncomingCall. OFFHOOK during an incoming call sends a termination and sets isCalling. IDLE
	 * sends a termination only if the call rang but was never answered, then resets both flags. An
	 * answered call therefore sends exactly one termination, and an outgoing call, which goes
	 * OFFHOOK without ringing, sends none.
	 */
	private boolean isIncomingCall = false;
	private boolean isCalling = false;
	private PhoneStateListener myPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			System.out.println("a call coming...." + incomingNumber);
			super.onCallStateChanged(state, incomingNumber);
			if (isListenCall) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.i(TAG, "phone 空闲");
					if (isIncomingCall && !isCalling) {
						Log.i(TAG, "来电终止");
						sendCallTermination(MainActivity.this, mService,
								incomingNumber);
						isIncomingCall = false;

					}
					isCalling = false;
					isIncomingCall = false;

					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.i(TAG, "phone 通话中");
					if (isIncomingCall) {
						Log.i(TAG, "phone 接通来电");
						sendCallTermination(MainActivity.this, mService,
								incomingNumber);
						isCalling = true;
					}

					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.i(TAG, "phone 来电 " + incomingNumber);
					sendCallRemind(MainActivity.this, mService,
							incomingNumber);
					isIncomingCall = true;
					break;
				}
			}
		}
	};
	/**
	 * The radios are grouped by hand. setRadioCheckState unchecks the other two, which calls this
	 * listener again with isChecked false for each of them, and that hides their indicator images.
	 */
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_progress:
				if (isChecked) {
					isNewStartup = false;
					setRadioCheckState(radio_progress);
					fHelper.showFragmentProgress();
				} else {
					setRadioUnCheckState(radio_progress);
				}

				break;
			case R.id.radio_activity:
				if (isChecked) {
					isNewStartup = false;
					setRadioCheckState(radio_activity);
					fHelper.showFragmentActivity();
				} else {
					setRadioUnCheckState(radio_activity);
				}
				break;
			case R.id.radio_settings:
				if (isChecked) {
					setRadioCheckState(radio_settings);
					text_settings.setVisibility(View.VISIBLE);
					// On a new startup the profile fragment is looked up by tag, added the first
					// time and only shown afterwards, so at most one instance exists.
					if (isNewStartup) {
						Fragment fragment_profile = fMgr
								.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
						if (fragment_profile == null) {
							fragment_profile = new SettingsProfileFragment();
							fHelper.addFragment(fMgr, fragment_profile,
									"FRAGMENT_SETTINGS_PROFILE");
						} else {
							fHelper.showFragment(fMgr, fragment_profile);
						}
					} else {
						fHelper.showFragmentSettings();
					}

				} else {
					setRadioUnCheckState(radio_settings);
					text_settings.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		}
	};
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_settings:
				// The back text leaves the settings sub-page: it clears the new-startup mode and
				// returns to the settings list.
				isNewStartup = false;
				fHelper.removeSettingSonFragmentAndShowSettingsFragment();
				break;

			default:
				break;
			}
		}
	};

	private ServiceConnection myServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mService stays null until binding completes and after the service drops. Most
			// callers check it before use.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((BLEService.LocalBinder) service).getService();

			if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "connected to device");
			} else {
				Log.i(TAG, "disconnected to device");
			}
		}
	};

	public static boolean getIsNewStartup() {
		return isNewStartup;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the task to the background instead of finishing, so the activity, its
		// receivers and the service binding stay alive.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Must be read before initUI, which chooses the first tab from this flag.
		isNewStartup = getIntent().getBooleanExtra(
				"KEY_IS_NEW_START_UP", false);
		Log.i(TAG, "is new start up:" + isNewStartup);
		initUI();
		// Loads the remind flags before the SMS receiver and the phone listener are attached, so
		// the first events already see the stored settings.
		initRemindListenerState();
		initSMSReceiver();
		initPhoneListener();
		initServiceConnection();

		mPrefs = getSharedPreferences("KEY_WRISTBAND", MODE_PRIVATE);
		
		Log.i("test", "phoneModel = "+android.os.Build.MODEL);
		phoneModel = android.os.Build.MODEL;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The main receiver is registered here and unregistered only in onDestroy. The
		// isClickByUser reset re-enables automatic reconnect whenever the screen returns.
		initReceiver();
		SettingsFragment.setClickByUser(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The band is disconnected and every registration made in onCreate and onResume is undone
		// before the process exits.
		if (mService != null) {
			mService.disconnect();
		}
		unregisterReceiver(SMSReceiver);
		unbindService(myServiceConnection);
		unregisterReceiver(myBroadcastReceiver);
		DialogHelper.dismissDialog(dialog_sync);
		// A configuration change recreates the activity, so the process stays.
		if (!isChangingConfigurations()) {
			System.exit(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for request code 11 become broadcasts. A confirmed enable also resets
		// isClickByUser so auto-reconnect resumes. Any other request code is ignored.
		if (resultCode == RESULT_OK && requestCode == 11) {

			Intent intent = new Intent(
					"com.selmemex.majestic..ACTION_BLUETOOTH_ENABLE_CONFORM");
			SettingsFragment.setClickByUser(false);
			sendBroadcast(intent);
		} else if (resultCode == RESULT_CANCELED && requestCode == 11) {
			Intent intent = new Intent(
					"com.selmemex.majestic..ACTION_BLUETOOTH_ENABLE_CANCLE");
			sendBroadcast(intent);
		}
	}

	private void beginScanDevice() {
		// A scan starts only when the service is bound and not already connected, so a duplicate
		// disconnect event never restarts a scan that already reached the device.
		if (mService != null
				&& mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			Log.i(TAG, "no connected device, begin to scan");
			mService.scan(true);
			showConnectingDialog();
			stopScanAndConnectToDevice();
		}
	}
	/**
	 * Despite its name, this only arms the timeout and replaces any pending one. After 30 * 1000 =
	 * 30000 ms, the task stops the scan on the Timer thread and posts message 12 to the
	 * main-thread handler.
	 */
	private void stopScanAndConnectToDevice() {
		// give up scanning after 30 seconds
		if (timer_stop_scan != null) {
			timer_stop_scan.cancel();
		}
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			public void run() {
				mService.scan(false);
				if (myHandler != null) {
					myHandler.sendEmptyMessage(12);
				}
			}
		}, 30 * 1000);
	}

	private void showConnectingDialog() {
		// The dialog is built once and reused. Later calls only show it again.
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(this,
					getString(R.string.bluetooth_connecting));
			dialog_connecting.setMessage(getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back while connecting reports a failed reconnect, stops the scan and
					// disconnects. Returning false lets the key still reach the dialog's normal
					// handling.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						Intent intent = new Intent(
								"com.selmemex.majestic..ACTION_RECONNECT_FAIL");
						sendBroadcast(intent);
						mService.scan(false);
						mService.disconnect();
						Toast.makeText(MainActivity.this,
								getString(R.string.stop_connecting),
								Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		} else {
			dialog_connecting.show();
		}
	}

	/**
	 * Shows the indicator of the chosen tab and unchecks the other two, which in turn hides their
	 * indicators through the checked listener.
	 */
	private void setRadioCheckState(RadioButton radio) {
		if (radio.getId() == R.id.radio_progress) {
			image_progress.setVisibility(View.VISIBLE);
			radio_activity.setChecked(false);
			radio_settings.setChecked(false);
		} else if (radio.getId() == R.id.radio_activity) {
			image_activity.setVisibility(View.VISIBLE);
			radio_progress.setChecked(false);
			radio_settings.setChecked(false);
		} else if (radio.getId() == R.id.radio_settings) {
			image_settings.setVisibility(View.VISIBLE);
			radio_progress.setChecked(false);
			radio_activity.setChecked(false);
		}
	}

	private void setRadioUnCheckState(RadioButton radio) {
		if (radio.getId() == R.id.radio_progress) {
			image_progress.setVisibility(View.INVISIBLE);

		} else if (radio.getId() == R.id.radio_activity) {
			image_activity.setVisibility(View.INVISIBLE);

		} else if (radio.getId() == R.id.radio_settings) {
			image_settings.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Each send helper writes to the band only while it is connected and otherwise shows a toast
	 * asking the user to connect first.
	 */
	private void sendCallRemind(Context context, BLEService mService,
			String number) {
		if (mService != null
				&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.write_call_reminder(context, number);
		} else {
			Toast.makeText(context,
					context.getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void sendCallTermination(Context context, BLEService mService,
			String number) {
		if (mService != null
				&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			// The number is not used; the band receives only a termination command.
			mService.write_call_termination();
		} else {
			Toast.makeText(context,
					context.getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}

	

	private void sendSMSRemind(Context context, BLEService mService,
			String number) {
		if (mService != null
				&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.write_sms_reminder(number);
		} else {
			Toast.makeText(context,
					context.getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * shareTo 0, 1 or 2 picks a target activity class name in the map built by
	 * ShareHelper.setShareApp. A missing entry or a null activity name gives a toast. A null map
	 * or any other value does nothing.
	 */
	private void sendImg(int shareTo) {
		switch (shareTo) {
		case 0:
			if (mapResolveInfo != null) {// 验证系统是否安装相关应用
				ResolveInfo resolveInfo = mapResolveInfo
						.get("com.twitter.android.composer.ComposerActivity");
				if (resolveInfo != null) {
					String activityName = resolveInfo.activityInfo.name;
					if (activityName != null) {
						ShareHelper.actionShare_default(resolveInfo, this, bmp,
								"");
					} else {
						Toast.makeText(this,
								getString(R.string.No_Twitter),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this,
							getString(R.string.No_Twitter),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 1:
			if (mapResolveInfo != null) {
				ResolveInfo resolveInfo = mapResolveInfo
						.get("com.facebook.composer.shareintent.ImplicitShareIntentHandler");
				if (resolveInfo != null) {
					String activityName = resolveInfo.activityInfo.name;
					if (activityName != null) {
						ShareHelper.actionShare_default(resolveInfo, this, bmp,
								"");
					} else {
						Toast.makeText(this,
								getString(R.string.No_Facebook),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this,
							getString(R.string.No_Facebook),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 2:
			if (mapResolveInfo != null) {
				ResolveInfo resolveInfo = mapResolveInfo
						.get("com.tencent.mm.ui.tools.ShareToTimeLineUI");
				if (resolveInfo != null) {
					String activityName = resolveInfo.activityInfo.name;
					if (activityName != null) {
						ShareHelper.actionShare_default(resolveInfo, this, bmp,
								"");
					} else {
						Toast.makeText(this,
								getString(R.string.No_Wechat),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this,
							getString(R.string.No_Wechat),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	private void initServiceConnection() {
		Intent bindIntent = new Intent(this, BLEService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. mService is filled later,
		// asynchronously, in onServiceConnected.
		bindService(bindIntent, myServiceConnection, BIND_AUTO_CREATE);
	}

	private void initReceiver() {
		// Each action added here must have a matching branch in myBroadcastReceiver.onReceive.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selmemex.majestic..ACTION_SHOW_PROGRESS");
		filter.addAction("com.selmemex.majestic..ACTION_SHOW_ACTIVITY");
		filter.addAction("com.selmemex.majestic..ACTION_SHOW_ACTIVITY_FINISH");
		filter.addAction("com.selmemex.majestic..ACTION_SET_REMIND_SUCCESS");
		filter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED");
		filter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		filter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_DEVICE_FOUND");
		filter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.selmemex.majestic..bluetooth.le.WRITE_DESCRIPTOR");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("com.selmemex.majestic..ACTION_SET_LOST_MODE_SUCCESS");
		// RECEIVER_NOT_EXPORTED (API 33) keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myBroadcastReceiver, filter);
		}
	}

	private void initRemindListenerState() {
		// A stored state of 0 turns listening on and any other value turns it off. If no row
		// exists, both flags keep their previous values, which start as false. This also runs on
		// ACTION_SET_REMIND_SUCCESS.
		int profileID = BluetoothActivity.initProfileID(this);
		Remind remind = DatabaseProvider.queryRemind(this, profileID);
		if (remind != null) {
			int callState = remind.getCallRemindState();
			if (callState == 0) {
				isListenCall = true;
			} else {
				isListenCall = false;
			}
			int smsState = remind.getSMSRemindState();
			if (smsState == 0) {
				isListenSMS = true;
			} else {
				isListenSMS = false;
			}
		}
	}

	private void initPhoneListener() {
		TelephonyManager tpm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The listener receives every call state change, but myPhoneStateListener acts on them
		// only while isListenCall is true.
		tpm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void initSMSReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(SMSReceiver, filter,
				"android.permission.BROADCAST_SMS", null);
	}

	private void initUI() {

		radio_progress = findViewById(R.id.radio_progress);
		// The listeners are attached before any radio is checked, because the initial check below
		// must fire the listener that shows the first fragment.
		radio_progress.setOnCheckedChangeListener(myOnCheckedChangeListener);

		radio_activity = findViewById(R.id.radio_activity);
		radio_activity.setOnCheckedChangeListener(myOnCheckedChangeListener);

		radio_settings = findViewById(R.id.radio_settings);
		radio_settings.setOnCheckedChangeListener(myOnCheckedChangeListener);

		image_progress = findViewById(R.id.image_progress);
		image_activity = findViewById(R.id.image_activity);
		image_settings = findViewById(R.id.image_settings);

		text_settings = findViewById(R.id.text_settings);
		text_settings.setOnClickListener(myOnClickListener);
		text_settings.setVisibility(View.GONE);

		// A new startup opens the settings tab, and the profile fragment shows through the checked
		// listener. Otherwise the progress tab opens.
		if (isNewStartup) {
			radio_settings.setChecked(true);
		} else {
			radio_progress.setChecked(true);
		}
		// The share-target map is built once here. sendImg reads it later.
		mapResolveInfo = ShareHelper.setShareApp(this);
	}

	@Override
	public void onProfileUpdate() {
		// Profile and goal changes are pushed to the band at once, or the user is told to connect.
		// onAlarmUpdate below does nothing at all when disconnected.
		if (mService != null
				&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_profile(MainActivity.this);
		} else {
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGoalUpdate() {
		if (mService != null
				&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_target(this);
		} else {
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onAlarmUpdate() {
		if (mService != null
				&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			mService.set_alarm(this);
		}
	}

	@Override
	public void endNewStartUp() {
		// Called by a settings fragment to leave new-startup mode, so the settings tab opens the
		// normal settings list again.
		isNewStartup = false;
	}

	@Override
	public void OnShare(Bitmap bmp, int shareTo) {
		// The bitmap is stored in a field because sendImg shares the field, not a parameter.
		this.bmp = bmp;
		sendImg(shareTo);
		WXEntryActivity.setImagePath(bmp); 
	}

}
