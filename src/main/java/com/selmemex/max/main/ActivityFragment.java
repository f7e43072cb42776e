/*
 * Shows step counts as rows of text: one row per hour of today, or one row per day of the last
 * seven days, with a total above. Both views read history through DatabaseProvider for the current
 * profile id. isWeek remembers which view is showing, so a history-data broadcast redraws the same
 * view. The receiver is registered when the view is created and removed when it is destroyed. The
 * host activity must implement OnShareListener, which receives a snapshot of the tab.
 */
package com.selmemex.max.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmemex.majestic.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.splash.BluetoothActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The activity tab: today's steps by hour (day tab) or the last seven days' totals (week tab).
 * The two tab actions are the KEY_TAB values that MainActivity passes on.
 */
public class ActivityFragment extends Fragment {
	public static final String ACTION_SHOW_DAY = "com.selmemex.majestic..ACTION_SHOW_ACTIVITY_DAY";
	public static final String ACTION_SHOW_WEEK = "com.selmemex.majestic..ACTION_SHOW_ACTIVITY_WEEK";
	private TextView text_total;
	private LinearLayout layout_chart;
	private boolean isWeek = false;
	private OnShareListener mCallback;

	public interface OnShareListener {
		void OnShare(Bitmap bmp, int shareTo);
	}

	/**
	 * Other screens call this from their title logo, so every logo tap sends the same progress
	 * broadcast.
	 */
	public static void actionClickLogo(Activity activity) {
		activity.sendBroadcast(new Intent("com.selmemex.majestic..ACTION_SHOW_PROGRESS"));
	}

	/**
	 * Attaching to an activity that lacks OnShareListener fails at once with a ClassCastException
	 * naming the activity, rather than later when sharing.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnShareListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnShareListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_activity, container, false);
		text_total = view.findViewById(R.id.text_total);
		layout_chart = view.findViewById(R.id.layout_chart);
		int[] ids = { R.id.image_title_logo, R.id.button_day, R.id.button_week, R.id.button_twitter,
				R.id.button_facebook, R.id.button_wechat };
		for (int id : ids) {
			view.findViewById(id).setOnClickListener(myOnClickListener);
		}
		// The day view is drawn before the receiver is registered, so the tab always opens on
		// today's hours.
		showDay();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SHOW_DAY);
		filter.addAction(ACTION_SHOW_WEEK);
		filter.addAction("com.selmemex.majestic..ACTION_RECEIVE_HISTORY_DATA");
		// RECEIVER_NOT_EXPORTED (API 33) keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(myBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(myBroadcastReceiver, filter);
		}
		getActivity().sendBroadcast(new Intent("com.selmemex.majestic..ACTION_SHOW_ACTIVITY_FINISH"));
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
				actionClickLogo(getActivity());
				break;
			case R.id.button_day:
				showDay();
				break;
			case R.id.button_week:
				showWeek();
				break;
			case R.id.button_twitter:
				share(0);
				break;
			case R.id.button_facebook:
				share(1);
				break;
			case R.id.button_wechat:
				share(2);
				break;
			}
		}
	};

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// An explicit week action shows the week and an explicit day action shows the day. Any
			// other action, such as the history-data broadcast, redraws whichever view isWeek
			// marks as current.
			if (action.equals(ACTION_SHOW_WEEK) || (!action.equals(ACTION_SHOW_DAY) && isWeek)) {
				showWeek();
			} else {
				showDay();
			}
		}
	};

	/**
	 * shareTo is 0, 1 or 2 depending on which share button was tapped, and is passed on unchanged.
	 */
	private void share(int shareTo) {
		View view = getView();
		// The bitmap is sized to the fragment's root view and filled by drawing that view, so it
		// holds this tab as it is currently drawn.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		mCallback.OnShare(bmp, shareTo);
	}

	private void showDay() {
		isWeek = false;
		Calendar today = DatabaseProvider.startOf(Calendar.getInstance(), Calendar.DAY_OF_MONTH);
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		int[] steps = new int[24];
		for (HistoryHour hour : DatabaseProvider.queryHistoryHour(getActivity(),
				BluetoothActivity.initProfileID(getActivity()), today, tomorrow)) {
			// Records are bucketed by their hour of day, and several records in one hour add up;
			// an hour with no records shows 0.
			steps[hour.getDate().get(Calendar.HOUR_OF_DAY)] += hour.getSteps();
		}
		layout_chart.removeAllViews();
		int total = 0;
		for (int i = 0; i < steps.length; i++) {
			addRow(Global.df_1.format(i) + ":00", steps[i]);
			total += steps[i];
		}
		text_total.setText(getString(R.string.Steps_today, total));
	}

	private void showWeek() {
		isWeek = true;
		int profileID = BluetoothActivity.initProfileID(getActivity());
		SimpleDateFormat format = new SimpleDateFormat("MM-dd");
		Calendar day = Calendar.getInstance();
		// Starting six days back and stepping forward seven times covers the six previous days
		// plus today, so a view on a Friday runs from Saturday through Friday.
		day.add(Calendar.DAY_OF_MONTH, -6);
		layout_chart.removeAllViews();
		int total = 0;
		for (int i = 0; i < 7; i++) {
			// Each day is a separate query by date, so the week total is the sum of seven per-day
			// totals.
			int steps = DatabaseProvider.queryHistoryDate(getActivity(), profileID, day);
			addRow(format.format(day.getTime()), steps);
			total += steps;
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		text_total.setText(getString(R.string.Steps_last_7_days, total));
	}

	private void addRow(String label, int steps) {
		TextView row = new TextView(getActivity());
		row.setText(label + "  " + steps);
		layout_chart.addView(row);
	}
}
