/*
 * Shows two toggles for call and SMS reminders, filled from the current profile's stored Remind
 * row. Both states are saved again whenever either toggle changes, and each save is followed by a
 * set-remind-success broadcast.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.selmemex.majestic.R;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.splash.BluetoothActivity;

/** Call and SMS reminders on or off, kept as the profile's Remind row (0 on, 1 off). */
public class SettingsRemindFunctionFragment extends Fragment {
	private ToggleButton button_switch_call, button_switch_sms;
	private FragmentHelper fHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_remind_function, container, false);
		fHelper = new FragmentHelper(getActivity());
		view.findViewById(R.id.button_back).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		button_switch_call = view.findViewById(R.id.button_switch_call);
		button_switch_sms = view.findViewById(R.id.button_switch_sms);
		Remind remind = DatabaseProvider.queryRemind(getActivity(), BluetoothActivity.initProfileID(getActivity()));
		// With no stored row, the toggles keep their layout state until the user changes one.
		if (remind != null) {
			button_switch_call.setChecked(remind.getCallRemindState() == 0);
			button_switch_sms.setChecked(remind.getSMSRemindState() == 0);
		}
		// The listeners are attached after the initial setChecked calls, so loading the stored
		// state does not trigger a save.
		button_switch_call.setOnCheckedChangeListener(myOnCheckedChangeListener);
		button_switch_sms.setOnCheckedChangeListener(myOnCheckedChangeListener);
		return view;
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				fHelper.actionBack(getActivity(), SettingsRemindFunctionFragment.this);
				break;
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A new Remind is built from both toggles each time, so one change writes both states;
			// checked is stored as 0 and unchecked as 1.
			Remind remind = new Remind();
			remind.setCallRemindState(button_switch_call.isChecked() ? 0 : 1);
			remind.setSMSRemindState(button_switch_sms.isChecked() ? 0 : 1);
			DatabaseProvider.saveRemind(getActivity(), BluetoothActivity.initProfileID(getActivity()), remind);
			// Sent after every save, whichever toggle changed.
			getActivity().sendBroadcast(new Intent("com.selmemex.majestic..ACTION_SET_REMIND_SUCCESS"));
		}
	};
}
