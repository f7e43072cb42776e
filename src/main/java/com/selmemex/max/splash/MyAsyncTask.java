/*
 * Runs band-history work off the main thread in one of two modes, chosen by the constructor used.
 * The service, count and sn constructor serves mode 1, and the list, profile and dialog
 * constructor serves mode 2. Each mode reads only the fields its constructor sets. onPostExecute
 * runs on the main thread after the saves finish, so the dialog closes and screens refresh only
 * once the database writes are done.
 */
package com.selmemex.max.splash;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.service.BLEService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Mode 1 asks the band for every record from sn on, one command at a time; mode 2 saves the
 * received hours and the day totals, then tells the screens that the history changed.
 */
public class MyAsyncTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private BLEService mService;
	private int count;
	private int sn;
	private List<HistoryHour> historyHourList;
	private int profileID;
	private ProgressDialog dialog;
	private int mode;

	public MyAsyncTask(Context context, BLEService service, int count, int sn, int mode) {
		this.context = context;
		this.mService = service;
		this.count = count;
		this.sn = sn;
		this.mode = mode;
	}

	public MyAsyncTask(Context context, List<HistoryHour> historyHourList, int profileID, ProgressDialog dialog,
			int mode) {
		this.context = context;
		// The list is copied, so later changes the caller makes to its own list do not change what
		// gets saved.
		this.historyHourList = new ArrayList<HistoryHour>(historyHourList);
		this.profileID = profileID;
		this.dialog = dialog;
		this.mode = mode;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mode == 1) {
			for (int i = 0; i < count; i++) {
				try {
					// the band takes one command at a time
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt ends the loop early, and the remaining sn values are never
					// requested.
					return null;
				}
				// The requests are consecutive: sn 150 with count 3 requests 150, 151 and 152.
				mService.request_activity_by_sn(sn + i);
			}
		} else if (mode == 2) {
			// Today's rows are cleared before the save, so a repeated sync replaces them.
			BluetoothActivity.deleteAllHistoryToday(context, profileID, Calendar.getInstance());
			BluetoothActivity.saveHistoryHour(context, historyHourList, profileID);
			DatabaseProvider.updateHistoryDates(context, profileID, historyHourList);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mode == 2) {
			DialogHelper.dismissDialog(dialog);
			BluetoothActivity.sendHistoryDataChangeBroadcast(context);
		}
	}
}
