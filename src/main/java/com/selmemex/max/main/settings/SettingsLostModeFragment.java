/*
 * Shows a wristband's lost-mode settings screen, with two toggles that store band and phone
 * lost-mode flags in the "KEY_WRISTBAND" preferences and broadcast a success action on each
 * change. onCreateView inflates the layout, restores both toggles, binds BLEService and registers
 * a receiver on the host Activity, and onDestroyView stops scanning and undoes the binding and
 * registration. When the service connects and reports a disconnected device, the fragment starts a
 * scan if Bluetooth is on, or asks the adapter to turn on. A GATT-disconnected broadcast makes the
 * service disconnect and switches the screen to a no-signal status.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selmemex.majestic.R;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.service.BLEService;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.Timer;

public class SettingsLostModeFragment extends Fragment {

    private ImageView image_signal;
    private TextView text_distance;
    private TextView text_status;
    private ToggleButton button_switch_band;
    private ToggleButton button_switch_phone;
    private FragmentHelper fHelper;
    private SharedPreferences mPrefs;
    private Timer timer_disconnect;
    private Timer timer_scan;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every use below
     * checks it first.
     */
    private BLEService mService = null;
    private BluetoothAdapter mBtAdapter = null;

    private View.OnClickListener myOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Both the title logo and the back arrow share this listener, so the view id picks the
            // action.
            switch (v.getId()) {
                case R.id.image_title_logo:
                    ActivityFragment.actionClickLogo(getActivity());
                    break;
                case R.id.button_back:
                    fHelper.actionBack(getActivity(), SettingsLostModeFragment.this);
                    break;
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Guards against preferences not yet being loaded, though onCreateView sets them
            // before any toggle gets this listener.
            if (mPrefs == null)
                mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);

            switch (buttonView.getId()) {
                case R.id.button_switch_band: {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("KEY_LOST_MODE_BAND", isChecked);
                    // commit writes synchronously, so the new flag is stored before the broadcast
                    // below tells listeners that lost mode changed.
                    editor.commit();

                    Intent intent = new Intent("com.selmemex.majestic..ACTION_SET_LOST_MODE_SUCCESS");
                    getActivity().sendBroadcast(intent);
                }
                    break;
                case R.id.button_switch_phone:

                    // Same steps as the band case, but under the phone key, so the two toggles are
                    // stored independently.
                    SharedPreferences.Editor editor2 = mPrefs.edit();
                    editor2.putBoolean("KEY_LOST_MODE_PHONE", isChecked);
                    editor2.commit();

                    Intent intent = new Intent("com.selmemex.majestic..ACTION_SET_LOST_MODE_SUCCESS");
                    getActivity().sendBroadcast(intent);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_lost_mode, container, false);
        mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
        // initUI reads mPrefs to restore the toggles, so the preferences must be loaded before
        // this call.
        initUI(view);

        fHelper = new FragmentHelper(getActivity());
        // Binding comes before receiver registration, but the binding callback arrives
        // asynchronously, so broadcasts may arrive while mService is still null.
        initServiceConnection();
        initBroadcastReceiver();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        System.out.println("onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.out.println("onDestroyView");
        if (null != mService) {
            System.out.println("lost mode close");
            // Only a bound service can be told to stop scanning; if binding never completed,
            // nothing was started through it here.
            mService.scan(false);
        }
        // Balances the bindService and registerReceiver calls made in onCreateView, so each
        // recreated view binds and registers once and releases once.
        getActivity().unbindService(myServiceConnection);
        getActivity().unregisterReceiver(myBLEBroadcastReceiver);

        if (null != timer_disconnect)
            timer_disconnect.cancel();

        if (null != timer_scan)
            timer_scan.cancel();
    }

    /**
     * Static so other code can store the bound device value without a fragment instance; it
     * overwrites any earlier KEY_DEVICE_ID with a synchronous commit.
     */
    public static void saveBoundDeviceZoon(Context context, String zoon) {
        SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("KEY_DEVICE_ID", zoon);
        edit.commit();
    }

    private void initServiceConnection() {
        Intent bindIntent = new Intent(getActivity(), BLEService.class);
        // BIND_AUTO_CREATE starts BLEService if it is not already running; the result arrives
        // later through myServiceConnection.
        getActivity().bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection myServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((BLEService.LocalBinder) service).getService();
            // Only two states lead anywhere: STATE_CONNECTED only logs, and STATE_DISCONNECTED
            // scans or enables Bluetooth, so a state such as STATE_CONNECTING leaves things as
            // they are.
            int connectState = mService.getConnectionState();

            if (connectState == BluetoothProfile.STATE_CONNECTED) {
                System.out.println("had connected");
                System.out.println("lost mode open");
            } else if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
                // not connected: scan if Bluetooth is on, otherwise switch it on
                mBtAdapter = BluetoothActivity.initBluetooth_manual(getActivity());
                if (mBtAdapter.isEnabled()) {
                    mService.scan(true);
                    System.out.println("start scan");
                } else {
                    // enable only asks the adapter to power on and returns at once; no scan is
                    // started on this path.
                    mBtAdapter.enable();
                }
            }
        }

    };

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_DEVICE_FOUND");
        intentFilter.addAction("com.selmemex.majestic..bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.selmemex.majestic..bluetooth.le.WRITE_DESCRIPTOR");

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        intentFilter.addAction("com.selmemex.majestic..bluetooth.le.READ_REMOVE_RSSI");
        intentFilter.addAction("com.selmemex.majestic..ACTION_SET_LOST_MODE_SUCCESS");
        intentFilter.addAction("lost_mode");
        // The receiver is registered on the Activity, not the fragment, so it outlives this view
        // unless onDestroyView unregisters it.
        // RECEIVER_NOT_EXPORTED (API 33) keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter);
        }
    }

    private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Of the registered actions, only this one and READ_REMOVE_RSSI are matched here; the
            // rest, including the lost-mode success broadcast this fragment sends itself, reach
            // onReceive and do nothing.
            if (action.equals("com.selmemex.majestic..bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                if (null != mService)
                    mService.disconnect();

                image_signal.setImageResource(R.drawable.image_lost_mode_signal_null);
                text_status.setText(getString(R.string.Disconnect));
                // INVISIBLE hides the distance but keeps its space in the layout, so the other
                // views do not shift.
                text_distance.setVisibility(View.INVISIBLE);

            } else if (action.equals("com.selmemex.majestic..bluetooth.le.READ_REMOVE_RSSI")) {
                System.out.println("receiver rssi remove");
            }
        }
    };


    private void initUI(View view) {
        text_status = view.findViewById(R.id.text_status);
        text_distance = view.findViewById(R.id.text_distance);
        image_signal = view.findViewById(R.id.image_signal);

        ImageView image_logo = view.findViewById(R.id.image_title_logo);
        image_logo.setOnClickListener(myOnClickListener);

        ImageView button_back = view.findViewById(R.id.button_back);
        button_back.setOnClickListener(myOnClickListener);

        button_switch_band = view.findViewById(R.id.button_switch_band);
        // Listeners are attached before setChecked below, so restoring a stored true value fires
        // onCheckedChanged, which writes the same value back and sends the success broadcast.
        button_switch_band.setOnCheckedChangeListener(myOnCheckedChangeListener);

        button_switch_phone = view.findViewById(R.id.button_switch_phone);
        button_switch_phone.setOnCheckedChangeListener(myOnCheckedChangeListener);

        if (mPrefs == null)
            mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);

        // Both flags default to false when the keys were never written, so a first visit shows
        // both toggles off.
        button_switch_band.setChecked(mPrefs.getBoolean("KEY_LOST_MODE_BAND", false));
        button_switch_phone.setChecked(mPrefs.getBoolean("KEY_LOST_MODE_PHONE", false));
    }
}
