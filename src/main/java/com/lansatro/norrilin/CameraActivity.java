/*
 * Runs a two-sided card scan through the Norrilin SDK and hands the extracted fields and both
 * images back to the launching activity as result extras. onCreate registers this activity as the
 * controller's web-service, cropping and error listener. The SDK then calls
 * validateLicenseKeyCompleted or onRequestPermissionsResult, which open the front scan. Each
 * cropping callback stores one side's image, and isBackSide decides whether to open the back scan
 * next or send both images for processing. processImageServiceCompleted, failedAndExit and
 * onCancelCapture each finish the activity with a result, and onDestroy releases the controller
 * and the bitmaps.
 */
package com.lansatro.norrilin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.NorrilinErrorListener;
import com.norrilin.mobilesdk.Card;
import com.norrilin.mobilesdk.CardCroppingListener;
import com.norrilin.mobilesdk.DriversLicenseCard;
import com.norrilin.mobilesdk.LicenseDetails;
import com.norrilin.mobilesdk.MedicalCard;
import com.norrilin.mobilesdk.ProcessImageRequestOptions;
import com.norrilin.mobilesdk.WebServiceListener;
import com.lansatro.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * Implements the three SDK listener interfaces so that the controller configured in onCreate
 * reports capture, processing and error events back to this activity.
 */
