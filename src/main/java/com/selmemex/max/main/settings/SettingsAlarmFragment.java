/*
 * Edits the band's single alarm with two wheels and a toggle, loading the stored values when the
 * view is created and writing them back only on save. Saving commits the preferences, tells the
 * host through OnAlarmUpdateListener, shows a toast and goes back. Going back without saving
 * discards the changes.
 */
package com.selmemex.max.main.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.majestic.R;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.main.ActivityFragment;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/** The band's one alarm: a time and on/off, kept as KEY_ALARM_HOUR, KEY_ALARM_MINUTE, KEY_ALARM_ON. */
public class SettingsAlarmFragment extends Fragment {
	private WheelView wheel_hour, wheel_minute;
	private ToggleButton button_switch_alarm;
	private FragmentHelper fHelper;
	private SharedPreferences mPrefs;
	private OnAlarmUpdateListener mCallback;

	public interface OnAlarmUpdateListener {
		void onAlarmUpdate();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to an activity that lacks OnAlarmUpdateListener fails at once with a
		// ClassCastException.
		try {
			mCallback = (OnAlarmUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAlarmUpdateListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_alarm, container, false);
		mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		fHelper = new FragmentHelper(getActivity());
		view.findViewById(R.id.button_back).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.button_save).setOnClickListener(myOnClickListener);
		wheel_hour = view.findViewById(R.id.wheel_hour);
		wheel_hour.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_HOUR_23));
		// The stored hour and minute are wheel positions saved from getCurrentItem, so they are
		// restored as positions with no lookup; with nothing saved, both wheels start at position
		// 0.
		wheel_hour.setCurrentItem(mPrefs.getInt("KEY_ALARM_HOUR", 0));
		wheel_minute = view.findViewById(R.id.wheel_minute);
		wheel_minute.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_MINUTE_ONE));
		wheel_minute.setCurrentItem(mPrefs.getInt("KEY_ALARM_MINUTE", 0));
		button_switch_alarm = view.findViewById(R.id.button_switch_alarm);
		// The alarm starts off when nothing has been saved.
		button_switch_alarm.setChecked(mPrefs.getBoolean("KEY_ALARM_ON", false));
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
				fHelper.actionBack(getActivity(), SettingsAlarmFragment.this);
				break;
			case R.id.button_save:
				actionSave();
				break;
			}
		}
	};

	private void actionSave() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("KEY_ALARM_HOUR", wheel_hour.getCurrentItem());
		editor.putInt("KEY_ALARM_MINUTE", wheel_minute.getCurrentItem());
		editor.putBoolean("KEY_ALARM_ON", button_switch_alarm.isChecked());
		// commit writes synchronously, so the new values are already stored when onAlarmUpdate
		// runs.
		editor.commit();
		// BLEService.set_alarm reads the same three keys and sends the stored positions as raw
		// bytes.
		mCallback.onAlarmUpdate();
		Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
		// The screen goes back right after the toast, so it closes on every save.
		fHelper.actionBack(getActivity(), this);
	}
}
