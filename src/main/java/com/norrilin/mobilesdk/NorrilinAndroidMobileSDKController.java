package com.norrilin.mobilesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.norrilin.mobilesdk.util.HttpProcessImageRequestTask;
import com.norrilin.mobilesdk.util.HttpValidateLicenseRequestTask;
import com.norrilin.mobilesdk.util.NetworkListener;
import com.norrilin.mobilesdk.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: checks the licence key with the card service, opens the capture screen
 * and sends the captured sides for processing. The card service is the host that the manifest
 * meta-data "com.norrilin.mobilesdk.host" names.
 */
public class NorrilinAndroidMobileSDKController
{
	/** The request code of the camera permission request; the activity's result handler gets it. */
	public static final int CAMERA_PERMISSION_REQUEST = 100;
	private static final String logTag = NorrilinAndroidMobileSDKController.class.getName();
	/**
	 * Holds the last controller made. getInstance() and the capture screen read it, and cleanup
	 * clears it.
	 */
	private static NorrilinAndroidMobileSDKController instance;

	private final String licenseKey;
	private final String host;
	private LicenseDetails licenseDetails;
	private WebServiceListener webServiceListener;
	CardCroppingListener cardCroppingListener;
	private NorrilinErrorListener norrilinErrorListener;
	private int width;
	/**
	 * Starts empty, so crop draws no watermark until setWatermarkText is called.
	 */
	String watermarkText = "";
	int watermarkColor;
	int watermarkSize;
	String initialMessage;
	int initialMessageColor;
	int initialMessageSize;
	String finalMessage;
	int finalMessageColor;
	int finalMessageSize;

	private NorrilinAndroidMobileSDKController(Activity activity, String licenseKey)
	{
		this.licenseKey = licenseKey;
		this.host = readHost(activity);

		// The check starts as soon as the controller exists. Its answer goes only to the listeners
		// set by the time it arrives.
		HttpValidateLicenseRequestTask task = new HttpValidateLicenseRequestTask(activity);
		task.setHost(host);
		task.setCredentials(licenseKey);
		task.setListener(new NetworkListener()
		{
			@Override
			public void onResult(String result, int errorCode)
			{
				licenseChecked(result, errorCode);
			}
		});
		task.execute();
	}

	/**
	 * Makes the controller for this key and starts the licence check; its answer goes to the
	 * listeners set next.
	 */
	public static NorrilinAndroidMobileSDKController getInstance(Activity activity, String licenseKey)
	{
		// Each call replaces the previous instance and starts a new licence check.
		instance = new NorrilinAndroidMobileSDKController(activity, licenseKey);
		return instance;
	}

	public static NorrilinAndroidMobileSDKController getInstance()
	{
		return instance;
	}

	public static void cleanup()
	{
		instance = null;
	}

	private static String readHost(Context context)
	{
		try
		{
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("com.norrilin.mobilesdk.host");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Utils.log(logTag, e.getMessage());
			return null;
		}
	}

	/**
	 * Only a valid licence answer reaches validateLicenseKeyCompleted; a refused, invalid or
	 * unreadable one is an error.
	 */
	private void licenseChecked(String result, int errorCode)
	{
		// Any code other than 200 passes the task's result text on as the error message.
		if (errorCode == 200)
		{
			try
			{
				LicenseDetails details = LicenseDetails.fromJson(result);
				if (details.isLicenseKeyValid())
				{
					licenseDetails = details;
					if (webServiceListener != null)
						webServiceListener.validateLicenseKeyCompleted(details);
					return;
				}
				// An invalid key is reported with code 200 and the service's own message.
				result = details.getMessage();
			}
			catch (JSONException e)
			{
				// Unreadable JSON falls through, and the raw answer is reported with code 200.
				Utils.log(logTag, e.getMessage());
			}
		}
		fail(errorCode, result);
	}

	private void fail(int errorCode, String message)
	{
		if (norrilinErrorListener != null)
			norrilinErrorListener.didFailWithError(errorCode, message);
	}

	public void setWebServiceListener(WebServiceListener listener)
	{
		this.webServiceListener = listener;
	}

	public void setCardCroppingListener(CardCroppingListener listener)
	{
		this.cardCroppingListener = listener;
	}

