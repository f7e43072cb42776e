/*
 * Holds a single static Bitmap that each setImagePath call replaces and all instances share.
 */
package com.selmemex.wristband.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;

/** Entry of WeChat's replies; keeps the picture last handed to a share. */
public class WXEntryActivity extends Activity {
	private static Bitmap image;

	public static void setImagePath(Bitmap bmp) {
		image = bmp;
	}
}
