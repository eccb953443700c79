/*
 * Compresses a front and back card bitmap to JPEG, stamps a print density into each, and posts
 * them on an AsyncTask background thread to the URL passed as the first execute argument.
 * sendRequest chooses the body layout from mode, barcodeType, whether a back image exists, and
 * frontOnly. It then maps the HTTP outcome to a result string plus a numeric errorCode.
 * onPostExecute passes both to the registered NetworkListener on the main thread, so setListener
 * needs to be called before the task finishes. The two image files and the barcode text file are
 * kept in the cache directory and are overwritten on every run.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpProcessImageRequestTask extends AsyncTask<String, Void, String>
{

	private Context  			context;
	private Bitmap 				frontBitmap = null;
	private Bitmap 				backBitmap = null;
	private String 				licenseKey;
	private static final String logTag = HttpProcessImageRequestTask.class.getName();
	/**
	 * Status passed to the listener next to the result: it stays 200 on success, becomes 0 when no
	 * network is available, 4 on a failed or unexpected response, and 5 on a timeout.
	 */
	private int 	errorCode = 200;
	/**
	 * Selects both the density rule in setJpegDensity and the request body layout; 0, 1 and 3 each
	 * have their own branch, and any other value sends the front image alone.
	 */
	private int 	mode;
	private int 	barcodeType;
	private String	barcodeString;
	/**
	 * Replaced in sendRequest by a client with explicit timeouts before the call is made.
	 */
	private OkHttpClient client = new OkHttpClient();
	/**
	 * Read only in mode 0 when barcodeType is neither 0 nor 1 and there is no back image; in that
	 * case the raw front JPEG is posted without a multipart wrapper.
	 */
	private boolean frontOnly = false;

	protected NetworkListener listener;

	@Override
	protected String doInBackground(String... params)
	{
		// params[0] is the target URL; further arguments are ignored.
		return sendRequest(params);
	}

	@Override
	protected void onPostExecute(String result)
	{
		deliverResult(result);
	}

	public HttpProcessImageRequestTask(Context context, Bitmap frontBitmap, Bitmap backBitmap, boolean frontOnly, int mode, int barcodeType, String licenseKey, String barcodeString)
	{
		this.context      = context;
		this.frontBitmap  = frontBitmap;
		this.backBitmap   = backBitmap;
		this.mode         = mode;
		this.barcodeType  = barcodeType;
		this.barcodeString= barcodeString;
		this.licenseKey   = licenseKey;
		this.frontOnly    = frontOnly;
	}

	public void setListener(NetworkListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Overwrites the JFIF APP0 header of the encoded JPEG in place: byte 13 is the density unit (1
	 * means dots per inch), and bytes 14-15 and 16-17 hold the horizontal and vertical density as
	 * big-endian 16-bit values. With mode 0 and width 1250 the density is 370, written as 0x01
	 * 0x72 in both pairs. Arrays of 17 bytes or fewer, such as the empty array from a null bitmap,
	 * are returned unchanged.
	 */
	private static byte[] setJpegDensity(byte[] data, int mode)
	{
		if(data != null && data.length > 17)
		{
			int width = NorrilinAndroidMobileSDKController.getInstance().getWidth();
			int density = 300;
			if(mode == 0)
			{
				if (width == 1250)
					density = 370;
				else if (width == 2024)
					density = 600;
			}
			else if(mode == 1)
				if (width == 1500)
					density = 444;
			// set density
			data[13] = 1;
			data[14] = (byte)(density >> 8);
			data[15] = (byte)(0x00FF & density);
			data[16] = (byte)(density >> 8);
			data[17] = (byte)(0x00FF & density);
		}
		return data;
	}

	protected String sendRequest(String... params)
	{
		// Without a network the method sets errorCode 0 and returns a fixed error string before
		// any file is written.
		if(!Utils.isNetworkAvailable(context)) {
			errorCode = 0;
			return "CSSNProcessingErrorCouldNotReachServer";
		}

		final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
		final MediaType MEDIA_TYPE_TXT = MediaType.parse("text/plain");
		try
		{
			// Quality is 90 when the controller allows AssureID and 50 otherwise; mode 3 ignores
			// it and uses 75 for the front and 100 for the back.
			boolean assureId = NorrilinAndroidMobileSDKController.getInstance().isAssureIDAllowed();
			int quality = 90;
			if(!assureId)
				quality = 50;

			// compress front bitmap to byte array
			File frontImage = new File(context.getCacheDir(), "frontSideCardPhoto.JPEG");
			frontImage.createNewFile();
			ByteArrayOutputStream frontImageStream = new ByteArrayOutputStream();
			// A null bitmap leaves the stream empty, so its byte array has zero length and its
			// cache file is written empty but can still be attached below.
			if (frontBitmap != null)
				if(mode == 3)
					frontBitmap.compress(Bitmap.CompressFormat.JPEG, 75, frontImageStream);
				else
					frontBitmap.compress(Bitmap.CompressFormat.JPEG, quality, frontImageStream);
			byte[] frontImageBytes = frontImageStream.toByteArray();
			frontImageBytes = setJpegDensity(frontImageBytes, mode);

			// compress back bitmap to byte array
			File backImage  = new File(context.getCacheDir(), "backSideCardPhoto.JPEG");
			backImage.createNewFile();
			ByteArrayOutputStream backImageStream = new ByteArrayOutputStream();
			if (backBitmap != null)
				if(mode == 3)
					backBitmap.compress(Bitmap.CompressFormat.JPEG, 100, backImageStream);
				else
					backBitmap.compress(Bitmap.CompressFormat.JPEG, quality, backImageStream);
			byte[] backImageBytes = backImageStream.toByteArray();
			backImageBytes = setJpegDensity(backImageBytes, mode);

			// save to cache file
			try (FileOutputStream fos = new FileOutputStream(frontImage))
			{
				fos.write(frontImageBytes);
			}
			try (FileOutputStream fos = new FileOutputStream(backImage))
			{
				fos.write(backImageBytes);
			}

			RequestBody requestBody;

			// Mode 1 posts the front as part "file" and, only when a back bitmap exists, the back
			// as "file2".
			if(mode == 1)
			{
				if(backBitmap != null)
				{
					requestBody = new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addFormDataPart("file", "frontSideCardPhoto.JPEG", RequestBody.create(MEDIA_TYPE_PNG, frontImage))
						.addFormDataPart("file2", "backSideCardPhoto.JPEG", RequestBody.create(MEDIA_TYPE_PNG, backImage))
						.build();
				}
				else
				{
					requestBody = new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addFormDataPart("file", "frontSideCardPhoto.JPEG", RequestBody.create(MEDIA_TYPE_PNG, frontImage))
						.build();
				}
			}
			else if(mode == 0)
			{
				// For barcodeType 0 or 1, a missing back image or a barcode longer than two
				// characters sends the front together with the barcode text file. Otherwise both
				// images are sent if both bitmaps exist. The remaining case (no front, a back, and
				// a barcode of at most two characters) also sends the barcode file.
				if (barcodeType == 0 || barcodeType == 1)
				{
					if (backBitmap == null || (barcodeString != null && barcodeString.length() > 2))
					{
						// A null or empty barcode becomes the literal text "NA" including its
						// quote characters, so the text part is never empty.
						if (barcodeString == null || barcodeString.isEmpty())
							barcodeString = "\"NA\"";
						File barcodeFile = new File(context.getCacheDir(), "barcodeString.txt");
						barcodeFile.createNewFile();
						try (FileOutputStream fosString = new FileOutputStream(barcodeFile))
						{
							fosString.write(barcodeString.getBytes());
						}
						requestBody = new MultipartBody.Builder()
							.setType(MultipartBody.FORM)
							.addFormDataPart("file", "photo1.JPEG", RequestBody.create(MEDIA_TYPE_PNG, frontImage))
							.addFormDataPart("file2", "barcodeString.txt", RequestBody.create(MEDIA_TYPE_TXT, barcodeFile))
							.build();
					}
					else if (frontBitmap != null && backBitmap != null)
					{
						requestBody = new MultipartBody.Builder()
							.setType(MultipartBody.FORM)
							.addFormDataPart("file", "frontSideCardPhoto.JPEG", RequestBody.create(MEDIA_TYPE_PNG, frontImage))
							.addFormDataPart("file2", "backSideCardPhoto.JPEG", RequestBody.create(MEDIA_TYPE_PNG, backImage))
							.build();
					}
					else
					{
						if (barcodeString == null || barcodeString.isEmpty())
							barcodeString = "\"NA\"";
						File barcodeFile = new File(context.getCacheDir(), "barcodeString.txt");
						barcodeFile.createNewFile();
						try (FileOutputStream fosString = new FileOutputStream(barcodeFile))
						{
							fosString.write(barcodeString.getBytes());
						}
						requestBody = new MultipartBody.Builder()
							.setType(MultipartBody.FORM)
							.addFormDataPart("file", "photo1.JPEG", RequestBody.create(MEDIA_TYPE_PNG, frontImage))
							.addFormDataPart("file2", "barcodeString.txt", RequestBody.create(MEDIA_TYPE_TXT, barcodeFile))
							.build();
					}
				}
				else
				{
					// Here the barcode is normalised up front, even when the back-image branch
					// ends up not sending it.
					if (barcodeString == null)
						barcodeString = "\"NA\"";
					else if (barcodeString.isEmpty())
						barcodeString = "\"NA\"";
					if (backBitmap != null)
					{
						requestBody = new MultipartBody.Builder()
							.setType(MultipartBody.FORM)
							.addFormDataPart("file", "frontSideCardPhoto.JPEG", RequestBody.create(MEDIA_TYPE_PNG, frontImage))
							.addFormDataPart("file2", "backSideCardPhoto.JPEG", RequestBody.create(MEDIA_TYPE_PNG, backImage))
							.build();
					}
					else
					{
						if (frontOnly)
						{
							// With frontOnly the JPEG itself is the whole body, not a form part.
							requestBody = RequestBody.create(MEDIA_TYPE_PNG, frontImage);
						}
						else
						{
							File barcodeFile = new File(context.getCacheDir(), "barcodeString.txt");
							barcodeFile.createNewFile();
							try (FileOutputStream fosString = new FileOutputStream(barcodeFile))
							{
								fosString.write(barcodeString.getBytes());
							}
							requestBody = new MultipartBody.Builder()
								.setType(MultipartBody.FORM)
								.addFormDataPart("file", "photo1.JPEG", RequestBody.create(MEDIA_TYPE_PNG, frontImage))
								.addFormDataPart("file2", "barcodeString.txt", RequestBody.create(MEDIA_TYPE_TXT, barcodeFile))
								.build();
						}
					}
				}
			}
			else
			{
				// Mode 3 always sends both parts, even if either bitmap was null and its file is
				// empty.
				if (mode == 3)
				{
					requestBody =  new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addFormDataPart("file", "frontSideCardPhoto.JPEG", RequestBody.create(MEDIA_TYPE_PNG, frontImage))
						.addFormDataPart("file2", "backSideCardPhoto.JPEG", RequestBody.create(MEDIA_TYPE_PNG, backImage))
						.build();
				}
				else {
					requestBody = RequestBody.create(MEDIA_TYPE_PNG, frontImage);
				}
			}

			// Authorization is "LicenseKey " plus the encoded key with line breaks removed, since
			// a header value cannot contain them; without a key the header is just "NA".
			String credentials = "NA";
			if(licenseKey != null)
				credentials = ("LicenseKey " + Encoding.encode(licenseKey.getBytes())).replaceAll("\n", "");

			// Prefixes the platform's http.agent system property.
			String userAgent = "idScanGO/".concat(System.getProperty("http.agent"));

			Request request = new Request.Builder()
				.header("Accept", "*/*")
				.addHeader("Authorization", credentials)
				.addHeader("User-Agent", userAgent)
				.addHeader("Accept-Encoding", "gzip, deflate")
				.addHeader("Accept-Language", "es, en, fr, de, ja, nl, it, pt, pt-PT, da, fi, nb, sv, ko, zh-Hans, zh-Hant, ru, pl, tr, uk, ar, hr, cs, el, he, ro, sk, th, id, ms, en-GB, ca, hu, vi, es-MX, en-AU, en-us;q=0.8")
				.url(params[0])
				.post(requestBody)
				.build();


			// Timeout config
			client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(15, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();

			// The call runs synchronously on the background thread. The client above allows 10 s
			// to connect, 15 s to write and 30 s to read, and a SocketTimeoutException from any of
			// these is caught below as errorCode 5.
			Response response = client.newCall(request).execute();
			// isSuccessful covers 2xx only, so a 408 is let through to its timeout branch below.
			if (!response.isSuccessful() && response.code() != 408)
			{
				Utils.log(logTag, "Unexpected code " + response);
				// The thrown IOException is caught below, so the listener receives "Unexpected
				// code ..." with errorCode 4.
				throw new IOException("Unexpected code " + response);
			}
			else
			{
				// Only 200 returns the body; any other 2xx, such as 201, yields
				// NorrilinErrorUnknown with errorCode 4.
				if(response.code() == 200)
				{
					return response.body().string();
				}
				else if(response.code() == 408)
				{
					Utils.log(logTag, "webservice call, request timed out.");
					errorCode = 5;
					return "NorrilinErrorTimedOut";
				}
				else
				{
					Utils.log(logTag, "failed: " + response.toString());
					errorCode = 4;
					return "NorrilinErrorUnknown";
				}
			}
		}
		catch(SocketTimeoutException ex)
		{
			Utils.log(logTag, "webservice call, request timed out.");
			errorCode = 5;
			return "NorrilinErrorTimedOut";
		}
		catch (IOException ex)
		{
			Utils.log(logTag, "failed: " + ex.getMessage());
			errorCode = 4;
			// The exception message becomes the result string, so the listener has to check
			// errorCode rather than the text to tell failure from success.
			return ex.getMessage();
		}
	}

	protected void deliverResult(String result)
	{
		// Reached from onPostExecute, so the listener runs on the main thread; with no listener
		// the result is dropped.
		super.onPostExecute(result);
		if (listener != null)
		{
			listener.onResult(result, errorCode);
		}
	}
}
