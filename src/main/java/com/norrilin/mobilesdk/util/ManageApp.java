/*
 * Keeps a process-wide static instance of the Application subclass and converts a JSON array of
 * integers into a byte array.
 */
package com.norrilin.mobilesdk.util;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageApp extends Application {

    private static final String logTag = ManageApp.class.getName();
    /**
     * Starts as a plainly constructed object; onCreate replaces it with the instance the platform
     * creates, so getInstance returns the running application only after that.
     */
    private static ManageApp instance = new ManageApp();
    
    public static ManageApp getInstance(){
    	if(instance == null) { instance = new ManageApp(); }
        return instance;
    }
    
    @Override
    public void onCreate() 
    {
    	super.onCreate();
        instance = this;
     }
    
    /**
     * Each element is narrowed to a byte, so 255 becomes -1. A missing key returns null, and a
     * non-integer element stops the loop and returns the array with the remaining entries left at
     * zero.
     */
    public byte[] jsonArrayToBytes(JSONObject jsonObject, String key)
    {  
    	byte[] returnBytes = null;
    	try
    	{
	    	JSONArray jsonArray = jsonObject.getJSONArray(key);
	    	returnBytes = new byte[jsonArray.length()];
	    	for (int i = 0; i < jsonArray.length(); i++) 
	        {
	    		int val = jsonArray.getInt(i);
	    		returnBytes[i] = (byte)val;
	        }
    	}
    	catch(JSONException e)
    	{
    		Utils.log(logTag, e.getMessage());	
    	}
    	return returnBytes;
    }
}
