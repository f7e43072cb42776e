package com.selmemex.max.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Gallery;

import com.selmemex.host.Band;
import com.selmemex.host.CameraFrames;
import com.selmemex.host.MediaStoreProvider;
import com.selmemex.host.Start;
import com.selmemex.majestic.R;
import com.selmemex.max.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class CameraTest {

	/** Width x height of the picture that uri opens to. */
	private static String size(ContentResolver resolver, Uri uri) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, only the dimensions are read; no bitmap is built.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(resolver.openInputStream(uri), null, options);
		return options.outWidth + "x" + options.outHeight;
	}

	private static int pictures(ContentResolver resolver) {
		Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void bandKeyTakesPicturesTheGalleryShowsOpensAndDeletes() throws Exception {
		// Registering the provider under the "media" authority sends MediaStore queries, inserts
		// and deletes to it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Band band = Band.connect(Start.bindBLEService(), Band.on("AA:00:00:00:00:01", -60, new int[][] { new int[24] }));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SensorManager sensors = main.getSystemService(SensorManager.class);
		// An accelerometer is added so the camera screen has an orientation source.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		main.findViewById(R.id.radio_settings).performClick();
		Band.settle();

		main.findViewById(R.id.layout_camera).performClick();
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		CameraActivity camera = controller.get();
		// The opening dialog shows while the camera is being opened. It closes once the band
		// exchange settles, after 0x50 with 0 has been sent.
		ProgressDialog opening = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(camera.getString(R.string.opening_remote_camera), shadowOf(opening).getMessage());
		Band.settle();
		assertEquals(0, band.lastReceived(0x50)[1]);
		assertFalse(opening.isShowing());

		SurfaceView surface = camera.findViewById(R.id.surface_camera);
		// The surface callbacks are fired by hand, since no real surface is ever created, so the
		// preview starts at 1080x1920.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 1080, 1920);
		}
		ContentResolver resolver = camera.getContentResolver();
		Gallery gallery = camera.findViewById(R.id.gallery);
		band.pressKey();
		Band.settle();
		assertEquals(1, pictures(resolver));

		// Gravity along x marks the phone as held sideways, so the next picture comes out
		// landscape.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 9.8f, 0, 0 }).build());
		// The sleep lets the minimum interval between shots pass. The first of the next two
		// presses then takes a picture and the second is refused as too frequent, leaving two
		// pictures.
		Thread.sleep(1300);
		band.pressKey();
		band.pressKey();
		Band.settle();
		assertEquals(camera.getString(R.string.too_frequently), ShadowToast.getTextOfLatestToast());
		assertEquals(2, gallery.getAdapter().getCount());
		// The gallery lists the newest picture first: item 0 is the 640x480 landscape shot and
		// item 1 the earlier 480x640 one.
		gallery.performItemClick(null, 0, 0);
		Intent view = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("640x480", size(resolver, view.getData()));
		gallery.performItemClick(null, 1, 1);
		Uri portrait = shadowOf(camera).getNextStartedActivity().getData();
		assertEquals("480x640", size(resolver, portrait));

		// A long press and its confirm delete item 0 from both the store and the gallery.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Band.settle();
		assertEquals(1, pictures(resolver));
		assertEquals(1, gallery.getAdapter().getCount());
		resolver.delete(portrait, null, null);
		// A picture deleted outside the screen disappears from the gallery only after pause and
		// resume reload it.
		controller.pause().resume();
		assertEquals(0, gallery.getAdapter().getCount());

		// Switching opens camera id 1, and leaving the screen sends 0x50 with 1.
		camera.findViewById(R.id.button_camera_change).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.button_back).performClick();
		Band.settle();
		assertEquals(1, band.lastReceived(0x50)[1]);
	}
}
