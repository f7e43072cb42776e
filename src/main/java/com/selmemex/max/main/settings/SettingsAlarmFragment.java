package com.selmemex.max.main.settings;

import android.app.Fragment;

public class SettingsAlarmFragment extends Fragment {
	public interface OnAlarmUpdateListener {
		void onAlarmUpdate();
	}
}
