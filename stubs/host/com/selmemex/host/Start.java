/*
 * The start: it does the Android host's part that Robolectric leaves out (binding BLEService,
 * switching the band stand-in on), launches the app from its manifest's launcher intent, taps the
 * connect circle, and prints what the screens show and the steps saved for each day.
 * Run: mvn -B -q test-compile exec:java
 */
package com.selmemex.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.service.BLEService;
import com.selmemex.max.splash.BluetoothActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Makes bindService hand every caller the binder of one real BLEService. */
	public static BLEService bindBLEService() {
		Application app = RuntimeEnvironment.getApplication();
		// One service is created up front and every bind gets its binder, where Android creates
		// the service on the first bind and passes the caller's intent to onBind, not null.
		BLEService service = Robolectric.setupService(BLEService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
				service.onBind(null));
		return service;
	}

	/** Starts the activity that the launcher intent of the manifest names. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts and descriptions of the visible views, one a line. */
	public static String screen(View view) {
		StringBuilder out = new StringBuilder();
		print(view, out);
		return out.toString();
	}

	private static void print(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (text != null && text.length() > 0) {
			out.append(String.format("  %-28s %s%n", name + " (" + view.getClass().getSimpleName() + ")", text));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), out);
			}
		}
	}

	/** Two days of hourly steps, yesterday's and today's up to this hour. */
	private static int[][] twoDays() {
		int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int[][] days = new int[2][24];
		for (int h = 7; h < 22; h++) {
			days[0][h] = 250 + 37 * h;
			days[1][h] = h <= now ? 180 + 29 * h : 0;
		}
		return days;
	}

	@Test
	public void start() {
		bindBLEService();
		Band.on("C0:FF:EE:00:00:01", -58, twoDays());
		Activity connect = launch();
		System.out.println("== Connect screen (" + connect.getClass().getSimpleName() + ")");
		System.out.print(screen(connect.getWindow().getDecorView()));
		connect.findViewById(com.selmemex.majestic.R.id.image_circle).performClick();
		Band.settle();
		int profileID = BluetoothActivity.initProfileID(connect);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		for (int i = 0; i < 2; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			System.out.printf("== Steps saved for %tF: %d%n", day,
					DatabaseProvider.queryHistoryDate(connect, profileID, day));
		}
		// Robolectric only records the intent and nothing is started; the next line builds the
		// activity that Android would have started by itself.
		Intent next = shadowOf(connect).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(activityClass(next), next).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("== Main screen (" + main.getClass().getSimpleName() + ")");
		System.out.print(screen(main.getWindow().getDecorView()));
	}
}
