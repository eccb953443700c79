package com.norrilin.mobilesdk;

/**
 * Receives the answers of the card service: the licence check and the card processing.
 */
public interface WebServiceListener
{
	void validateLicenseKeyCompleted(LicenseDetails result);

	/**
	 * The card's class follows the requested type: DriversLicenseCard for 0, MedicalCard for 1,
	 * Card otherwise.
	 */
	void processImageServiceCompleted(Card card);
}
