/*
 * Robolectric tests of app start-up through the launcher, the connect screen's skip path into the
 * main screen, and push-service login. Start binds the BLE service first in each test, so the
 * screens find it when they are created.
 */
package com.selmemex.max;

import android.app.Activity;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.selmemex.host.Start;
import com.selmemex.majestic.R;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.splash.BluetoothActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensConnectScreenAndSkipStartsMainAsNewStartUp() {
		Start.bindBLEService();
		Activity connect = Start.launch();
		assertTrue(connect instanceof BluetoothActivity);
		// These views must exist on the connect screen before skip is tried.
		for (int id : new int[] { R.id.image_circle, R.id.layout_skip, R.id.progress_goal }) {
			assertNotNull(connect.findViewById(id));
		}
		// Skip must start MainActivity with KEY_IS_NEW_START_UP set to true and finish the connect
		// screen.
		connect.findViewById(R.id.layout_skip).performClick();
		Intent next = shadowOf(connect).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("KEY_IS_NEW_START_UP", false));
		assertTrue(connect.isFinishing());

		// The main screen is built from the intent the connect screen started, so it receives the
		// same extra.
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		for (int id : new int[] { R.id.radio_progress, R.id.radio_activity, R.id.radio_settings,
				R.id.image_progress, R.id.image_activity, R.id.image_settings, R.id.text_settings }) {
			assertNotNull(main.findViewById(id));
		}
		assertTrue(MainActivity.getIsNewStartup());
	}

	@Test
	public void pushStartsWithApiKeyThenWithLoginToken() {
		Start.bindBLEService();
		// Creating the connect screen starts push with login type 0, the API key value and the
		// custom notification layout.
		ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
		assertEquals(0, PushManager.loginType);
		assertEquals("wristband-push", PushManager.loginValue);
		assertEquals(R.layout.notification_custom_builder, PushManager.notificationBuilder.layoutId);
		// A new intent with the LOGIN action and an access_token switches the push login to type 1
		// with that token.
		controller.newIntent(new Intent("com.baidu.pushdemo.action.LOGIN").putExtra("access_token", "t0k"));
		assertEquals(1, PushManager.loginType);
		assertEquals("t0k", PushManager.loginValue);
	}
}
