package com.norrilin.mobilesdk.util;

import android.util.Base64;

public class Encoding
{
	/**
	 * Base64 text on one line, as a header value needs it.
	 */
	public static String encode(byte[] data)
	{
		// NO_WRAP leaves out the line breaks that DEFAULT inserts every 76 characters.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
