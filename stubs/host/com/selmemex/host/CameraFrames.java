/*
 * Stands in for the phone's cameras: Robolectric's ShadowCamera knows of no camera until told and
 * hands takePicture's JPEG callback an empty array. This one is a phone with a back camera (id 0)
 * and a front camera (id 1) whose sensors are mounted as on most phones, and its takePicture hands
 * back a real JPEG frame of the picture size. Use it with @Config(shadows = CameraFrames.class).
 */
package com.selmemex.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Android reports the cameras and their mounting from the hardware; here there are always exactly
 * two, with the back sensor at 90 and the front at 270.
 */
@Implements(Camera.class)
public class CameraFrames extends ShadowCamera {
	@RealObject private Camera camera;

	@Implementation
	protected static int getNumberOfCameras() {
		return 2;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
		cameraInfo.facing = cameraId;
		cameraInfo.orientation = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
	}

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		Camera.Size size = camera.getParameters().getPictureSize();
		Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// Android delivers the JPEG later and accepts a null jpeg callback; here it is called at
		// once, and a null one throws.
		jpeg.onPictureTaken(out.toByteArray(), camera);
	}
}
