/*
 * Drives the app's call and SMS reminders and checks the packets they make the band receive. Each
 * test saves a reminder row with both reminders on, binds the BLE service and starts MainActivity,
 * then connects a Band. Phone events come in through the shadow TelephonyManager or an
 * SMS_RECEIVED broadcast. Every event is followed by Band.settle(), so looper tasks and worker
 * threads finish before the band's received packets are read with text() and count().
 */
package com.selmemex.max.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.selmemex.host.Band;
import com.selmemex.host.ContactsProvider;
import com.selmemex.host.Start;
import com.selmemex.majestic.R;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.service.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindTest {
	/** A 3GPP SMS-DELIVER from 5551234: no SMSC, SMS-DELIVER, 7 digits of type 81, PID, DCS, time, no text. */
	private static final String PDU = "00" + "04" + "0781551532F4" + "00" + "00" + "62215191020000" + "00";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the application's TelephonyManager; callState() sets its call state to play out a
	 * call.
	 */
	private final ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));

	/** Switches both reminders of profile 1 on (0) and opens the main screen. */
	private BLEService mainWithRemindersOn() {
		Remind remind = new Remind();
		remind.setCallRemindState(0);
		remind.setSMSRemindState(0);
		DatabaseProvider.saveRemind(context, 1, remind);
		BLEService service = Start.bindBLEService();
		Robolectric.buildActivity(MainActivity.class).setup();
		return service;
	}

	private static Band band(BLEService service) {
		// One day of 24 zero hourly steps at RSSI -60; Band.connect waits for the connection and
		// then for notifications to be switched on, so the returned band can already receive.
		return Band.connect(service, Band.on("AA:00:00:00:00:01", -60, new int[][] { new int[24] }));
	}

	private void receiveSms() {
		// Two hex digits make one byte, so the array is half the string's length; for example "1F"
		// parses to 31.
		byte[] pdu = new byte[PDU.length() / 2];
		for (int i = 0; i < pdu.length; i++) {
			pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
		}
		// Only receivers holding BROADCAST_SMS get this intent; settle() then waits until the app
		// has handled it.
		context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"), "android.permission.BROADCAST_SMS");
		Band.settle();
	}

	private void callState(int state, String number) {
		phone.setCallState(state, number);
		Band.settle();
	}

	private static String text(byte[] packet) {
		// Skips the code byte and reads the next 19, so the packet must be at least 20 bytes long;
		// trim() removes chars up to U+0020, so 'A','n','n','a' followed by 15 zero bytes gives
		// "Anna".
		return new String(packet, 1, 19, StandardCharsets.UTF_8).trim();
	}

	private static int count(Band band, int code) {
		int n = 0;
		for (byte[] packet : band.received()) {
			// Masking with 0xFF compares the code byte as unsigned, so codes above 0x7F match too.
			n += (packet[0] & 0xFF) == code ? 1 : 0;
		}
		return n;
	}

	@Test
	public void ringingSendsTheContactsNameOrTheNumberAndAnsweringOrHangingUpEndsIt() {
		// Registers ContactsProvider under the contacts authority, so both the insert through
		// Phone.CONTENT_URI and the app's lookup reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		ContentValues anna = new ContentValues();
		anna.put(Phone.DISPLAY_NAME, "Anna");
		// The stored number has a space but the ringing number has none, so the lookup is expected
		// to match across that difference.
		anna.put(Phone.NUMBER, "555 1234");
		context.getContentResolver().insert(Phone.CONTENT_URI, anna);
		Band band = band(mainWithRemindersOn());

		callState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertEquals("Anna", text(band.lastReceived(0x07)));
		callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		// count() is cumulative over every packet received so far.
		assertEquals(1, count(band, 0x09));
		callState(TelephonyManager.CALL_STATE_IDLE, null);

		callState(TelephonyManager.CALL_STATE_RINGING, "5559876");
		assertEquals("5559876", text(band.lastReceived(0x07)));
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		// A total of two means exactly one more 0x09 arrived, across the idle after the answered
		// call and the second, unanswered call.
		assertEquals(2, count(band, 0x09));
	}

	@Test
	public void smsSendsTheSenderOnceTheBandIsConnected() {
		BLEService service = mainWithRemindersOn();
		// The band is not connected yet, so the SMS only produces the toast asking for a
		// connection.
		receiveSms();
		assertEquals(context.getString(R.string.Please_connect_to_your_band_firstly), ShadowToast.getTextOfLatestToast());

		// The same bound service connects this time, so the second SMS reaches the band as a 0x08
		// packet that holds the sender's number.
		Band band = band(service);
		receiveSms();
		assertEquals("5551234", text(band.lastReceived(0x08)));
	}
}
