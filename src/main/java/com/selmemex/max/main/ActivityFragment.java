package com.selmemex.max.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;

public class ActivityFragment extends Fragment {
	public interface OnShareListener {
		void OnShare(Bitmap bmp, int shareTo);
	}

	public static void actionClickLogo(Activity activity) {
		activity.sendBroadcast(new Intent("com.selmemex.majestic..ACTION_SHOW_PROGRESS"));
	}
}