public class CameraActivity extends Activity implements WebServiceListener, CardCroppingListener, NorrilinErrorListener {
  /**
   * Passed to the controller's setWidth in onCreate, before any scan is shown.
   */
  static final int CARD_WIDTH = 1009;
  NorrilinAndroidMobileSDKController norrilinAndroidMobileSdkControllerInstance = null;
  /**
   * Set by showFrontScan and showBackScan. handleCardCroppingFinish and onCancelCapture read it to
   * tell which side the latest capture or cancel belongs to.
   */
  private boolean isBackSide = false;
  /**
   * Parsed from the intent. If it starts as 4 (the "auto" constant NorrilinManager exposes), the
   * front-side crop can replace it. processImageServiceCompleted reads it to choose which field
   * set to extract.
   */
  private int cardType;
  private int cardRegion;
  /**
   * Both side images stay held until processImageServiceCompleted writes them to files, and are
   * recycled in onDestroy.
   */
  private Bitmap frontSideImage;
  private Bitmap backSideImage;
  /**
   * Shared by the cropping and processing steps; each new dialog overwrites this field, and
   * dismissDialog accepts it being null.
   */
  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_camera);

    // Throws if the extra is missing or not numeric; NorrilinManager always sends Integer.toString
    // values.
    cardType = Integer.parseInt(getIntent().getStringExtra("cardType"));
    cardRegion = Integer.parseInt(getIntent().getStringExtra("cardRegion"));

    // The listeners below are registered right after the controller is obtained, so its callbacks
    // reach this activity.
    norrilinAndroidMobileSdkControllerInstance = NorrilinAndroidMobileSDKController.getInstance(this, getIntent().getStringExtra("licenseKey"));
    norrilinAndroidMobileSdkControllerInstance.setWebServiceListener(this);
    norrilinAndroidMobileSdkControllerInstance.setCardCroppingListener(this);
    norrilinAndroidMobileSdkControllerInstance.setNorrilinErrorListener(this);

    norrilinAndroidMobileSdkControllerInstance.setWidth(CARD_WIDTH);
    norrilinAndroidMobileSdkControllerInstance.setWatermarkText("", 0, 0, 0, 0);
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
    // Only the controller's camera permission request is handled here; results for other codes are
    // ignored.
    if (requestCode == NorrilinAndroidMobileSDKController.CAMERA_PERMISSION_REQUEST) {
      // Android delivers an empty grantResults array when a permission request is interrupted, so
      // that case is treated as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.showFrontScan();
      } else {
        // Reported with code -1, which NorrilinManager passes on as the rejection code "-1".
        failedAndExit(-1, "We weren’t allowed to access the camera.");
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The controller is cleaned up before the bitmaps are released.
    NorrilinAndroidMobileSDKController.cleanup();

    // Recycling frees the bitmap's pixel memory; clearing the field keeps a recycled bitmap from
    // being used again.
    if (frontSideImage != null) {
      frontSideImage.recycle();
      frontSideImage = null;
    }
    if (backSideImage != null) {
      backSideImage.recycle();
      backSideImage = null;
    }
  }

  /**
   * Indeterminate and not cancelable, so the user cannot dismiss it while cropping or processing
   * runs; the caller keeps the returned dialog and passes it to dismissDialog later.
   */
  public ProgressDialog showProgressDialog(Activity activity, String message) {
    ProgressDialog dialog = new ProgressDialog(activity);
    dialog.setMessage(message);
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    dialog.show();
    return dialog;
  }

  /**
   * Accepts a null or already hidden dialog, which failedAndExit and onCancelCapture rely on when
   * no progress dialog was shown. An IllegalArgumentException from dismiss is swallowed so the
   * caller can still finish.
   */
  public void dismissDialog(ProgressDialog activeDialog) {
    if (activeDialog != null && activeDialog.isShowing()) {
      try {
        activeDialog.dismiss();
      } catch (IllegalArgumentException e) {
        // Ignored.
      }
    }
  }

  @Override
  public void validateLicenseKeyCompleted(LicenseDetails result) {
    // A null result starts no scan and sets no result.
    if(result == null){
      return;
    }
      showFrontScan();
  }

  /**
   * Resets isBackSide before opening the camera, so the next cropping callback is stored as the
   * front image. onCancelCapture also calls this to restart from the front after a back-side
   * cancel.
   */
  public void showFrontScan() {
    isBackSide = false;

    norrilinAndroidMobileSdkControllerInstance.setInitialMessageDescriptor("Tap to focus on front of your card", 0, 0, 0, 70);
    norrilinAndroidMobileSdkControllerInstance.setFinalMessageDescriptor("Hold steady", 0, 0, 0, 70);
    norrilinAndroidMobileSdkControllerInstance.showManualCameraInterface(this, this.cardType, this.cardRegion, false);
  }

  public void showBackScan() {
    isBackSide = true;

    norrilinAndroidMobileSdkControllerInstance.setInitialMessageDescriptor("Tap to focus on back of your card", 0, 0, 0, 70);
    norrilinAndroidMobileSdkControllerInstance.setFinalMessageDescriptor("Hold steady", 0, 0, 0, 70);
    norrilinAndroidMobileSdkControllerInstance.showManualCameraInterface(this, this.cardType, this.cardRegion, true);
  }

  /**
   * The flag and data arguments are unused; both overloads route into handleCardCroppingFinish.
   */
  @Override
  public void onCardCroppingFinish(Bitmap image, boolean flag, int forceCardType, HashMap<String, Object> data) {
    handleCardCroppingFinish(image, forceCardType);
  }

  @Override
  public void onCardCroppingFinish(Bitmap uncroppedImage, int forceCardType, HashMap<String, Object> data) {
    handleCardCroppingFinish(uncroppedImage, forceCardType);
  }

  /**
   * Moves the scan forward one side per crop. Front: store the image, then open the back scan.
   * Back: store the image and submit both. Example: cardType 4 with forceCardType 1 becomes 1 on
   * the front crop, so the medical fields are extracted later. The back crop never changes
   * cardType.
   */
  private void handleCardCroppingFinish(Bitmap image, int forceCardType) {
    // Closes the "Cropping image..." dialog that onCardCroppingStart opened.
    dismissDialog(progressDialog);

    if (!isBackSide) {
      if (this.cardType == 4) {
        this.cardType = forceCardType;
      }

      this.frontSideImage = image;
      showBackScan();
    } else {
      this.backSideImage = image;

      // Do the Image services call now that we have both the front and back side images.
      ProcessImageRequestOptions processImageOptions = ProcessImageRequestOptions.getInstance();
      processImageOptions.autoDetectState = true;
      processImageOptions.stateID = -1;
      processImageOptions.reformatImage = true;
      processImageOptions.reformatImageColor = 0;
      processImageOptions.DPI = 150;
      processImageOptions.cropImage = false;
      processImageOptions.faceDetec = false;
      processImageOptions.signDetec = false;
      processImageOptions.iRegion = this.cardRegion;
      processImageOptions.norrilinCardType = this.cardType;
      processImageOptions.logTransaction = false;

      // The processing dialog opened next stays up until processImageServiceCompleted or
      // failedAndExit dismisses it.
      norrilinAndroidMobileSdkControllerInstance.callProcessImageServices(frontSideImage, backSideImage, null, this, processImageOptions);
      progressDialog = showProgressDialog(this, "Processing card...");
    }
  }

  /**
   * Saves a JPEG under a random UUID name in private app storage and returns that name, or null on
   * any failure; NorrilinManager reads the file back by this name.
   */
  private String createImageFromBitmap(Bitmap bitmap) {
    String fileName = UUID.randomUUID().toString();
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The JPEG is compressed into memory first and then written in one call. Any exception,
      // including from compress or openFileOutput, sends control to the catch below.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
      FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);
      // Closing the buffered stream also closes fos.
      try (BufferedOutputStream stream = new BufferedOutputStream(fos)) {
        stream.write(bytes.toByteArray());
        stream.flush();
      }
    } catch (Exception e) {
      e.printStackTrace();
      fileName = null;
    }

    return fileName;
  }

  /**
   * Returns the decor view size as strings, with width and height swapped outside landscape.
   * Example: a portrait decor view 1080 wide and 1920 tall gives ("1920", "1080"). Both sides
   * report the same pair.
   */
  private Pair<String, String> getDimension() {
    String width, height;
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      width = Integer.toString(getWindow().getDecorView().getWidth());
      height = Integer.toString(getWindow().getDecorView().getHeight());
    } else {
      width = Integer.toString(getWindow().getDecorView().getHeight());
      height = Integer.toString(getWindow().getDecorView().getWidth());
    }

      return new Pair<>(width, height);
  }

  @Override
  public void processImageServiceCompleted(final Card card) {
    // Copied into a final local so the Runnable uses the card type in effect when processing
    // completed.
    final int cardType = this.cardType;
    // Result building, the file writes and finish all run on the UI thread, as in failedAndExit.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent resultData = new Intent();

        // The cast requires the SDK to return the card class matching the type, or a
        // ClassCastException is thrown. A type other than 0 or 1, such as 3, or 4 if the front
        // crop did not replace it, adds no field extras, only the images and sizes.
        if (cardType == 0) {
          DriversLicenseCard licenseCard = (DriversLicenseCard)card;
          resultData.putExtra("firstName", licenseCard.getNameFirst());
          resultData.putExtra("lastName", licenseCard.getNameLast());
          resultData.putExtra("middleName", licenseCard.getNameMiddle());
          resultData.putExtra("dateOfBirth", licenseCard.getDateOfBirth());
          resultData.putExtra("sex", licenseCard.getSex());
          resultData.putExtra("licenceId", licenseCard.getLicenceID());
          resultData.putExtra("license", licenseCard.getLicense());
          resultData.putExtra("address", licenseCard.getAddress());
          resultData.putExtra("city", licenseCard.getCity());
          resultData.putExtra("zip", licenseCard.getZip());
          resultData.putExtra("state", licenseCard.getState());
          resultData.putExtra("expirationDate", licenseCard.getExpirationDate());
        } else if (cardType == 1) {
          MedicalCard medicalCard = (MedicalCard)card;
          resultData.putExtra("memberId", medicalCard.getMemberId());
          resultData.putExtra("firstName", medicalCard.getFirstName());
          resultData.putExtra("lastName", medicalCard.getLastName());
          resultData.putExtra("middleName", medicalCard.getMiddlename());
          resultData.putExtra("memberId", medicalCard.getMemberId());
          resultData.putExtra("groupNumber", medicalCard.getGroupNumber());
          resultData.putExtra("contractCode", medicalCard.getContractCode());
          resultData.putExtra("copayEr", medicalCard.getCopayEr());
          resultData.putExtra("copayOv", medicalCard.getCopayOv());
          resultData.putExtra("copaySp", medicalCard.getCopaySp());
          resultData.putExtra("copayUc", medicalCard.getCopayUc());
          resultData.putExtra("coverage", medicalCard.getCoverage());
          resultData.putExtra("dateOfBirth", medicalCard.getDateOfBirth());
          resultData.putExtra("deductible", medicalCard.getDeductible());
          resultData.putExtra("effectiveDate", medicalCard.getEffectiveDate());
          resultData.putExtra("employer", medicalCard.getEmployer());
          resultData.putExtra("expirationDate", medicalCard.getExpirationDate());
          resultData.putExtra("groupName", medicalCard.getGroupName());
          resultData.putExtra("issuerNumber", medicalCard.getIssuerNumber());
          resultData.putExtra("other", medicalCard.getOther());
          resultData.putExtra("payerId", medicalCard.getPayerId());
          resultData.putExtra("planAdmin", medicalCard.getPlanAdmin());
          resultData.putExtra("planProvider", medicalCard.getPlanProvider());
          resultData.putExtra("planType", medicalCard.getPlanType());
          resultData.putExtra("rxBin", medicalCard.getRxBin());
          resultData.putExtra("rxGroup", medicalCard.getRxGroup());
          resultData.putExtra("rxId", medicalCard.getRxId());
          resultData.putExtra("rxPcn", medicalCard.getRxPcn());
          resultData.putExtra("phoneNumber", medicalCard.getPhoneNumber());
          resultData.putExtra("webAddress", medicalCard.getWebAddress());
          resultData.putExtra("email", medicalCard.getEmail());
          resultData.putExtra("fullAddress", medicalCard.getFullAddress());
          resultData.putExtra("city", medicalCard.getCity());
          resultData.putExtra("zip", medicalCard.getZip());
          resultData.putExtra("state", medicalCard.getState());
        }

        Pair<String, String> dimensions = getDimension();

        // A null file name from a failed write is still put; NorrilinManager then leaves the
        // matching image key out.
        resultData.putExtra("frontImageName", createImageFromBitmap(frontSideImage));
        resultData.putExtra("frontSideWidth", dimensions.first);
        resultData.putExtra("frontSideHeight", dimensions.second);

        resultData.putExtra("backImageName", createImageFromBitmap(backSideImage));
        resultData.putExtra("backSideWidth", dimensions.first);
        resultData.putExtra("backSideHeight", dimensions.second);

        // The result is set before finish so that NorrilinManager's onActivityResult receives
        // RESULT_OK with these extras.
        setResult(Activity.RESULT_OK, resultData);
        dismissDialog(progressDialog);
        finish();
      }
    });
  }

  /**
   * Posted to the UI thread because SDK callbacks may arrive on other threads; the error_message
   * extra is what makes NorrilinManager reject rather than resolve.
   */
  private void failedAndExit(final int code, final String message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent resultData = new Intent();
        // The code is sent as a string because NorrilinManager passes the error_code extra as the
        // rejection code.
        resultData.putExtra("error_code", Integer.toString(code));
        resultData.putExtra("error_message", message);

        setResult(Activity.RESULT_CANCELED, resultData);
        dismissDialog(progressDialog);
        finish();
      }
    });
  }

  @Override
  public void didFailWithError(int errorCode, String errorMessage) {
    // The SDK's code and message are forwarded unchanged.
    failedAndExit(errorCode, errorMessage);
  }

  @Override
  public void onCardCroppingStart(Activity activity) {
    // The dialog is built on the activity the SDK passes in, and is stored so
    // handleCardCroppingFinish can dismiss it.
    progressDialog = showProgressDialog(activity, "Cropping image...");
  }

  @Override
  public void onCancelCapture(Bitmap image, HashMap<String, Object> data, Bitmap originalImage) {
    // Cancelling the back reopens the front scan. The previous front image stays in place until
    // the next front crop overwrites it. Cancelling the front ends with RESULT_CANCELED and no
    // error_message, which NorrilinManager resolves with null.
    if (isBackSide) {
      // Back side.  Go back to front side scan.
      showFrontScan();
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Intent resultData = new Intent();
          setResult(Activity.RESULT_CANCELED, resultData);
          dismissDialog(progressDialog);
          finish();
        }
      });
    }
  }

  /**
   * The remaining callbacks are empty; the activity takes no action for barcode timeouts, raw
   * captures or PDF417 results.
   */
  @Override
  public void onBarcodeTimeOut(Bitmap image, HashMap<String, Object> data, Bitmap originalImage) { }

  @Override
  public void onCardImageCaptured() { }

  @Override
  public void onOriginalCapture(Bitmap image) { }

  @Override
  public void onPDF417Finish(String result) { }
}
