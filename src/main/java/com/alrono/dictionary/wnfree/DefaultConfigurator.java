/*
 * Fallback Configurator for platforms without screen-size constants: gestures, swipes and the
 * tutorial do nothing or report false, and small screens are judged by raw display height.
 */
package com.alrono.dictionary.wnfree;

import android.view.Display;

public class DefaultConfigurator implements Configurator {
	private Dictionary dict;
	
	public DefaultConfigurator(Dictionary dict) {
		this.dict = dict;
	}
	
	public boolean isTabletVersion() {
		return false;
	}

	public void displayGesture(boolean display) {
	}

	public void setUpGesture() {
	}

	public void nextTutorial() {
	}

	@Override
	public boolean isSmallScreen() {
		Display display = dict.getWindowManager().getDefaultDisplay(); 
		int height = display.getHeight();  // deprecated
		// A display under 420 pixels tall, such as 320, counts as small; 480 does not.
		return height < 420;		
	}

	@Override
	public boolean supportSwipe() {
		return false;
	}
	
	@Override
	public Dictionary getDictionary() {
		return dict;
	}

}
