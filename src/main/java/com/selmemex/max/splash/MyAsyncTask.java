package com.selmemex.max.splash;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.service.BLEService;

import java.util.List;

public class MyAsyncTask extends AsyncTask<Void, Void, Void> {
	public MyAsyncTask(Context context, BLEService service, int count, int sn, int mode) {
	}

	public MyAsyncTask(Context context, List<HistoryHour> historyHourList, int profileID, ProgressDialog dialog,
			int mode) {
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
}
