package com.norrilin.mobilesdk;

/**
 * Receives the failures of the SDK, with the task's error code and text.
 */
public interface NorrilinErrorListener
{
	/**
	 * errorCode can be 200 when a licence answer was invalid or unreadable.
	 */
	void didFailWithError(int errorCode, String errorMessage);
}
