/*
 * Uploads one card image to a document on a service whose address is set with setBaseUrl,
 * authenticating with HTTP Basic credentials. The bitmap is JPEG-compressed at quality 90 and
 * given a print density by setJpegDensity, with imageType as its mode. It is then saved to a
 * per-side cache file and posted as the raw request body. The outcome becomes a result string and
 * errorCode, which onPostExecute hands to the listener on the main thread.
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

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUploadImageConnectRequestTask extends AsyncTask<String, Void, String>
{

	private Context  			context;
	private Bitmap 				bitmap = null;
	private static final String logTag = HttpUploadImageConnectRequestTask.class.getName();
	/**
	 * Passed to setJpegDensity as its mode, so 0 and 1 select the width-dependent densities and
	 * other values get 300.
	 */
	private int imageType;
	private int 	errorCode = 200;
	private String baseUrl;
	private OkHttpClient client = new OkHttpClient();
	/**
	 * Sent as the side query parameter and also built into the cache file name.
	 */
	private int side = 0;

	protected NetworkListener listener;

	private String fileName = "CardPhoto";
	private String username;
	private String password;
	private String documentId;

	@Override
	protected String doInBackground(String... params)
	{
		return sendRequest(params);
	}

	@Override
	protected void onPostExecute(String result)
	{
		deliverResult(result);
	}

	public HttpUploadImageConnectRequestTask(Context context, Bitmap bitmap, int side, int imageType, String documentId,
	                                         String username, String password)
	{
		this.context    = context;
		this.imageType  = imageType;
		this.bitmap     = bitmap;
		this.side = side;
		this.username = username;
		this.password = password;
		this.documentId = documentId;

		// Yields "CardPhoto1.jpeg" for side 1, so uploads for different sides use separate cache
		// files.
		this.fileName = fileName + side + ".jpeg";
	}

	/**
	 * Same in-place JFIF density stamp as in the processing task; when no width rule matches, 300
	 * dpi is written as 0x01 0x2C.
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
	/**
	 * Needs to be called before execute, because the upload URL is built from it and the execute
	 * params are ignored.
	 */
	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public void setListener(NetworkListener listener)
	{
		this.listener = listener;
	}

	protected String sendRequest(String... params)
	{
		if(!Utils.isNetworkAvailable(context))
		{
			errorCode = 0;
			return "CSSNProcessingErrorCouldNotReachServer";
		}
		try
		{
			// compress bitmap to byte array
			File imageFile = new File(context.getCacheDir(), fileName);
			imageFile.createNewFile();
			ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
			if (bitmap != null)
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageStream);
			byte[] imageBytes = imageStream.toByteArray();
			imageBytes = setJpegDensity(imageBytes, imageType);

			// save to cache file
			try (FileOutputStream fos = new FileOutputStream(imageFile))
			{
				fos.write(imageBytes);
			}

			RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), imageFile);

			// okhttp builds a "Basic" header value from the username and password.
			String credentials = Credentials.basic(username, password);
			// The path is baseUrl/Document/{documentId}/Image with the side and a fixed light=0 in
			// the query, for example "?side=0&light=0" for side 0.
			Request request = new Request.Builder()
				.header("Accept", "application/json")
				.header("Authorization", credentials)
				.url(baseUrl + "/Document/" + documentId + "/Image?side=" + side + "&light=0")
				.post(body)
				.build();

			// Timeout config
			client = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(15, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();

			Response response = client.newCall(request).execute();
			// Any non-2xx status other than 408 throws and is caught below, giving errorCode 4
			// with the message as the result.
			if (!response.isSuccessful() && response.code() != 408)
			{
				Utils.log(logTag, "Unexpected code " + response);
				throw new IOException("Unexpected code " + response);
			}
			else
			{
				// This endpoint signals success with 201; a 408 times out with errorCode 5. Any other
				// 2xx falls through to NorrilinErrorUnknown with errorCode 4.
				if(response.code() == 201)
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
			return ex.getMessage();
		}
	}

	protected void deliverResult(String result)
	{
		// Runs on the main thread through onPostExecute; with no listener the result is dropped.
		super.onPostExecute(result);
		if (listener != null)
		{
			listener.onResult(result, errorCode);
		}
	}
}
