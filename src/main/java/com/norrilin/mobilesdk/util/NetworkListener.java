package com.norrilin.mobilesdk.util;

/**
 * Receives the result of a request task: the answer (or the error text) and its error code, 200
 * on success.
 */
public interface NetworkListener
{
	/**
	 * Success is errorCode 200 only. Any other value is a failure.
	 */
	void onResult(String result, int errorCode);
}
