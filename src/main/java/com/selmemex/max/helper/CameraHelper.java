package com.selmemex.max.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.Sensor;
import android.net.Uri;

public class CameraHelper {
	public static SensorEventListener mySensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public static void setBackCamera(Activity activity, Camera camera, int width, int height) {
	}

	public static void setFrontCamera(Activity activity, Camera camera, int width, int height) {
	}

	public static Bitmap compressPicture(byte[] data) {
		return null;
	}

	public static Bitmap rotatePicture(Bitmap bmp, int cameraType) {
		return bmp;
	}

	public static Uri savePicture(Context context, Bitmap bmp, String fileName) {
		return null;
	}
}
