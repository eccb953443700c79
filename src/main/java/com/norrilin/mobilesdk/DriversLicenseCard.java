/*
 * Reads a driver's licence answer: each getter takes one key through Card.field and returns null
 * when the key is absent or JSON null.
 */
package com.norrilin.mobilesdk;

import org.json.JSONObject;

/**
 * A driver's licence (card type 0).
 */
public class DriversLicenseCard extends Card
{
	public DriversLicenseCard(JSONObject fields)
	{
		super(fields);
	}

	public String getNameFirst()
	{
		return field("NameFirst");
	}

	public String getNameLast()
	{
		return field("NameLast");
	}

	public String getNameMiddle()
	{
		return field("NameMiddle");
	}

	public String getSex()
	{
		return field("Sex");
	}

	/**
	 * LicenceID and License are separate keys in the answer.
	 */
	public String getLicenceID()
	{
		return field("LicenceID");
	}

	public String getLicense()
	{
		return field("License");
	}

	public String getAddress()
	{
		return field("Address");
	}
}
