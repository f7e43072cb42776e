/*
 * Lists every raw packet that BLEService broadcasts from the band, appending one line of
 * space-separated hex bytes per packet to a text view. The receiver is registered with the view
 * and removed in onDestroyView, so packets that arrive while the screen is closed are not shown.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmemex.majestic.R;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.main.ActivityFragment;

/** Every packet the band sends, one line of hex each, as it arrives. */
public class SettingsTestFragment extends Fragment {
	private TextView text_data;
	private FragmentHelper fHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_test, container, false);
		fHelper = new FragmentHelper(getActivity());
		view.findViewById(R.id.button_back).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		text_data = view.findViewById(R.id.text_data);
		// This is the action BLEService sends for every notification, before any decoding.
		IntentFilter filter = new IntentFilter("com.selmemex.majestic..bluetooth.le.ACTION_RECEIVE_DATA");
		// RECEIVER_NOT_EXPORTED (API 33) keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(myBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(myBroadcastReceiver, filter);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				fHelper.actionBack(getActivity(), SettingsTestFragment.this);
				break;
			}
		}
	};

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			StringBuilder line = new StringBuilder();
			// UPADTEDATA is the same extra key BLEService uses for the packet bytes.
			for (byte b : intent.getByteArrayExtra("UPADTEDATA")) {
				// %02X prints each byte as two upper-case hex digits of its unsigned value, so the
				// byte -1 becomes FF; trim then removes the trailing space.
				line.append(String.format("%02X ", b));
			}
			// Lines accumulate for as long as the view lives.
			text_data.append(line.toString().trim() + "\n");
		}
	};
}
