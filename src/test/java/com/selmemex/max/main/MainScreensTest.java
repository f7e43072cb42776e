/*
 * Robolectric tests of the main screen's tabs, its fragments and the settings pages, with a
 * simulated band for the commands they send. Each test binds the BLE service first, then launches
 * MainActivity. Helpers find fragments by their tags, click views inside them and idle the main
 * looper after every action. Posted fragment transactions and broadcasts therefore finish before
 * any assert.
 */
package com.selmemex.max.main;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selmemex.host.Band;
import com.selmemex.host.Start;
import com.selmemex.majestic.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.service.BLEService;
import com.selmemex.max.splash.BluetoothActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
	private Context app;
	private BLEService service;
	private MainActivity main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Start.bindBLEService();
	}

	private Band connectBand() {
		// A band with no days is already connected, so settings pages can send it commands.
		return Band.connect(service, Band.on("AA:00:00:00:00:01", -50, new int[0][]));
	}

	private void launch() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling runs the fragment transactions and receivers that setup posted.
		ShadowLooper.idleMainLooper();
	}

	private Fragment fragment(String tag) {
		return main.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * A fragment counts as shown only if it is both added and visible, since the tabs hide
	 * fragments rather than remove them.
	 */
	private boolean shown(String tag) {
		return fragment(tag) != null && fragment(tag).isVisible();
	}

	private void click(String tag, int id) {
		fragment(tag).getView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String text(String tag, int id) {
		return ((TextView) fragment(tag).getView().findViewById(id)).getText().toString();
	}

	private void tab(int id) {
		main.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The sub-page opens from a row on the settings list and must be visible before the test goes
	 * on.
	 */
	private void openSettings(String sub, int row) {
		tab(R.id.radio_settings);
		click("FRAGMENT_SETTINGS", row);
		assertTrue(shown(sub));
	}

	@Test
	public void tabsAddEachFragmentOnceAndLogoAndTextSettingsGoBack() {
		launch();
		Fragment progress = fragment("FRAGMENT_PROGRESS");
		assertTrue(progress.isVisible());
		tab(R.id.radio_activity);
		assertTrue(shown("FRAGMENT_ACTIVITY"));
		assertFalse(progress.isVisible());
		openSettings("FRAGMENT_SETTINGS_ALARM", R.id.layout_alarm);
		assertFalse(shown("FRAGMENT_SETTINGS"));
		main.findViewById(R.id.text_settings).performClick();
		ShadowLooper.idleMainLooper();
		// text_settings removes the sub-page and shows the settings list again.
		assertNull(fragment("FRAGMENT_SETTINGS_ALARM"));
		assertTrue(shown("FRAGMENT_SETTINGS"));
		click("FRAGMENT_SETTINGS", R.id.layout_about_us);
		click("FRAGMENT_SETTINGS_ABOUT_US", R.id.image_title_logo);
		// The logo on About Us goes back to the same progress fragment, with no new instance.
		// Across all these moves only one ActivityFragment ever gets added.
		assertSame(progress, fragment("FRAGMENT_PROGRESS"));
		assertTrue(progress.isVisible());
		assertFalse(shown("FRAGMENT_SETTINGS_ABOUT_US"));
		assertEquals(1, main.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof ActivityFragment).count());
	}

	@Test
	public void progressShowsTodayAgainstGoalAndTapOpensDayTab() {
		app.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE).edit().putInt("KEY_GOAL", 8000).commit();
		Calendar now = Calendar.getInstance();
		List<HistoryHour> hours = Arrays.asList(new HistoryHour(now, 2000));
		// One hour of 2000 steps is saved for now, and the day total is recomputed, against a goal
		// of 8000.
		DatabaseProvider.insertHistoryHour(app, 1, hours.get(0));
		DatabaseProvider.updateHistoryDates(app, 1, hours);
		launch();
		assertEquals("2000 of 8000 steps", text("FRAGMENT_PROGRESS", R.id.text_steps));
		DatabaseProvider.updateHistoryHour(app, 1, new HistoryHour(now, 6000));
		DatabaseProvider.updateHistoryDates(app, 1, hours);
		// After the hour is raised to 6000, the broadcast alone must refresh the progress text.
		BluetoothActivity.sendHistoryDataChangeBroadcast(app);
		ShadowLooper.idleMainLooper();
		assertEquals("6000 of 8000 steps", text("FRAGMENT_PROGRESS", R.id.text_steps));
		// Tapping the ring checks the activity tab and shows today's total.
		click("FRAGMENT_PROGRESS", R.id.progress_goal);
		assertTrue(((RadioButton) main.findViewById(R.id.radio_activity)).isChecked());
		assertTrue(shown("FRAGMENT_ACTIVITY"));
		assertEquals("Today: 6000 steps", text("FRAGMENT_ACTIVITY", R.id.text_total));
	}

	@Test
	public void activityShowsTodayByHourAndLastSevenDays() {
		Calendar now = Calendar.getInstance();
		Calendar eight = DatabaseProvider.startOf(now, Calendar.DAY_OF_MONTH);
		eight.set(Calendar.HOUR_OF_DAY, 8);
		now.add(Calendar.DAY_OF_MONTH, -1);
		// 1200 steps fall at 08:00 today and 3000 at this time yesterday. The week view sums them
		// to 4200, and the day view shows only 1200.
		List<HistoryHour> hours = Arrays.asList(new HistoryHour(eight, 1200), new HistoryHour(now, 3000));
		BluetoothActivity.saveHistoryHour(app, hours, 1);
		DatabaseProvider.updateHistoryDates(app, 1, hours);
		launch();
		app.sendBroadcast(new Intent("com.selmemex.majestic..ACTION_SHOW_ACTIVITY").putExtra("KEY_TAB",
				ActivityFragment.ACTION_SHOW_WEEK));
		ShadowLooper.idleMainLooper();
		assertEquals("Last 7 days: 4200 steps", text("FRAGMENT_ACTIVITY", R.id.text_total));
		LinearLayout chart = (LinearLayout) fragment("FRAGMENT_ACTIVITY").getView().findViewById(R.id.layout_chart);
		// The week chart has one child per day; in the day view, child 8 is the 08:00 row.
		assertEquals(7, chart.getChildCount());
		click("FRAGMENT_ACTIVITY", R.id.button_day);
		assertEquals("Today: 1200 steps", text("FRAGMENT_ACTIVITY", R.id.text_total));
		assertEquals("08:00  1200", ((TextView) chart.getChildAt(8)).getText().toString());
		click("FRAGMENT_ACTIVITY", R.id.button_week);
		assertEquals("Last 7 days: 4200 steps", text("FRAGMENT_ACTIVITY", R.id.text_total));
	}

	@Test
	public void shareHandsPictureToInstalledAppOrToastsMissingOne() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.twitter.android";
		info.activityInfo.name = "com.twitter.android.composer.ComposerActivity";
		// Only a Twitter composer resolves image sends, so Facebook shows a toast while Twitter
		// receives the picture as EXTRA_STREAM.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/*"), info);
		launch();
		tab(R.id.radio_activity);
		click("FRAGMENT_ACTIVITY", R.id.button_facebook);
		assertEquals(app.getString(R.string.No_Facebook), ShadowToast.getTextOfLatestToast());
		click("FRAGMENT_ACTIVITY", R.id.button_twitter);
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(info.activityInfo.name, sent.getComponent().getClassName());
		assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void skipOpensProfileThenGoalThenSettingsList() {
		Band band = connectBand();
		BluetoothActivity connect = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		connect.findViewById(R.id.layout_skip).performClick();
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(connect).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		// A new start-up via skip opens the settings tab on the profile page. Saving moves on to
		// the goal page.
		assertTrue(((RadioButton) main.findViewById(R.id.radio_settings)).isChecked());
		assertTrue(shown("FRAGMENT_SETTINGS_PROFILE"));
		click("FRAGMENT_SETTINGS_PROFILE", R.id.button_save);
		assertTrue(shown("FRAGMENT_SETTINGS_GOAL"));
		((WheelView) fragment("FRAGMENT_SETTINGS_GOAL").getView().findViewById(R.id.wheel_goal)).setCurrentItem(7);
		click("FRAGMENT_SETTINGS_GOAL", R.id.button_save);
		Band.settle();
		assertEquals(8000, app.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE).getInt("KEY_GOAL", 0));
		// Goal item 7 saves 8000. The 0x0B command carries it big-endian in bytes 3 and 4: 0x1F40
		// = 8000. The save also ends the new start-up state and returns to the settings list.
		assertArrayEquals(new byte[] { 0x0B, 0, 0, 0x1F, 0x40 }, Arrays.copyOf(band.lastReceived(0x0B), 5));
		assertFalse(MainActivity.getIsNewStartup());
		assertNull(fragment("FRAGMENT_SETTINGS_GOAL"));
		assertTrue(shown("FRAGMENT_SETTINGS"));
	}

	@Test
	public void alarmSavesTimeAndSwitch() {
		Band band = connectBand();
		launch();
		openSettings("FRAGMENT_SETTINGS_ALARM", R.id.layout_alarm);
		View view = fragment("FRAGMENT_SETTINGS_ALARM").getView();
		((WheelView) view.findViewById(R.id.wheel_hour)).setCurrentItem(6);
		((WheelView) view.findViewById(R.id.wheel_minute)).setCurrentItem(30);
		view.findViewById(R.id.button_switch_alarm).performClick();
		click("FRAGMENT_SETTINGS_ALARM", R.id.button_save);
		Band.settle();
		// Hour wheel 6, minute wheel 30 and the switch turned on give 0x03, 1, 6, 30. The same
		// values go to the preferences.
		assertArrayEquals(new byte[] { 0x03, 1, 6, 30 }, Arrays.copyOf(band.lastReceived(0x03), 4));
		SharedPreferences prefs = app.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		assertEquals(6, prefs.getInt("KEY_ALARM_HOUR", 0));
		assertEquals(30, prefs.getInt("KEY_ALARM_MINUTE", 0));
		assertTrue(prefs.getBoolean("KEY_ALARM_ON", false));
		assertTrue(shown("FRAGMENT_SETTINGS"));
	}

	@Test
	public void remindSwitchSavesRowAndMainActivityListens() {
		Band band = connectBand();
		launch();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		Band.settle();
		// While the call switch is untouched, a ringing call sends no 0x07.
		assertNull(band.lastReceived(0x07));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		openSettings("FRAGMENT_SETTINGS_REMIND_FUNCTION", R.id.layout_remind_function);
		click("FRAGMENT_SETTINGS_REMIND_FUNCTION", R.id.button_switch_call);
		Remind remind = DatabaseProvider.queryRemind(app, 1);
		// After one click on the call switch, the stored row reads call 0 and SMS 1.
		assertEquals(0, remind.getCallRemindState());
		assertEquals(1, remind.getSMSRemindState());
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		Band.settle();
		// A ringing call now sends 0x07, with the number in the seven bytes after the command
		// byte.
		assertEquals("5551234", new String(band.lastReceived(0x07), 1, 7));
	}

	@Test
	public void aboutUsShowsNameAndVersion() {
		launch();
		openSettings("FRAGMENT_SETTINGS_ABOUT_US", R.id.layout_about_us);
		assertEquals("Wristband", text("FRAGMENT_SETTINGS_ABOUT_US", R.id.text_app_name));
		assertEquals("Version 1.0", text("FRAGMENT_SETTINGS_ABOUT_US", R.id.text_version));
	}

	@Test
	public void unitChangesWhatProfileShows() {
		Profile profile = new Profile();
		profile.setName("NAME");
		profile.setLanguage("English");
		profile.setHeight(170);
		profile.setWeight(70);
		profile.setDatetimeEnd(22);
		DatabaseProvider.insertProfile(app, profile);
		launch();
		openSettings("FRAGMENT_SETTINGS_PROFILE", R.id.layout_profile);
		assertEquals("Height (cm)", text("FRAGMENT_SETTINGS_PROFILE", R.id.text_height));
		// 170 cm shows as 170.0 in metric. After imperial is picked, it becomes 170/2.54 = 66.9
		// inch, and 70 kg becomes 154.3 lbs.
		assertEquals("170.0", text("FRAGMENT_SETTINGS_PROFILE", R.id.edit_height));
		click("FRAGMENT_SETTINGS_PROFILE", R.id.button_back);
		click("FRAGMENT_SETTINGS", R.id.radio_imperial);
		click("FRAGMENT_SETTINGS", R.id.layout_profile);
		assertEquals("Height (inch)", text("FRAGMENT_SETTINGS_PROFILE", R.id.text_height));
		assertEquals("66.9", text("FRAGMENT_SETTINGS_PROFILE", R.id.edit_height));
		assertEquals("Weight (lbs)", text("FRAGMENT_SETTINGS_PROFILE", R.id.text_weight));
		assertEquals("154.3", text("FRAGMENT_SETTINGS_PROFILE", R.id.edit_weight));
	}

	@Test
	public void testScreenShowsEachBandPacketInHex() {
		Band band = connectBand();
		launch();
		openSettings("FRAGMENT_SETTINGS_TEST", R.id.layout_test);
		band.pressKey();
		band.pressKey();
		Band.settle();
		// Each key-press packet prints as 20 hex bytes (D1 00 01 and 17 zero bytes) on its own
		// line, so two presses give two lines.
		String line = "D1 00 01" + " 00".repeat(17) + "\n";
		assertEquals(line + line, text("FRAGMENT_SETTINGS_TEST", R.id.text_data));
	}

	@Test
	public void lostModeSavesSwitchesAndBandOffWritesZero() {
		Band band = connectBand();
		launch();
		openSettings("FRAGMENT_SETTINGS_LOST_MODE", R.id.layout_lost_mode);
		click("FRAGMENT_SETTINGS_LOST_MODE", R.id.button_switch_band);
		click("FRAGMENT_SETTINGS_LOST_MODE", R.id.button_switch_phone);
		Band.settle();
		// Clicking the band switch once and the phone switch once sends no 0x0D. A second click on
		// the band switch sends 0x0D with 0 and saves band off, phone on.
		assertNull(band.lastReceived(0x0D));
		click("FRAGMENT_SETTINGS_LOST_MODE", R.id.button_switch_band);
		Band.settle();
		assertEquals(0, band.lastReceived(0x0D)[1]);
		SharedPreferences prefs = app.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("KEY_LOST_MODE_BAND", true));
		assertTrue(prefs.getBoolean("KEY_LOST_MODE_PHONE", false));
	}

	@Test
	public void screensHearOnlyTheAppAndBackOrRecreationKeepsTheProcess() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		tab(R.id.radio_settings);
		// Each receiver registered while the screens run must be guarded by a permission or
		// registered as not exported.
		for (ShadowApplication.Wrapper w : shadowOf((Application) app).getRegisteredReceivers()) {
			assertTrue(w.broadcastPermission != null || (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
		}

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back moves the task to the background without finishing the activity.
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
		// a configuration change recreates the activity and the process stays
		main = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		// The recreated activity still shows the settings list.
		assertTrue(shown("FRAGMENT_SETTINGS"));
	}
}
