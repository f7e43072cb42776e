/*
 * Robolectric tests of finding, binding and syncing a simulated band, and of the parser for the
 * band's replies. Band.on places a band in range with an address, signal strength and a list of
 * 24-hour days. Band.settle runs the pending exchange until it finishes. Saved history is read
 * back for profile 1 through DatabaseProvider, and the binding is read from the KEY_WRISTBAND
 * preferences.
 */
package com.selmemex.max;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.host.Band;
import com.selmemex.host.Start;
import com.selmemex.majestic.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.service.BLEService;
import com.selmemex.max.splash.BluetoothActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BandSyncTest {
	/**
	 * NEAR and FAR differ only in their last byte; each test gives them its own signal strengths.
	 */
	private static final String NEAR = "AA:00:00:00:00:01";
	private static final String FAR = "AA:00:00:00:00:02";

	/** 24 hours: base + 300 * hour, a day total of 24 * base + 82800. */
	private static int[] day(int base) {
		int[] steps = new int[24];
		for (int h = 0; h < 24; h++) {
			// For day(100), hour 0 has 100 steps and hour 23 has 100 + 6900 = 7000; the hours sum
			// to 2400 + 300*276.
			steps[h] = base + h * 300;
		}
		return steps;
	}

	/**
	 * A daysAgo of 0 is today and 1 is yesterday, both for profile 1.
	 */
	private static int savedSteps(Context context, int daysAgo) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return DatabaseProvider.queryHistoryDate(context, 1, day);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
	}

	/**
	 * The service is bound before the screen is built. Settle then lets the screen's start-up band
	 * traffic finish before the test acts.
	 */
	private static BluetoothActivity connectScreen() {
		Start.bindBLEService();
		BluetoothActivity connect = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		Band.settle();
		return connect;
	}

	@Test
	public void circleWithBluetoothOffAsksToEnableThenSyncsTheNearestBandAndOpensMain() {
		BluetoothActivity connect = connectScreen();
		connect.findViewById(R.id.image_circle).performClick();
		ShadowActivity.IntentForResult request = shadowOf(connect).getNextStartedActivityForResult();
		// With Bluetooth off, tapping the circle only asks to enable Bluetooth; no band is
		// contacted yet.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

		Band far = Band.on(FAR, -80, new int[][] { day(1) });
		// NEAR is stronger (-50 against -80) and holds two days. The asserts below store the first
		// day as yesterday and the last as today.
		Band near = Band.on(NEAR, -50, new int[][] { day(100), day(7) });
		// RESULT_OK stands for the user enabling Bluetooth, which lets the scan and sync go ahead.
		shadowOf(connect).receiveResult(request.intent, Activity.RESULT_OK, null);
		Band.settle();

		// The weaker band gets no command at all.
		assertTrue(far.received().isEmpty());
		Calendar now = Calendar.getInstance();
		byte[] time = near.lastReceived(0x01);
		// The time command stores the year minus 2000 and a one-based month; Calendar.MONTH is
		// zero-based, hence the +1.
		assertEquals(now.get(Calendar.YEAR) - 2000, time[1]);
		assertEquals(now.get(Calendar.MONTH) + 1, time[2]);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), time[3]);
		assertNotNull(near.lastReceived(0x04));
		// Byte 1 of the 0x05 command matches the number of days the band holds: 2 here, 1 for the
		// single-day band below.
		assertEquals(2, near.lastReceived(0x05)[1]);
		assertEquals(24 * 100 + 82800, savedSteps(connect, 1));
		assertEquals(24 * 7 + 82800, savedSteps(connect, 0));
		// The window runs from the start of yesterday to one day past now, so it covers both
		// synced days: 2 * 24 = 48 hour rows.
		Calendar yesterday = DatabaseProvider.startOf(now, Calendar.DAY_OF_MONTH);
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		now.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(48, DatabaseProvider.queryHistoryHour(connect, 1, yesterday, now).size());
		assertEquals(NEAR, prefs(connect).getString("KEY_DEVICE_ADDRESS", null));
		// The device id is the address with its colons removed.
		assertEquals("AA0000000001", prefs(connect).getString("KEY_DEVICE_ID", null));
		Intent next = shadowOf(connect).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void circleConnectsOnlyTheBoundBandEvenWhenAnotherIsStronger() {
		// A stored address makes the circle accept only that band, whatever the signal strengths.
		prefs(RuntimeEnvironment.getApplication()).edit().putString("KEY_DEVICE_ADDRESS", FAR).commit();
		Band near = Band.on(NEAR, -40, new int[][] { day(5) });
		BluetoothActivity connect = connectScreen();
		connect.findViewById(R.id.image_circle).performClick();
		Band.settle();
		assertEquals(connect.getString(R.string.Do_not_find_bounded_device), ShadowToast.getTextOfLatestToast());
		assertTrue(near.received().isEmpty());

		// FAR is now in range at -90, weaker than NEAR, yet only FAR is synced.
		Band far = Band.on(FAR, -90, new int[][] { day(5) });
		connect.findViewById(R.id.image_circle).performClick();
		Band.settle();
		assertTrue(near.received().isEmpty());
		assertEquals(1, far.lastReceived(0x05)[1]);
		assertEquals(24 * 5 + 82800, savedSteps(connect, 0));
	}

	@Test
	public void circleWithNoBandInRangeSaysSo() {
		// Bluetooth is on and no band is placed in range, so the scan finds nothing and no screen
		// is started.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothActivity connect = connectScreen();
		connect.findViewById(R.id.image_circle).performClick();
		Band.settle();
		assertEquals(connect.getString(R.string.Do_not_find_any_device), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(connect).getNextStartedActivity());
	}

	private static MainActivity settingsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The settings fragment is added by hand under the tag the app uses, so its switch and
		// sync buttons are available without going through the tabs.
		main.getFragmentManager().beginTransaction()
				.add(R.id.layout_fragment, new SettingsFragment(), "FRAGMENT_SETTINGS").commitNow();
		Band.settle();
		return main;
	}

	@Test
	public void settingsSwitchBindsSyncSavesSwitchOffDisconnectsAndUnbindForgets() {
		BLEService service = Start.bindBLEService();
		Band.on(NEAR, -60, new int[][] { day(3), day(9) });
		// Two profiles are inserted before the settings screen opens.
		for (String name : new String[] { "Ann", "NAME" }) {
			Profile profile = new Profile();
			profile.setName(name);
			DatabaseProvider.insertProfile(service, profile);
		}
		MainActivity main = settingsScreen();
		TextView deviceId = main.findViewById(R.id.text_device_id);
		ImageView bound = main.findViewById(R.id.image_unbound);

		main.findViewById(R.id.button_bluetooth_switch).performClick();
		Band.settle();
		// After the switch, the service reports state 2. Switching off below brings it back to 0.
		assertEquals(2, service.getConnectionState());
		assertEquals(NEAR, prefs(main).getString("KEY_DEVICE_ADDRESS", null));
		assertEquals("AA0000000001", deviceId.getText().toString());
		assertEquals(R.drawable.image_bound, shadowOf(bound.getDrawable()).getCreatedFromResId());
		// Binding alone saves no history; steps show up only after the sync button.
		assertEquals(0, savedSteps(main, 1));

		prefs(main).edit().putString("KEY_PROFILE_NAME", "Ann").commit();
		// The tab round trip leaves settings and comes back to it after the profile name changes
		// and before the sync.
		for (int tab : new int[] { R.id.radio_settings, R.id.radio_progress, R.id.radio_settings }) {
			main.findViewById(tab).performClick();
			Band.settle();
		}
		main.findViewById(R.id.button_sync).performClick();
		Band.settle();
		assertEquals(24 * 3 + 82800, savedSteps(main, 1));
		assertEquals(24 * 9 + 82800, savedSteps(main, 0));

		main.findViewById(R.id.button_bluetooth_switch).performClick();
		Band.settle();
		assertEquals(0, service.getConnectionState());

		bound.performClick();
		// Unbinding goes through a confirm dialog. Its positive button clears both preferences and
		// resets the id text and the icon.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Band.settle();
		assertNull(prefs(main).getString("KEY_DEVICE_ADDRESS", null));
		assertNull(prefs(main).getString("KEY_DEVICE_ID", null));
		assertEquals("", deviceId.getText().toString());
		assertEquals(R.drawable.image_unbound, shadowOf(bound.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void settingsSyncEndsWhenTheBandHasNoRecords() {
		Start.bindBLEService();
		// A band with no days gives the sync nothing to fetch, yet the sync must still end.
		Band.on(NEAR, -50, new int[0][]);
		MainActivity main = settingsScreen();
		main.findViewById(R.id.button_bluetooth_switch).performClick();
		Band.settle();
		main.findViewById(R.id.button_sync).performClick();
		Band.settle();
		assertFalse(SettingsFragment.isSyncing);
	}

	@Test
	public void leavingSettingsWhileScanningStopsItsTimer() {
		Start.bindBLEService();
		Band band = Band.on(NEAR, -50, new int[][] { day(1) });
		MainActivity main = settingsScreen();
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from other threads are collected instead of reaching the runner. The old
		// handler is restored before the asserts, so a failure cannot leave it in place.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		main.findViewById(R.id.button_bluetooth_switch).performClick();
		main.getFragmentManager().beginTransaction()
				.remove(main.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS")).commitNow();
		Band.settle();
		Thread.setDefaultUncaughtExceptionHandler(host);
		assertTrue(crashes.isEmpty());
		assertTrue(band.received().isEmpty());
	}

	@Test
	public void parserReadsUnsignedCountsBigEndianHoursByPartAndTheIdInHex() {
		// 200 and 150 do not fit in a signed byte, so the parser must read them as unsigned. A
		// packet starting with 0x84 is not an activity record, so parseActivity returns null for
		// it.
		byte[] count = { (byte) 0x84, (byte) 200, (byte) 150 };
		assertEquals(200, ParserHelper.parseActivityCount(count));
		assertEquals(150, ParserHelper.parseActivitySn(count));
		assertNull(ParserHelper.parseActivity(Arrays.copyOf(count, 20)));

		byte[] record = new byte[20];
		// After 0x85 and sn 150 come part 3, then 26, 12, 31 for 2026-12-31. Part 3 starts at
		// 18:00, so the six hours run 18..23. The step counts are big-endian pairs from offset 6:
		// 0x01F4 = 500 for the first hour.
		byte[] head = { (byte) 0x85, (byte) 150, 3, 26, 12, 31, 0x01, (byte) 0xF4 };
		System.arraycopy(head, 0, record, 0, head.length);
		// Hour 5 sits at offset 6 + 2*5 = 16, so 0xFF 0xFE reads as 65534, unsigned.
		record[16] = (byte) 0xFF;
		record[17] = (byte) 0xFE;
		List<HistoryHour> hours = ParserHelper.parseActivity(record);
		assertEquals(6, hours.size());
		Calendar first = hours.get(0).getDate();
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 31, 18, 0).getTimeInMillis(),
				first.getTimeInMillis());
		assertEquals(500, hours.get(0).getSteps());
		assertEquals(23, hours.get(5).getDate().get(Calendar.HOUR_OF_DAY));
		assertEquals(65534, hours.get(5).getSteps());

		byte[] id = { (byte) 0x86, 0x0A, (byte) 0xBC, 0, 0x12, (byte) 0xEF, 0x7F };
		// Each id byte after 0x86 becomes two upper-case hex digits, leading zero kept.
		assertEquals("0ABC0012EF7F", ParserHelper.parseZoon(id));
	}
}
