/*
 * Runs one camera capture of a card side, driven by the controller singleton, whose settings it
 * reads throughout. onCreate lays the message over a full-screen preview, onResume opens the
 * camera, and the preview starts once both the camera and the surface exist, in whichever order
 * they arrive. A tap asks for autofocus, and onAutoFocus switches to the final message and takes a
 * JPEG. onPictureTaken decodes it, crops and scales it, picks the card type, hands the result to
 * the controller's CardCroppingListener and finishes; Back reports a cancel instead.
 */
package com.norrilin.mobilesdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;
import com.norrilin.mobilesdk.util.Utils;

import java.io.IOException;
import java.util.HashMap;

/**
 * The SDK's capture screen: the camera preview and the controller's initial message. A tap
 * focuses the camera, shows the final message and takes the picture; the picture is cropped to
 * the card's shape and handed to the controller's CardCroppingListener. Back cancels.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PictureCallback
{
	/**
	 * Intent extra holding the requested card type; when it is absent, AUTO_CARD_TYPE (4) applies
	 * and the type is detected from the crop.
	 */
	static final String CARD_TYPE = "cardType";
	/** An ID-1 card is 85.60 x 53.98 mm. */
	private static final float CARD_ASPECT = 85.60f / 53.98f;
	private static final int AUTO_CARD_TYPE = 4;
	private static final String logTag = CaptureActivity.class.getName();

	private NorrilinAndroidMobileSDKController controller;
	private Camera camera;
	private SurfaceHolder holder;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requires a controller made earlier through getInstance(activity, key); every message,
		// size, watermark and listener below is read from it.
		controller = NorrilinAndroidMobileSDKController.getInstance();

		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		preview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The camera is null between onPause and onResume, so a tap then does nothing.
				if (camera != null)
					camera.autoFocus(CaptureActivity.this);
			}
		});
		message = new TextView(this);
		message.setBackgroundColor(Color.WHITE);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(preview);
		layout.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
		setContentView(layout);
		showMessage(controller.initialMessage, controller.initialMessageColor, controller.initialMessageSize);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Camera.open() opens the first back-facing camera; if the surface does not exist yet,
		// surfaceCreated starts the preview later.
		camera = Camera.open();
		startPreview();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		camera.release();
		camera = null;
	}

	private void startPreview()
	{
		// Called from both onResume and surfaceCreated; whichever runs second finds both set and
		// starts the preview.
		if (camera == null || holder == null)
			return;
		try
		{
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (IOException e)
		{
			// A failed preview setup is only logged; the screen stays up without a picture.
			Utils.log(logTag, e.getMessage());
		}
	}

	private void showMessage(String text, int color, int size)
	{
		message.setText(text);
		message.setTextColor(color);
		message.setTextSize(size);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		this.holder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		this.holder = null;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		// Runs whether focus succeeded or not; the success flag is not read.
		showMessage(controller.finalMessage, controller.finalMessageColor, controller.finalMessageSize);
		camera.takePicture(null, null, this);
	}

	/**
	 * The camera's JPEG. A picture that does not decode is not a card: the screen stays open for
	 * another try.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (picture == null)
		{
			showMessage(controller.initialMessage, controller.initialMessageColor, controller.initialMessageSize);
			// takePicture stops the preview, so it must be restarted before the next tap can take
			// a picture.
			startPreview();
			return;
		}
		CardCroppingListener listener = controller.cardCroppingListener;
		listener.onCardCroppingStart(this);
		Bitmap card = crop(picture);
		// With no extra the type is 4, so detectCardType chooses it.
		int cardType = getIntent().getIntExtra(CARD_TYPE, AUTO_CARD_TYPE);
		// The flag passed here is true and the extra data map is empty.
		listener.onCardCroppingFinish(card, true, cardType == AUTO_CARD_TYPE ? detectCardType(card) : cardType, new HashMap<String, Object>());
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// A cancel passes the listener no images and an empty map.
		controller.cardCroppingListener.onCancelCapture(null, new HashMap<String, Object>(), null);
		finish();
	}

	/**
	 * The middle of the picture in the card's shape, scaled to the controller's width, with the
	 * watermark.
	 */
	private Bitmap crop(Bitmap picture)
	{
		int width = picture.getWidth();
		int height = picture.getHeight();
		// Keeps the largest centred area of the card's shape, e.g. a 4000 x 3000 picture: 3000 x
		// 1.5858 = 4757 is capped at 4000, and 4000 / 1.5858 rounds to 2522, giving 4000 x 2522 at
		// offset (0, 239).
		int cropWidth = Math.min(width, Math.round(height * CARD_ASPECT));
		int cropHeight = Math.min(height, Math.round(width / CARD_ASPECT));
		Bitmap card = Bitmap.createBitmap(picture, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
		// The height follows the card's shape, e.g. a width of 1000 gives 1000 x 631;
		// createScaledBitmap rejects a width of zero, so setWidth must have set a positive one.
		card = Bitmap.createScaledBitmap(card, controller.getWidth(), Math.round(controller.getWidth() / CARD_ASPECT), true);
		if (controller.watermarkText != null && !controller.watermarkText.isEmpty())
		{
			// Canvas draws only on a mutable bitmap, and this copy is mutable.
			card = card.copy(Bitmap.Config.ARGB_8888, true);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(controller.watermarkColor);
			paint.setTextSize(controller.watermarkSize);
			// The text starts watermarkSize pixels from the left with its baseline watermarkSize
			// above the bottom, e.g. size 20 on a card 631 high: x 20, baseline 611.
			new Canvas(card).drawText(controller.watermarkText, controller.watermarkSize, card.getHeight() - controller.watermarkSize, paint);
		}
		return card;
	}

	/**
	 * A driver's licence carries its holder's photo and a PDF417; any other card is taken for a
	 * medical card.
	 */
	private static int detectCardType(Bitmap card)
	{
		int width = card.getWidth();
		int height = card.getHeight();
		// FaceDetector takes RGB 565 images of an even width.
		Bitmap faces = Bitmap.createScaledBitmap(card, width & ~1, height, false).copy(Bitmap.Config.RGB_565, false);
		// The even width comes from clearing the lowest bit (1009 becomes 1008); the height stays
		// unchanged. Finding one face is enough for type 0.
		if (new FaceDetector(faces.getWidth(), height, 1).findFaces(faces, new FaceDetector.Face[1]) > 0)
			return 0;
		// The PDF417 search runs on the unscaled card's ARGB pixels, which RGBLuminanceSource
		// turns into luminance.
		int[] pixels = new int[width * height];
		card.getPixels(pixels, 0, width, 0, 0, width, height);
		try
		{
			new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
			return 0;
		}
		catch (ReaderException e)
		{
			// Every zxing miss, whether not found, checksum or format, is a ReaderException and
			// gives type 1.
			return 1;
		}
	}
}
