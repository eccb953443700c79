/*
 * Reads a medical card answer: each getter takes one key through Card.field, so an absent key or
 * JSON null gives null, and any other value comes back as text.
 */
package com.norrilin.mobilesdk;

import org.json.JSONObject;

/**
 * A medical insurance card (card type 1).
 */
public class MedicalCard extends Card
{
	public MedicalCard(JSONObject fields)
	{
		super(fields);
	}

	/**
	 * The key is spelled MemberId, unlike LicenceID on the driver's licence.
	 */
	public String getMemberId()
	{
		return field("MemberId");
	}

	public String getFirstName()
	{
		return field("FirstName");
	}

	public String getLastName()
	{
		return field("LastName");
	}

	/**
	 * The key is "Middlename" with a lower-case n, unlike FirstName and LastName; the getter's
	 * name keeps that spelling.
	 */
	public String getMiddlename()
	{
		return field("Middlename");
	}

	public String getGroupNumber()
	{
		return field("GroupNumber");
	}

	public String getContractCode()
	{
		return field("ContractCode");
	}

	public String getCopayEr()
	{
		return field("CopayEr");
	}

	public String getCopayOv()
	{
		return field("CopayOv");
	}

	public String getCopaySp()
	{
		return field("CopaySp");
	}

	public String getCopayUc()
	{
		return field("CopayUc");
	}

	public String getCoverage()
	{
		return field("Coverage");
	}

	public String getDeductible()
	{
		return field("Deductible");
	}

	public String getEffectiveDate()
	{
		return field("EffectiveDate");
	}

	public String getEmployer()
	{
		return field("Employer");
	}

	public String getGroupName()
	{
		return field("GroupName");
	}

	public String getIssuerNumber()
	{
		return field("IssuerNumber");
	}

	public String getOther()
	{
		return field("Other");
	}

	public String getPayerId()
	{
		return field("PayerId");
	}

	public String getPlanAdmin()
	{
		return field("PlanAdmin");
	}

	public String getPlanProvider()
	{
		return field("PlanProvider");
	}

	public String getPlanType()
	{
		return field("PlanType");
	}

	/**
	 * optString turns a number into text, so an RxBin sent as the number 610014 comes back as
	 * "610014".
	 */
	public String getRxBin()
	{
		return field("RxBin");
	}

	public String getRxGroup()
	{
		return field("RxGroup");
	}

	public String getRxId()
	{
		return field("RxId");
	}

	public String getRxPcn()
	{
		return field("RxPcn");
	}

	public String getPhoneNumber()
	{
		return field("PhoneNumber");
	}

	public String getWebAddress()
	{
		return field("WebAddress");
	}

	public String getEmail()
	{
		return field("Email");
	}

	public String getFullAddress()
	{
		return field("FullAddress");
	}
}
