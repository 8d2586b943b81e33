package com.teltetix.ezdisplay.activity;

/**
 * Implemented by a fragment that handles the back key before its activity does.
 */
public interface BackPressHandler {
	/** Returns true when the press was handled, false to let the activity go back as usual. */
	boolean handleBackPressed();
}
