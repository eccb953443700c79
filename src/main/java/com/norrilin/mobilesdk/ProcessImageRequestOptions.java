package com.norrilin.mobilesdk;

/**
 * The options of one processing call; the controller sends them to the card service.
 */
public class ProcessImageRequestOptions
{
	private static ProcessImageRequestOptions instance;

	public boolean autoDetectState;
	public int stateID;
	public boolean reformatImage;
	public int reformatImageColor;
	public int DPI;
	public boolean cropImage;
	public boolean faceDetec;
	public boolean signDetec;
	public int iRegion;
	public int norrilinCardType;
	public boolean logTransaction;

	/**
	 * There is one shared, mutable instance, so a value set for one call stays for the next.
	 */
	public static ProcessImageRequestOptions getInstance()
	{
		if (instance == null)
			instance = new ProcessImageRequestOptions();
		return instance;
	}
}
