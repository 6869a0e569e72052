/*
 * Implements Configurator using the platform screen-size bits, a gesture overlay and a scripted
 * swipe tutorial, all acting on the one Dictionary activity passed in. setUpGesture loads the raw
 * gesture library and turns a confident recognised gesture into a definition view state.
 * nextTutorial is a step machine driven by dict.tutorialState: each call performs one step and
 * then increments the state. Mid-swipe steps reschedule themselves through the activity's handler,
 * so the synthetic touch events trace a full swipe across the overlay.
 */
package com.alrono.dictionary.wnfree;

import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class AdvancedConfigurator implements Configurator {
	/**
	 * Supplies vertical jitter for the tutorial touch points.
	 */
	private Random tutorialRand = new Random();
	private Dictionary dict;
	
	public AdvancedConfigurator(Dictionary dict) {
		this.dict = dict;
	}
	
	@Override
	public boolean isTabletVersion() {
		int sl = dict.getResources().getConfiguration().screenLayout; 
		// Masking keeps only the size bits of screenLayout, so any bucket other than small or
		// normal, such as large, counts as tablet.
		sl &= Configuration.SCREENLAYOUT_SIZE_MASK;
		return sl != Configuration.SCREENLAYOUT_SIZE_SMALL && sl != Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	@Override
	public void displayGesture(boolean display) {
		GestureOverlayView g = (GestureOverlayView) dict.findViewById(R.id.gestures);
		g.setGestureVisible(display);
		
		Log.e("...", "displayGesture:" + display + ", dict.findViewById(R.id.gestures)=" + dict.findViewById(R.id.gestures));
	}

	@Override
	public void setUpGesture() {
	       // A library that fails to load throws here, at setup, rather than failing on the first
	       // gesture.
	       final GestureLibrary mLibrary = GestureLibraries.fromRawResource(dict, R.raw.gestures);
	       if (!mLibrary.load()) {
	           throw new IllegalStateException("Gesture load failure!");
	       }
	       
		   final GestureOverlayView gestures = (GestureOverlayView) dict.findViewById(R.id.gestures);
	       
	       gestures.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
			@Override
			public void onGesturePerformed(GestureOverlayView overlay,
					Gesture gesture) {
				// Predictions come back ordered best first, so only the top one is checked.
				ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
		         // We want at least one prediction
		         if (predictions.size() > 0) {
		             Prediction prediction = predictions.get(0);
		             Log.e("", prediction.name + ", " + prediction.score);
		             // We want at least some confidence in the result
		             if (prediction.score > 1.0) {
		                	// swipe_left passes true; every other recognised name, including
		                	// swipe_right, passes false.
		                	dict.setDefinitionViewState(prediction.name.equals("swipe_left"));
		             }
		         }
			}
	    	   
	       });
	}

	@Override
	public void nextTutorial() {
		GestureOverlayView gov = (GestureOverlayView) dict.findViewById(R.id.gestures);
		int width = gov.getMeasuredWidth();
		int height = gov.getMeasuredHeight();

		// States 0 and 12 show an instruction, 1 to 11 and 13 to 23 each dispatch one touch event
		// of a swipe, and 24 ends the tutorial; any other state does nothing but is still
		// incremented.
		switch (dict.tutorialState)
        {
        	case 0:
        		TextView tv = (TextView) dict.findViewById(R.id.tutorial_str);
        		tv.setText(R.string.tutorial_swipe_left);
        	break;
        	case 1:
        	case 2:
        	case 3:
        	case 4:
        	case 5:
        	case 6:
        	case 7:
        	case 8:
        	case 9:
        	case 10:
        	case 11:
        	{
        		// The first state presses, the last releases, and the ones between move.
        		int action = MotionEvent.ACTION_MOVE;
        		if (dict.tutorialState == 1)
        			action = MotionEvent.ACTION_DOWN;
        		if (dict.tutorialState == 11)
        			action = MotionEvent.ACTION_UP;
        		
    			// The left swipe runs right to left: with width 480, state 1 gives x 460 and state
    			// 11 gives x -20. With height 800, y is 400 to 409 because the jitter is 0 to 19
    			// halved.
    			int x = (11-dict.tutorialState)*width/10 - 20, y = (tutorialRand.nextInt(20) + height)/2;
    			MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), 
    				  SystemClock.uptimeMillis(),
    				  action, x,y , 0);
        		// Dispatching straight to the overlay makes it draw the synthetic stroke as if the
        		// user drew it.
        		gov.dispatchTouchEvent(e);
        		// The release schedules nothing, so state 12 runs only on another call to
        		// nextTutorial.
        		if (dict.tutorialState != 11)
        			dict.mHandler.sendMessageDelayed(dict.mHandler.obtainMessage(DictionaryHandler.MSG_TUTORIAL_ANIMATION), DictionaryHandler.DELAY_TUTORIAL_ANIMATION);
        	}
        	break;
        	case 12:
        		TextView tv2 = (TextView) dict.findViewById(R.id.tutorial_str);
        		tv2.setText(R.string.tutorial_swipe_right);
        	break;
        	case 13:
        	case 14:
        	case 15:
        	case 16:
        	case 17:
        	case 18:
        	case 19:
        	case 20:
        	case 21:
        	case 22:
        	case 23:
        	{
        		int action = MotionEvent.ACTION_MOVE;
        		if (dict.tutorialState == 13)
        			action = MotionEvent.ACTION_DOWN;
        		// On the final release, the text and the button switch to the completed wording
        		// before state 24 ends the tutorial.
        		if (dict.tutorialState == 23) {
        			action = MotionEvent.ACTION_UP;
            		TextView tv3 = (TextView) dict.findViewById(R.id.tutorial_str);
            		tv3.setText(R.string.tutorial_complete);

            		((Button)dict.findViewById(R.id.btn_tutorial)).setText(R.string.tutorial_done);
        		}
        		
    			// This mirrors the left swipe: with width 480, state 13 gives x 20 and state 23
    			// gives x 500.
    			int x = (dict.tutorialState - 13)*width/10 + 20, y = (tutorialRand.nextInt(20) + height)/2;
    			MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), 
    				  SystemClock.uptimeMillis(),
    				  action, x,y , 0);
        		gov.dispatchTouchEvent(e);
        		if (dict.tutorialState != 23)
        			dict.mHandler.sendMessageDelayed(dict.mHandler.obtainMessage(DictionaryHandler.MSG_TUTORIAL_ANIMATION), DictionaryHandler.DELAY_TUTORIAL_ANIMATION);
        	}
        	break;
        	case 24:
        		// Reached on the call after the final release, and hands control back to the
        		// activity.
        		dict.tutorialCompleted();
        	break;
        }
        
        // Incremented after every branch, so each call advances exactly one step.
        dict.tutorialState++;
	}

	@Override
	public boolean isSmallScreen() {
		int sl = dict.getResources().getConfiguration().screenLayout; 
		sl &= Configuration.SCREENLAYOUT_SIZE_MASK;
		// Only the small bucket counts; normal, large and larger do not.
		return sl == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	@Override
	public boolean supportSwipe() {
		LinearLayout lay_data = (LinearLayout) dict.findViewById(R.id.lay_data);
		
		// Swipe support follows the layout, not the screen size: only a horizontal lay_data
		// container enables it.
		return lay_data.getOrientation() == LinearLayout.HORIZONTAL;
	}
	
	@Override
	public Dictionary getDictionary() {
		return dict;
	}

}
