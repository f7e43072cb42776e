package com.selmemex.max.helper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

public class FragmentHelper {
	private Activity activity;

	public FragmentHelper(Activity activity) {
		this.activity = activity;
	}

	public void addFragment(FragmentManager fMgr, Fragment fragment, String tag) {
	}

	public void showFragment(FragmentManager fMgr, Fragment fragment) {
	}

	public void removeFragment(FragmentManager fMgr, Fragment fragment) {
	}

	public void showFragmentProgress() {
	}

	public void showFragmentActivity() {
	}

	public void showFragmentSettings() {
	}

	public void removeSettingSonFragmentAndShowSettingsFragment() {
	}

	public void actionBack(Activity activity, Fragment fragment) {
	}
}
