/*
 * Static helpers. The network check is false when there is no active network or it isn't
 * connected; log writes a null message as "null".
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Utils
{
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void log(String tag, String message)
	{
		Log.d(tag, String.valueOf(message));
	}
}
