/*
 * Draws a full background ring, then a progress arc over it in a second colour. The ring is sized
 * to the view's shorter side and centred in the other. Every call to setProgress triggers a
 * redraw.
 */
package com.selmemex.max.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selmemex.majestic.R;

/** A ring, filled clockwise from the top to the percent given to setProgress. */
public class GoalProgressbar extends View {
	private int progress;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public GoalProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setProgress(int percent) {
		progress = percent;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		// The oval is inset by half the stroke so the stroke stays inside the view. For a 200x100
		// view: size 100, stroke 10, left (200-100+10)/2 = 55, top 5, and the oval spans 55..145
		// by 5..95.
		float left = (getWidth() - size + stroke) / 2;
		float top = (getHeight() - size + stroke) / 2;
		oval.set(left, top, left + size - stroke, top + size - stroke);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.parseColor(getResources().getString(R.color.color_default)));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.parseColor(getResources().getString(R.color.color_click)));
		// The arc starts at -90 degrees, which is the top. At 25 percent it sweeps 360*25/100 = 90
		// degrees.
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
	}
}
