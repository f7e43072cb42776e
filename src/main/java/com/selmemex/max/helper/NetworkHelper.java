/*
 * Runs each account request on a new thread and reports the outcome only through a broadcast
 * intent, so screens learn results through receivers rather than return values. A successful login
 * stores the reply as the account id, along with the name and password, in static fields that the
 * reset, upload and download calls send, so login has to succeed first. Downloaded hours go
 * through saveHours into the hour table and then into day totals, followed by a change broadcast.
 * Uploads read the hour table from the server's last time up to now.
 */
package com.selmemex.max.helper;

import android.content.Context;
import android.content.Intent;

import com.selmemex.majestic.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.splash.BluetoothActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Calls to the account server on a worker thread. Each call posts a form to base URL + command and
 * reads one line back; any answer but 200 is a failure. Hours travel as "millis:steps,...".
 */
public class NetworkHelper {
	/**
	 * Shared by all requests and set only by a successful login. Before that they are null, and
	 * post then sends the text "null" for them.
	 */
	private static String id, name, password;

	public static String getID() { return id; }
	public static void setID(String id_) { id = id_; }
	public static String getName() { return name; }
	public static void setName(String name_) { name = name_; }
	public static String getPassword() { return password; }
	public static void setPassword(String password_) { password = password_; }

	public static void loginUser(final Context context, final String name, final String password) {
		new Thread() {
			@Override
			public void run() {
				// An empty body comes back as "", which counts as success and makes the stored id
				// "".
				String reply = post(context, "login", "name", name, "password", password);
				if (reply != null) {
					setID(reply);
					setName(name);
					setPassword(password);
				}
				broadcast(context, reply != null ? "ACTION_NETWORK_LOGIN_SUCCESS" : "ACTION_NETWORK_LOGIN_FAIL");
			}
		}.start();
	}

	public static void registerUser(final Context context, final String name, final String password,
			final String height, final String weight, final String sex) {
		new Thread() {
			@Override
			public void run() {
				// Height, weight and sex are sent as the strings given; the reply only decides
				// which broadcast goes out.
				String reply = post(context, "register", "name", name, "password", password, "height", height,
						"weight", weight, "sex", sex);
				broadcast(context, reply != null ? "ACTION_NETWORK_REGISTER_SUCCESS" : "ACTION_NETWORK_REGISTER_FAIL");
			}
		}.start();
	}

	public static void resetPassword(final Context context, final String passwordNew) {
		new Thread() {
			@Override
			public void run() {
				// The old password sent is the one stored at login; this call leaves the stored
				// field as it was.
				String reply = post(context, "reset", "id", id, "password", password, "new", passwordNew);
				broadcast(context, reply != null ? "ACTION_NETWORK_RESET_PASSWORD_SUCCESS"
						: "ACTION_NETWORK_RESET_PASSWORD_FAIL");
			}
		}.start();
	}

	/** Asks for the hour of the newest upload, then uploads the stored hours from that hour on. */
	public static void uploadSinceLastUpdate(final Context context) {
		new Thread() {
			@Override
			public void run() {
				String reply = post(context, "last", "id", id, "password", password);
				if (reply != null) {
					Calendar from = Calendar.getInstance();
					// The reply is parsed as milliseconds. A reply that is not a number throws
					// here, outside post's IOException handling, so no broadcast is sent.
					from.setTimeInMillis(Long.parseLong(reply));
					StringBuilder hours = new StringBuilder();
					// queryHistoryHour cuts from to its hour, so the hour of the last upload is
					// sent again: a reply at 10:20 sends hours from 10:00 up to now.
					for (HistoryHour hour : DatabaseProvider.queryHistoryHour(context,
							BluetoothActivity.initProfileID(context), from, Calendar.getInstance())) {
						// Each hour becomes millis:steps plus a comma, so the text ends with a
						// comma, and it is "" when there are no hours.
						hours.append(hour.getDate().getTimeInMillis()).append(':').append(hour.getSteps()).append(',');
					}
					// The upload's reply, not the earlier one, decides which broadcast is sent.
					reply = post(context, "upload", "id", id, "password", password, "hours", hours.toString());
				}
				broadcast(context, reply != null ? "ACTION_NETWORK_UPLOAD_SUCCESS" : "ACTION_NETWORK_UPLOAD_FAIL");
			}
		}.start();
	}

	public static void downData(final Context context) {
		new Thread() {
			@Override
			public void run() {
				String reply = post(context, "download", "id", id, "password", password);
				if (reply == null) {
					broadcast(context, "ACTION_NETWORK_DOWNLOAD_FAIL");
				} else if (reply.isEmpty()) {
					broadcast(context, "ACTION_NETWORK_NO_DATA");
				} else {
					// split drops trailing empty strings, so a reply that ends with a comma still
					// yields only full pairs.
					saveHours(context, reply.split(","));
					broadcast(context, "ACTION_NETWORK_DOWNLOAD_SUCCESS");
				}
			}
		}.start();
	}

	/** Saves the hours by hour, then replaces the totals of the days they fall on. */
	private static void saveHours(Context context, String[] pairs) {
		int profileID = BluetoothActivity.initProfileID(context);
		List<HistoryHour> list = new ArrayList<HistoryHour>();
		for (String pair : pairs) {
			// Each pair must be millis:steps; a malformed pair throws and ends the thread before
			// the success broadcast.
			String[] values = pair.split(":");
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(Long.parseLong(values[0]));
			list.add(new HistoryHour(date, Integer.parseInt(values[1])));
		}
		// Hours are saved first because updateHistoryDates sums what is stored in history_hour;
		// the list only names which days to recompute.
		BluetoothActivity.saveHistoryHour(context, list, profileID);
		DatabaseProvider.updateHistoryDates(context, profileID, list);
		BluetoothActivity.sendHistoryDataChangeBroadcast(context);
	}

	/** The answer's line ("" when empty), or null on an error or any status but 200. */
	private static String post(Context context, String command, String... params) {
		try {
			StringBuilder form = new StringBuilder();
			// Arguments alternate key and value, and only values are URL-encoded: ("name", "a b",
			// "password", "x") becomes name=a+b&password=x.
			for (int i = 0; i < params.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(
					context.getString(R.string.account_server_url) + command).openConnection();
			// Asking for output turns the request into a POST with the form as its body.
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
			// Reading the response code sends the request; any status other than 200, even another
			// 2xx code, counts as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// Only the first line of the body is read, and an empty body gives "" rather than
			// null.
			String line = reader.readLine();
			reader.close();
			return line != null ? line : "";
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The broadcast carries only an action and no extras, so receivers tell outcomes apart by the
	 * action string.
	 */
	private static void broadcast(Context context, String action) {
		context.sendBroadcast(new Intent(action));
	}
}
