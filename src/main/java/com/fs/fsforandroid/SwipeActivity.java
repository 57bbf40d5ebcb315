/*
 * Base activity that turns horizontal flings anywhere on the screen into calls to the subclass's
 * next and previous methods. Every touch event goes to a GestureDetector in dispatchTouchEvent
 * before child views see it. A recognised swipe is consumed; otherwise normal dispatch continues.
 * Subclasses must call super.onCreate so the detector exists.
 */
package com.fs.fsforandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;

public abstract class SwipeActivity extends Activity{
	
	
	/**
	 * Pixel thresholds: a swipe needs more than 120 px horizontal travel, more than 200 px/s
	 * horizontal speed, and at most 250 px vertical drift.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this,new SwipeDetector());
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		if(gestureDetector != null){
			// Swallows the event only when the detector reports it handled, which with
			// SwipeDetector means the event ending a recognised fling.
			if(gestureDetector.onTouchEvent(ev)){
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
    protected abstract void next();
    protected abstract void previous();
    
    
	private class SwipeDetector extends SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY){
			boolean result = false;
			// Too much vertical drift rules out a swipe whatever the horizontal distance.
			if(Math.abs(e1.getY()-e2.getY()) > SWIPE_MAX_OFF_PATH){
				result = false;
			}else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
				previous();
				result = true;
			}else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
				next();
				result = true;
			}
			return result;
		}
		
		
	}
    
	
}
