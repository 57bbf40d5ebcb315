/*
 * Hands every touch event to a ScaleGestureDetector; each scale step multiplies the kept factor by
 * that step's ratio, clamps it and applies it to both view axes through setScale, which restore()
 * also uses, so getScaleFactor reports what was last applied.
 */
package com.fs.fsforandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

/**
 * The record screen's root: a pinch zooms the whole layout, never below 1.0; restore() returns to
 * 1.0.
 */
public class TouchLinearLayout extends LinearLayout {
	private float scaleFactor = 1.0f;
	private ScaleGestureDetector scaleDetector;

	public TouchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// For example, a factor of 1.5 and a step ratio of 0.5 give 0.75, which the clamp
				// lifts to 1.0.
				setScale(Math.max(1.0f, scaleFactor * detector.getScaleFactor()));
				return true;
			}
		});
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void restore() {
		setScale(1.0f);
	}

	private void setScale(float scale) {
		scaleFactor = scale;
		setScaleX(scale);
		setScaleY(scale);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		return true;
	}
}
