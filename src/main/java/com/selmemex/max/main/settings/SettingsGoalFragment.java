/*
 * Offers daily goals from 1000 to 50000 steps on a wheel, shows the stored goal when the view
 * opens, and saves the picked goal as an integer. After saving, the host is told through
 * OnGoalUpdateListener. During a new start-up, saving also ends that start-up and returns to the
 * settings screen; otherwise a toast is shown and the screen goes back.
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

import com.selmemex.majestic.R;
import com.selmemex.max.helper.FragmentHelper;
import com.selmemex.max.helper.WheelHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.MainActivity;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/** The daily steps goal, kept as KEY_GOAL; the last step of a new start-up. */
public class SettingsGoalFragment extends Fragment {
	/**
	 * Position i holds (i + 1) * 1000, so position 0 is 1000, position 9 is 10000 and position 49
	 * is 50000.
	 */
	private static final String[] ARRAY_GOAL = new String[50];
	static {
		for (int i = 0; i < ARRAY_GOAL.length; i++) {
			ARRAY_GOAL[i] = String.valueOf((i + 1) * 1000);
		}
	}
	private WheelView wheel_goal;
	private FragmentHelper fHelper;
	private SharedPreferences mPrefs;
	private OnGoalUpdateListener mCallback;

	public interface OnGoalUpdateListener {
		void onGoalUpdate();

		void endNewStartUp();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnGoalUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnGoalUpdateListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_goal, container, false);
		mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		fHelper = new FragmentHelper(getActivity());
		view.findViewById(R.id.button_back).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.button_save).setOnClickListener(myOnClickListener);
		wheel_goal = view.findViewById(R.id.wheel_goal);
		wheel_goal.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), ARRAY_GOAL));
		// The stored int is turned back into its string to find its position. The default 10000
		// sits at position 9, and a stored goal that is not in the list leaves the wheel where it
		// is.
		WheelHelper.setWheelCurrentItem(String.valueOf(mPrefs.getInt("KEY_GOAL", 10000)), ARRAY_GOAL, wheel_goal);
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
				fHelper.actionBack(getActivity(), SettingsGoalFragment.this);
				break;
			case R.id.button_save:
				actionSave();
				break;
			}
		}
	};

	private void actionSave() {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Parsing the selected entry turns it back into the int step count, so wheel position 4
		// saves 5000.
		editor.putInt("KEY_GOAL", Integer.parseInt(ARRAY_GOAL[wheel_goal.getCurrentItem()]));
		editor.commit();
		mCallback.onGoalUpdate();
		// Whether a new start-up is running is read from MainActivity at save time.
		if (MainActivity.getIsNewStartup()) {
			mCallback.endNewStartUp();
			fHelper.removeSettingSonFragmentAndShowSettingsFragment();
		} else {
			Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
			fHelper.actionBack(getActivity(), this);
		}
	}
}
