/*
 * Holds the result of one licence check, made directly or by fromJson from the service's answer,
 * and never changed after construction.
 */
package com.norrilin.mobilesdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the licence service says of a key.
 */
public class LicenseDetails
{
	private final boolean licenseKeyValid;
	private final boolean assureIDAllowed;
	private final String message;

	public LicenseDetails(boolean licenseKeyValid, boolean assureIDAllowed, String message)
	{
		this.licenseKeyValid = licenseKeyValid;
		this.assureIDAllowed = assureIDAllowed;
		this.message = message;
	}

	/**
	 * Reads the service's JSON answer, e.g. {"LicenseKeyValid":true,"AssureIDAllowed":false,"Message":""}.
	 */
	public static LicenseDetails fromJson(String json) throws JSONException
	{
		JSONObject object = new JSONObject(json);
		// LicenseKeyValid is required: getBoolean throws JSONException when it is absent or not a
		// boolean ("true" or "false" text also passes). The other two fall back to false and "".
		return new LicenseDetails(object.getBoolean("LicenseKeyValid"), object.optBoolean("AssureIDAllowed"), object.optString("Message"));
	}

	public boolean isLicenseKeyValid()
	{
		return licenseKeyValid;
	}

	public boolean isAssureIDAllowed()
	{
		return assureIDAllowed;
	}

	public String getMessage()
	{
		return message;
	}
}
