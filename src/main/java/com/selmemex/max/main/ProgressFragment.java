/*
 * Shows today's steps as a percentage of the stored daily goal. The view is redrawn when it is
 * created, when the fragment is shown again, and whenever a history-data broadcast arrives.
 * Tapping the progress bar asks for the activity tab on its day view.
 */
package com.selmemex.max.main;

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
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.GoalProgressbar;

import java.util.Calendar;

/** The progress tab: today's steps against the goal. */
public class ProgressFragment extends Fragment {
	private GoalProgressbar progress_goal;
	private TextView text_steps;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_progress, container, false);
		progress_goal = view.findViewById(R.id.progress_goal);
		progress_goal.setOnClickListener(myOnClickListener);
		text_steps = view.findViewById(R.id.text_steps);
		initProgress();
		IntentFilter filter = new IntentFilter("com.selmemex.majestic..ACTION_RECEIVE_HISTORY_DATA");
		// RECEIVER_NOT_EXPORTED (API 33) keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(myBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(myBroadcastReceiver, filter);
		}
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A hidden fragment keeps its view and is not recreated, so the numbers are refreshed here
		// when it comes back into sight.
		if (!hidden) {
			initProgress();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent("com.selmemex.majestic..ACTION_SHOW_ACTIVITY");
			// KEY_TAB carries the action that ActivityFragment's receiver maps to its day view.
			intent.putExtra("KEY_TAB", ActivityFragment.ACTION_SHOW_DAY);
			getActivity().sendBroadcast(intent);
		}
	};

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initProgress();
		}
	};

	private void initProgress() {
		// The goal defaults to 10000 when none has been saved, the same default that
		// SettingsGoalFragment and BLEService use.
		int goal = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE).getInt("KEY_GOAL",
				10000);
		int profileID = BluetoothActivity.initProfileID(getActivity());
		int steps = DatabaseProvider.queryHistoryDate(getActivity(), profileID, Calendar.getInstance());
		// Integer arithmetic truncates the percentage: 7350 steps of a 10000 goal gives 73, and
		// steps above the goal give values over 100.
		progress_goal.setProgress(steps * 100 / goal);
		text_steps.setText(getString(R.string.Steps_of_goal, steps, goal));
	}
}
