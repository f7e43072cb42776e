package com.selmemex.max.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GoalProgressbar extends View {
	private int progress;

	public GoalProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int percent) {
		progress = percent;
		invalidate();
	}
}
