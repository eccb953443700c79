package com.norrilin.mobilesdk;

import org.json.JSONObject;

/**
 * A processed card: the fields of the card service's JSON answer, by name (a getter getX reads the
 * field "X"); a field the answer lacks is null.
 */
public class Card
{
	private final JSONObject fields;

	public Card(JSONObject fields)
	{
		this.fields = fields;
	}

	protected String field(String name)
	{
		// A missing key and a JSON null both read as null. Any other value comes back as text, so
		// a number 5 reads "5".
		return fields.isNull(name) ? null : fields.optString(name);
	}

	public String getDateOfBirth()
	{
		return field("DateOfBirth");
	}

	public String getExpirationDate()
	{
		return field("ExpirationDate");
	}

	public String getCity()
	{
		return field("City");
	}

	public String getZip()
	{
		return field("Zip");
	}

	public String getState()
	{
		return field("State");
	}
}
