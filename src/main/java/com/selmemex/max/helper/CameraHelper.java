/*
 * Supports a camera screen built on android.hardware.Camera. setCamera picks a preview size and a
 * display rotation, while a sensor listener tracks how the phone is held so that rotatePicture can
 * turn a photo upright. compressPicture shrinks the JPEG bytes by powers of two, and savePicture
 * writes the bitmap into the shared Pictures collection. The listener has to be registered with a
 * sensor whose first two values are x and y tilt, such as the accelerometer; until then
 * orientation stays 0 and photos turn by the camera's mounting angle alone.
 */
package com.selmemex.max.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class CameraHelper {
	private static final int MAX_PICTURE_SIDE = 1024;
	private static int orientation = 0;// how far the phone is turned: 0, 90, 180 or 270

	/**
	 * Takes the axis with the stronger pull: x=9.5 and y=1 give 270, y=9.8 gives 0 for upright,
	 * and y=-9.8 gives 180.
	 */
	public static SensorEventListener mySensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			if (Math.abs(x) > Math.abs(y)) {
				orientation = x > 0 ? 270 : 90;
			} else {
				orientation = y > 0 ? 0 : 180;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public static void setBackCamera(Activity activity, Camera camera, int width, int height) {
		setCamera(activity, camera, Camera.CameraInfo.CAMERA_FACING_BACK, width, height);
	}

	public static void setFrontCamera(Activity activity, Camera camera, int width, int height) {
		setCamera(activity, camera, Camera.CameraInfo.CAMERA_FACING_FRONT, width, height);
	}

	private static void setCamera(Activity activity, Camera camera, int cameraId, int width, int height) {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size nearest = null;
		// Picks the supported preview size with the smallest sum of width and height differences.
		// For a 1280×720 request, 1280×768 (distance 48) beats 1024×768 (distance 304), and on a
		// tie the earlier size wins because the test is strict.
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (nearest == null || Math.abs(size.width - width) + Math.abs(size.height - height)
					< Math.abs(nearest.width - width) + Math.abs(nearest.height - height)) {
				nearest = size;
			}
		}
		parameters.setPreviewSize(nearest.width, nearest.height);
		parameters.setPictureFormat(ImageFormat.JPEG);
		camera.setParameters(parameters);

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// getRotation returns 0 to 3 for 0°, 90°, 180° and 270°, so multiplying by 90 gives
		// degrees.
		int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front preview is mirrored, so the sum of angles is reversed. Sensor 270 with
			// display 90 gives (360 - 0) % 360 = 0; a back camera at 90 with display 0 gives 90.
			camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
		} else {
			camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		}
	}

	/**
	 * The first pass decodes only the bounds, and the sample size then doubles until the longer
	 * side fits. A 4000×3000 picture needs 4, because 4000/2 = 2000 is above 1024 and 4000/4 =
	 * 1000 is not; the second pass decodes pixels at that scale.
	 */
	public static Bitmap compressPicture(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_PICTURE_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Combines the camera's mounting angle with the phone's held orientation: a back camera at 90
	 * held upright turns the picture by 90. An angle of 0 returns the same bitmap without copying
	 * it.
	 */
	public static Bitmap rotatePicture(Bitmap bmp, int cameraType) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraType, info);
		int angle;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			angle = (info.orientation - orientation + 360) % 360;
		} else {
			angle = (info.orientation + orientation) % 360;
		}
		if (angle == 0) {
			return bmp;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	/**
	 * Registers a media-store entry named Pictures/fileName.jpg, then writes a JPEG at quality 90
	 * into its stream. When the insert gives no Uri it writes nothing and returns null, and the
	 * stream is closed even if compress throws.
	 */
	public static Uri savePicture(Context context, Bitmap bmp, String fileName) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, new File(dir, fileName + ".jpg").getPath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		ContentResolver resolver = context.getContentResolver();
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null) {
			OutputStream out = resolver.openOutputStream(uri);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		}
		return uri;
	}
}
