package com.norrilin.mobilesdk;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Receives what the capture screen does: the start and the end of cropping, with the card type it
 * reports, and a cancel.
 */
public interface CardCroppingListener
{
	void onCardCroppingStart(Activity activity);

	/**
	 * CaptureActivity always passes true for flag and an empty map. forceCardType is either the
	 * requested type or the detected 0 or 1.
	 */
	void onCardCroppingFinish(Bitmap image, boolean flag, int forceCardType, HashMap<String, Object> data);

	void onCardCroppingFinish(Bitmap uncroppedImage, int forceCardType, HashMap<String, Object> data);

	void onCancelCapture(Bitmap image, HashMap<String, Object> data, Bitmap originalImage);

	void onBarcodeTimeOut(Bitmap image, HashMap<String, Object> data, Bitmap originalImage);

	void onCardImageCaptured();

	void onOriginalCapture(Bitmap image);

	void onPDF417Finish(String result);
}