	public void setNorrilinErrorListener(NorrilinErrorListener listener)
	{
		this.norrilinErrorListener = listener;
	}

	/**
	 * The width in pixels of a cropped card.
	 */
	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getWidth()
	{
		return width;
	}

	public boolean isAssureIDAllowed()
	{
		// False until a valid licence answer has arrived.
		return licenseDetails != null && licenseDetails.isAssureIDAllowed();
	}

	/**
	 * Text drawn on each cropped card, in the colour red, green, blue and the text size given; an
	 * empty text draws none.
	 */
	public void setWatermarkText(String text, int red, int green, int blue, int textSize)
	{
		watermarkText = text;
		// Color.rgb packs the three channels, each 0 to 255, with full alpha.
		watermarkColor = Color.rgb(red, green, blue);
		watermarkSize = textSize;
	}

	/**
	 * The message that the capture screen shows until the camera focuses, in the colour red,
	 * green, blue and the text size given.
	 */
	public void setInitialMessageDescriptor(String text, int red, int green, int blue, int textSize)
	{
		initialMessage = text;
		initialMessageColor = Color.rgb(red, green, blue);
		initialMessageSize = textSize;
	}

	/**
	 * The message that the capture screen shows while it focuses and takes the picture.
	 */
	public void setFinalMessageDescriptor(String text, int red, int green, int blue, int textSize)
	{
		finalMessage = text;
		finalMessageColor = Color.rgb(red, green, blue);
		finalMessageSize = textSize;
	}

	/**
	 * Opens the capture screen for one side of the card, or asks for the camera permission first
	 * (request code 100).
	 */
	public void showManualCameraInterface(Activity activity, int cardType, int region, boolean isBackSide)
	{
		if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			// The screen does not open here. Once the permission is granted, this call has to be
			// made again.
			activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
			return;
		}
		// Only the card type travels in the intent. A value of 4 asks the screen to detect it.
		activity.startActivity(new Intent(activity, CaptureActivity.class).putExtra(CaptureActivity.CARD_TYPE, cardType));
	}

	/**
	 * Sends the sides to the card service; the card read from its answer goes to
	 * processImageServiceCompleted, any failure to didFailWithError.
	 */
	public void callProcessImageServices(Bitmap front, Bitmap back, String barcode, Activity activity, ProcessImageRequestOptions options)
	{
		// Copied now, because the options object is shared and may change before the answer
		// arrives. This keeps the card class tied to the type that was sent.
		final int cardType = options.norrilinCardType;
		// Every option goes into the query as its Java text, booleans as true or false. Example:
		// cardType=0&region=0&autoDetectState=true&stateID=0.
		String url = "https://" + host + "/CSSNService/CardProcessor/ProcessImage?cardType=" + cardType
			+ "&region=" + options.iRegion + "&autoDetectState=" + options.autoDetectState + "&stateID=" + options.stateID
			+ "&reformatImage=" + options.reformatImage + "&reformatImageColor=" + options.reformatImageColor
			+ "&DPI=" + options.DPI + "&cropImage=" + options.cropImage + "&faceDetect=" + options.faceDetec
			+ "&signDetect=" + options.signDetec + "&logTransaction=" + options.logTransaction;

		HttpProcessImageRequestTask task = new HttpProcessImageRequestTask(activity, front, back, false, cardType, 0, licenseKey, barcode);
		task.setListener(new NetworkListener()
		{
			@Override
			public void onResult(String result, int errorCode)
			{
				processImageCompleted(result, errorCode, cardType);
			}
		});
		task.execute(url);
	}

	private void processImageCompleted(String result, int errorCode, int cardType)
	{
		if (errorCode != 200)
		{
			fail(errorCode, result);
			return;
		}
		Card card;
		try
		{
			JSONObject fields = new JSONObject(result);
			// Type 0 reads as a driver's licence and type 1 as a medical card. Any other type is a
			// plain Card.
			card = cardType == 0 ? new DriversLicenseCard(fields) : cardType == 1 ? new MedicalCard(fields) : new Card(fields);
		}
		catch (JSONException e)
		{
			// An answer that is not JSON is reported with code 4 and the raw text.
			fail(4, result);
			return;
		}
		if (webServiceListener != null)
			webServiceListener.processImageServiceCompleted(card);
	}
}
