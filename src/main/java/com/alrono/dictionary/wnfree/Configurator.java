/*
 * Device-dependent behaviour for the Dictionary activity: screen-size checks, gesture setup and
 * display, swipe support and tutorial steps.
 */
package com.alrono.dictionary.wnfree;

public interface Configurator {

	public abstract boolean isTabletVersion();

	public abstract void displayGesture(boolean display);

	public abstract void setUpGesture();

	public abstract void nextTutorial();

	public boolean isSmallScreen();
	
	public boolean supportSwipe();
	
	public Dictionary getDictionary(); 
}
