package com.selmemex.max.main.settings;

import android.app.Fragment;

public class SettingsGoalFragment extends Fragment {
	public interface OnGoalUpdateListener {
		void onGoalUpdate();

		void endNewStartUp();
	}
}
