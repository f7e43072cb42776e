/*
 * Switches screens inside one container by hiding and showing fragments instead of replacing them,
 * so each tab keeps its state once added. showTab hides every other tagged fragment in the same
 * transaction that shows or adds the chosen one. The settings paths instead remove all sub-screens
 * and bring back the settings list. Each call builds and commits its own transaction, and the
 * Fragment passed in is used only when nothing is registered under its tag yet.
 */
package com.selmemex.max.helper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.selmemex.majestic.R;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.ProgressFragment;
import com.selmemex.max.main.SettingsFragment;

/**
 * Shows the tabs' fragments and the settings sub-screens in R.id.layout_fragment of activity_main.
 * A fragment is added once under its tag and shown again afterwards.
 */
public class FragmentHelper {
	/**
	 * Every tag that the helper hides or removes must be listed here; a fragment added under an
	 * unlisted tag would stay visible when tabs change.
	 */
	private static final String[] TAGS = { "FRAGMENT_PROGRESS", "FRAGMENT_ACTIVITY", "FRAGMENT_SETTINGS",
			"FRAGMENT_SETTINGS_PROFILE", "FRAGMENT_SETTINGS_GOAL", "FRAGMENT_SETTINGS_ALARM",
			"FRAGMENT_SETTINGS_REMIND_FUNCTION", "FRAGMENT_SETTINGS_LOST_MODE", "FRAGMENT_SETTINGS_ABOUT_US",
			"FRAGMENT_SETTINGS_TEST" };
	/** TAGS from this index on are the settings sub-screens. */
	private static final int FIRST_SETTINGS_SON = 3;
	/**
	 * The activity whose fragment manager the tab and settings methods use; actionBack takes its
	 * own activity instead.
	 */
	private Activity activity;

	public FragmentHelper(Activity activity) {
		this.activity = activity;
	}

	/** Adds the fragment under tag, or shows the one already added under it. */
	public void addFragment(FragmentManager fMgr, Fragment fragment, String tag) {
		FragmentTransaction ft = fMgr.beginTransaction();
		showOrAdd(fMgr, ft, fragment, tag);
		ft.commit();
	}

	public void showFragment(FragmentManager fMgr, Fragment fragment) {
		fMgr.beginTransaction().show(fragment).commit();
	}

	public void removeFragment(FragmentManager fMgr, Fragment fragment) {
		fMgr.beginTransaction().remove(fragment).commit();
	}

	public void showFragmentProgress() {
		// A new ProgressFragment is built on every call but added only the first time; later calls
		// show the one already added.
		showTab(new ProgressFragment(), "FRAGMENT_PROGRESS");
	}

	public void showFragmentActivity() {
		showTab(new ActivityFragment(), "FRAGMENT_ACTIVITY");
	}

	public void showFragmentSettings() {
		showTab(new SettingsFragment(), "FRAGMENT_SETTINGS");
	}

	public void removeSettingSonFragmentAndShowSettingsFragment() {
		FragmentManager fMgr = activity.getFragmentManager();
		FragmentTransaction ft = fMgr.beginTransaction();
		// Starting at FIRST_SETTINGS_SON leaves the three tab fragments in place, and the removals
		// commit together with showing the settings list.
		for (int i = FIRST_SETTINGS_SON; i < TAGS.length; i++) {
			Fragment fragment = fMgr.findFragmentByTag(TAGS[i]);
			if (fragment != null) {
				ft.remove(fragment);
			}
		}
		showOrAdd(fMgr, ft, new SettingsFragment(), "FRAGMENT_SETTINGS");
		ft.commit();
	}

	/** Leaves a settings sub-screen for the settings list. */
	public void actionBack(Activity activity, Fragment fragment) {
		FragmentManager fMgr = activity.getFragmentManager();
		FragmentTransaction ft = fMgr.beginTransaction();
		ft.remove(fragment);
		showOrAdd(fMgr, ft, new SettingsFragment(), "FRAGMENT_SETTINGS");
		ft.commit();
	}

	private void showTab(Fragment fragment, String tag) {
		FragmentManager fMgr = activity.getFragmentManager();
		FragmentTransaction ft = fMgr.beginTransaction();
		for (String other : TAGS) {
			Fragment shown = fMgr.findFragmentByTag(other);
			// The chosen tag is skipped so that its fragment is not both hidden and shown in one
			// transaction.
			if (shown != null && !other.equals(tag)) {
				ft.hide(shown);
			}
		}
		showOrAdd(fMgr, ft, fragment, tag);
		ft.commit();
	}

	/**
	 * Only the tag decides: when a fragment is already registered under it, the fragment passed in
	 * is dropped unused.
	 */
	private void showOrAdd(FragmentManager fMgr, FragmentTransaction ft, Fragment fragment, String tag) {
		Fragment added = fMgr.findFragmentByTag(tag);
		if (added == null) {
			ft.add(R.id.layout_fragment, fragment, tag);
		} else {
			ft.show(added);
		}
	}
}
