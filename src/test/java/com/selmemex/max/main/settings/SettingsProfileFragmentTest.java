/*
 * Exercises the profile screen of the settings tab through MainActivity. It covers entering and
 * validating a profile, saving it to the database and to the band, and the account actions that
 * talk to AccountServer. setUp starts a fresh AccountServer and clears NetworkHelper's id, name
 * and password, and each test then calls open() to pick the unit and reach the profile screen. The
 * helpers click views, fill input dialogs and wheels, and idle the main looper after each action.
 * assertAnswer() uses Band.settle() instead, because server replies come from a worker thread.
 * tearDown stops the server so the next test can bind its port again.
 */
package com.selmemex.max.main.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selmemex.host.AccountServer;
import com.selmemex.host.Band;
import com.selmemex.host.Start;
import com.selmemex.majestic.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.NetworkHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.service.BLEService;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsProfileFragmentTest {
	private AccountServer server;
	private BLEService service;
	private MainActivity main;

	@Before
	public void setUp() {
		server = AccountServer.start();
		// Every test begins logged out, with no id, name or password in NetworkHelper.
		NetworkHelper.setID(null);
		NetworkHelper.setName(null);
		NetworkHelper.setPassword(null);
		service = Start.bindBLEService();
	}

	@After
	public void tearDown() {
		// Frees the port read from R.string.account_server_url, which the next setUp binds again.
		server.stop();
	}

	private void open(int unit) {
		// commit() writes synchronously, so the unit is stored before MainActivity is built; the
		// tests below use 0 for centimetres and kilograms and 1 for inches and pounds.
		RuntimeEnvironment.getApplication().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE).edit().putInt("KEY_UNIT", unit)
				.commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(R.id.radio_settings);
		click(R.id.layout_profile);
	}

	private void idle() {
		// Runs everything due on the main looper, so work that a click posts is done before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	private void type(int id, String text) {
		main.findViewById(id).performClick();
		// The row opens an AlertDialog whose view is a single EditText; the text goes in there and
		// the positive button confirms it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void edit(int id, String text) {
		((TextView) main.findViewById(id)).setText(text);
	}

	private void wheel(int row, int wheel, int item, int commit) {
		click(row);
		((WheelView) main.findViewById(wheel)).setCurrentItem(item);
		click(commit);
	}

	private void assertToast(int id) {
		// Only the newest toast is compared, so each check must directly follow the action that
		// shows that toast.
		assertEquals(main.getString(id), ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the worker thread's broadcast and checks the message of the dialog it opens. */
	private void assertAnswer(int id) {
		// Unlike idle(), settle() also waits while any other thread runs app code, which covers
		// the network request.
		Band.settle();
		assertEquals(main.getString(id), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private void account(String name, String password) {
		type(R.id.layout_name, name);
		type(R.id.layout_password, password);
		click(R.id.button_register);
		// Sign-up fails if the name already exists on the server, so each test uses this only once
		// per name.
		assertAnswer(R.string.Sign_Up_Successful);
		click(R.id.layout_login);
		assertAnswer(R.string.Log_In_Successful);
	}

	@Test
	public void savesTheProfileEnteredOnTheScreen() {
		open(0);
		// A band with no stored days; it is connected first so the saved profile can be sent to
		// it.
		Band band = Band.connect(service, Band.on("AA:00:00:00:00:01", -50, new int[0][]));
		// An empty name is refused with a toast.
		type(R.id.layout_name, "");
		assertToast(R.string.name_can_not_be_empty);
		type(R.id.layout_name, "Ann");
		// Five characters are refused; "secret" has six, is accepted and is shown as one asterisk
		// per character.
		type(R.id.layout_password, "12345");
		assertToast(R.string.The_password_characters);
		type(R.id.layout_password, "secret");
		assertEquals("******", ((TextView) main.findViewById(R.id.text_password)).getText().toString());
		click(R.id.text_date_time_begin);
		// Wheel index 2 is stored as "Español"; after this pick the height field is visible.
		wheel(R.id.layout_language, R.id.wheel_wheel, 2, R.id.button_one_wheel_commit);
		assertEquals(View.VISIBLE, main.findViewById(R.id.edit_height).getVisibility());
		wheel(R.id.text_date_time_begin, R.id.wheel_hour, 8, R.id.button_two_wheel_commit);
		// The end wheel's index 19 is stored as 20, while the begin index 8 stays 8.
		wheel(R.id.text_date_time_end, R.id.wheel_hour, 19, R.id.button_two_wheel_commit);
		click(R.id.radio_woman);
		edit(R.id.edit_height, "165");
		// 55.5 is stored as typed but goes to the band as 56, as the packet check below shows.
		edit(R.id.edit_weight, "55.5");
		click(R.id.button_save);

		assertToast(R.string.Save_succeeded);
		Profile p = DatabaseProvider.queryProfile(main, "Ann");
		assertEquals(0, p.getGender());
		assertEquals("Español", p.getLanguage());
		assertEquals(165, p.getHeight(), 1e-9);
		assertEquals(55.5, p.getWeight(), 1e-9);
		assertEquals(8, p.getDatetimeBegin());
		assertEquals(20, p.getDatetimeEnd());
		assertEquals("Ann", main.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE).getString("KEY_PROFILE_NAME", null));
		// The profile reaches the band through a BLE write, so the test settles before reading it.
		Band.settle();
		// Seven bytes are compared: code 0x0C, gender 0, height 165 (cast because a byte holds at
		// most 127), weight 56, begin 8, end 20 and language index 2.
		assertArrayEquals(new byte[] { 0x0C, 0, (byte) 165, 56, 8, 20, 2 }, Arrays.copyOf(band.lastReceived(0x0C), 7));
	}

	@Test
	public void saveChecksRangesAndTimesInImperialThenUpdatesTheRowByName() {
		open(1);
		// "." is not a number, so the height check fails.
		edit(R.id.edit_height, ".");
		click(R.id.button_save);
		assertToast(R.string.Profile_save_fail_height);
		// 120 inches is out of range and is refused even though 154 lb passes; 70 inches with 700
		// lb then fails on weight.
		edit(R.id.edit_height, "120");
		edit(R.id.edit_weight, "154");
		click(R.id.button_save);
		assertToast(R.string.Profile_save_fail_height);
		edit(R.id.edit_height, "70");
		edit(R.id.edit_weight, "700");
		click(R.id.button_save);
		assertToast(R.string.Profile_save_fail_weight);
		edit(R.id.edit_weight, "154");
		// Begin index 22 fails the time check, and the empty profile table shows that none of the
		// refused saves wrote a row.
		wheel(R.id.text_date_time_begin, R.id.wheel_hour, 22, R.id.button_two_wheel_commit);
		click(R.id.button_save);
		assertToast(R.string.Profile_save_fail_datetime);
		assertEquals(0, DatabaseProvider.queryProfile(main).size());
		wheel(R.id.text_date_time_begin, R.id.wheel_hour, 7, R.id.button_two_wheel_commit);
		click(R.id.button_save);
		// No name was typed, so the row is found as "NAME"; 70 inches is stored as 177.8 cm (70 ×
		// 2.54).
		assertEquals(177.8, DatabaseProvider.queryProfile(main, "NAME").getHeight(), 1e-9);

		click(R.id.layout_profile);
		// The stored weight is shown again in pounds, as 154.0.
		assertEquals("154.0", ((TextView) main.findViewById(R.id.edit_weight)).getText().toString());
		edit(R.id.edit_weight, "110.2");
		click(R.id.button_save);
		List<Profile> profiles = DatabaseProvider.queryProfile(main);
		assertEquals(1, profiles.size());
		assertEquals(177.8, profiles.get(0).getHeight(), 1e-9);
		// Saving again under the same name updates the one row: 110.2 lb becomes about 49.99 kg
		// (110.2 × 0.4536), and the height stays 177.8.
		assertEquals(49.99, profiles.get(0).getWeight(), 0.01);

		click(R.id.layout_profile);
		type(R.id.layout_name, "Ann");
		type(R.id.layout_password, "secret");
		click(R.id.button_register);
		assertAnswer(R.string.Sign_Up_Successful);
		// AccountServer keeps the form of the register post, so registered() shows that sign-up
		// sends the metric height and weight even with the imperial unit set.
		assertEquals(177.8, Double.parseDouble(server.registered("Ann", "height")), 1e-9);
		assertEquals(49.99, Double.parseDouble(server.registered("Ann", "weight")), 0.01);
	}

	@Test
	public void registersLogsInResetsThePasswordAndLogsOut() {
		open(0);
		// Resetting the password needs a login first.
		click(R.id.button_reset_password);
		assertToast(R.string.Please_login_first);
		type(R.id.layout_name, "Ann");
		type(R.id.layout_password, "secret");
		click(R.id.button_register);
		assertAnswer(R.string.Sign_Up_Successful);
		// AccountServer answers 403 to a second register under a taken name, which the app shows
		// as Account_already_exists.
		click(R.id.button_register);
		assertAnswer(R.string.Account_already_exists);
		// Only the password field changes, so this login uses "wrong1" and fails.
		type(R.id.layout_password, "wrong1");
		click(R.id.layout_login);
		assertAnswer(R.string.name_or_password_error);
		type(R.id.layout_password, "secret");
		click(R.id.layout_login);
		assertAnswer(R.string.Log_In_Successful);

		// First the old password is wrong, then the two new ones differ; only the third try
		// changes the password, and NetworkHelper then holds the new one.
		resetPassword("wrong1", "secret2", "secret2");
		assertAnswer(R.string.The_old_password_error);
		resetPassword("secret", "secret2", "secret3");
		assertAnswer(R.string.new_password_twice_inconsistencies);
		resetPassword("secret", "secret2", "secret2");
		assertAnswer(R.string.Reset_the_password_successful);
		assertEquals("secret2", NetworkHelper.getPassword());

		// Clicking log in while logged in opens a dialog; confirming it logs out and clears the
		// id.
		click(R.id.layout_login);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(NetworkHelper.getID());
		type(R.id.layout_password, "secret2");
		click(R.id.layout_login);
		// Logging in with "secret2" shows that the server holds the reset password.
		assertAnswer(R.string.Log_In_Successful);
	}

	private void resetPassword(String old, String new1, String new2) {
		// Fills the old, new and repeated new password fields and confirms; the answer arrives
		// later, so callers follow this with assertAnswer().
		click(R.id.button_reset_password);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_password_old)).setText(old);
		((EditText) dialog.findViewById(R.id.edit_password_new)).setText(new1);
		((EditText) dialog.findViewById(R.id.edit_password_new2)).setText(new2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void uploadsTheHoursSinceTheLastUploadAndDownloadsThemBack() {
		open(0);
		click(R.id.button_upload);
		// Uploading needs a login first.
		assertToast(R.string.Please_login_first);
		account("Ann", "secret");
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the download stops with a toast; the saved network info is put
		// back afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(R.id.button_download);
		assertToast(R.string.No_network_connect);
		shadowOf(cm).setActiveNetworkInfo(network);
		click(R.id.button_download);
		// With nothing uploaded, AccountServer returns an empty 200 body, which the test expects
		// to be reported as not_data.
		assertAnswer(R.string.not_data);

		// Start of the day two days back; every hour in this test falls on that day.
		Calendar day = DatabaseProvider.startOf(Calendar.getInstance(), Calendar.DAY_OF_MONTH);
		day.add(Calendar.DAY_OF_MONTH, -2);
		hour(day, 9, 500);
		hour(day, 10, 700);
		click(R.id.button_upload);
		assertAnswer(R.string.Upload_Complete);
		hour(day, 11, 300);
		// Hour 9 is edited after the first upload, yet the download below still gives 500, so the
		// second upload only sent hours after the last uploaded one (10:00).
		DatabaseProvider.updateHistoryHour(main, 1, new HistoryHour(at(day, 9), 1));
		click(R.id.button_upload);
		assertAnswer(R.string.Upload_Complete);

		click(R.id.button_download);
		assertAnswer(R.string.Download_Complete);
		Calendar next = (Calendar) day.clone();
		next.add(Calendar.DAY_OF_MONTH, 1);
		List<HistoryHour> hours = DatabaseProvider.queryHistoryHour(main, 1, day, next);
		assertEquals(3, hours.size());
		assertEquals(500, hours.get(0).getSteps());
		// 500 + 700 + 300 = 1500 for the day, and the downloaded 500 has replaced the local 1 for
		// hour 9.
		assertEquals(1500, DatabaseProvider.queryHistoryDate(main, 1, day));

		// A new AccountServer has no accounts, so accounts.get(0) throws, the lookup gives null
		// and every command gets 403, which the app reports as failure.
		server.stop();
		server = AccountServer.start();
		click(R.id.button_upload);
		assertAnswer(R.string.Upload_failed);
		click(R.id.button_download);
		assertAnswer(R.string.Download_failed);
		resetPassword("secret", "secret2", "secret2");
		assertAnswer(R.string.Reset_the_password_failed);
	}

	private Calendar at(Calendar day, int hour) {
		// Clones so the day passed in is not changed; only the hour of day is set.
		Calendar date = (Calendar) day.clone();
		date.set(Calendar.HOUR_OF_DAY, hour);
		return date;
	}

	private void hour(Calendar day, int hour, int steps) {
		DatabaseProvider.insertHistoryHour(main, 1, new HistoryHour(at(day, hour), steps));
	}
}
