/*
 * React Native module that exposes card type and region constants and a captureInsuranceCard
 * method. That method launches CameraActivity and settles a JavaScript promise from the activity's
 * result. The promise is held in mPickerPromise from launch until onActivityResult settles it and
 * clears the field, and a later call replaces the stored promise. On success, string extras are
 * copied across, and the saved image files are read back as PNG data URIs.
 */
package com.lansatro.norrilin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NorrilinManager extends ReactContextBaseJavaModule {

  /**
   * Lets the shared activity listener pick this module's scan result out from results meant for
   * other activities.
   */
  private static final int INSURANCE_CARD_SCAN_REQUEST = 42737;
  private Promise mPickerPromise;

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      // Results for other request codes, or arriving when no promise is pending, are left alone.
      if (requestCode != INSURANCE_CARD_SCAN_REQUEST || mPickerPromise == null) return;
      if (resultCode == Activity.RESULT_OK) {
        WritableMap results = Arguments.createMap();
        Bundle extras = data.getExtras();
        // Every extra except the two file names is copied with getString, so fields reach
        // JavaScript as strings.
        for (String key : extras.keySet()) {
          if (!key.equals("frontImageName") && !key.equals("backImageName")) {
            results.putString(key, extras.getString(key));
          }
        }
        // The file names are replaced by frontSideUri and backSideUri, which hold the image data
        // itself.
        addImageUriToMap(results, "frontSideUri", data.getStringExtra("frontImageName"));
        addImageUriToMap(results, "backSideUri", data.getStringExtra("backImageName"));
        mPickerPromise.resolve(results);
      } else if (resultCode == Activity.RESULT_CANCELED) {
        // An error_message extra marks a failure reported by failedAndExit; without it the cancel
        // came from the user and the promise resolves with null.
        if (data.getStringExtra("error_message") != null) {
          WritableMap results = Arguments.createMap();
          results.putString("message", data.getStringExtra("error_message"));
          mPickerPromise.reject(data.getStringExtra("error_code"), new Exception(), results);
        } else
          mPickerPromise.resolve(null);
      }
      // Cleared after handling so that a later result with this request code is ignored.
      mPickerPromise = null;
    }
  };

  /**
   * Reads the file CameraActivity saved, decodes it, re-encodes it as PNG and stores it as a
   * base64 data URI under key. Example: key "frontSideUri" gets "data:image/png;base64," followed
   * by the encoded bytes, with no line breaks because of NO_WRAP.
   */
  private void addImageUriToMap(WritableMap map, String key, String fileName) {
    // A null name from a failed write in CameraActivity leaves the key unset.
    if (fileName == null) return;
    FileInputStream fis = null;
    try {
      // openFileInput reads the same app-private file directory that CameraActivity's
      // openFileOutput wrote to.
      fis = getCurrentActivity().openFileInput(fileName);
      Bitmap bitmap = BitmapFactory.decodeStream(fis);
      // So does a file that does not decode as a bitmap.
      if (bitmap == null) return;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
      byte[] imageBytes = baos.toByteArray();
      String encodedImage = "data:image/png;base64," + Base64.encodeToString(imageBytes, Base64.NO_WRAP);
      map.putString(key, encodedImage);
    } catch (FileNotFoundException e) {
      // Missing image: the key is left unset.
    } finally{
        try{
            if (fis!=null) fis.close();
        }catch(IOException e){
         // Ignored.
        }
    }
  }

  public NorrilinManager(ReactApplicationContext reactContext) {
    super(reactContext);

    // Registered in the constructor so scan results are received for the module's whole lifetime.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> cardTypes = new HashMap<>();
    cardTypes.put("medicalInsuranceCard", 1);
    cardTypes.put("driversLicenseCard", 0);
    cardTypes.put("facial", 3);
    cardTypes.put("auto", 4);
    Map<String, Object> cardRegions = new HashMap<>();
    cardRegions.put("america", 2);
    cardRegions.put("asia", 5);
    cardRegions.put("africa", 7);
    cardRegions.put("canada", 1);
    cardRegions.put("europe", 3);
    cardRegions.put("australia", 4);
    cardRegions.put("us", 0);
    final Map<String, Object> constants = new HashMap<>();
    constants.put("CardType", cardTypes);
    constants.put("CardRegion", cardRegions);
    return constants;
  }

  @ReactMethod
  public void captureInsuranceCard(String licenseKey, int cardType, int cardRegion, final Promise promise) {
    Activity currentActivity = getCurrentActivity();

    // Rejects without storing the promise, so no pending scan is recorded.
    if (currentActivity == null) {
      promise.reject("ACTIVITY_DOES_NOT_EXIST", "Activity doesn't exist");
      return;
    }

    // Store the promise to resolve/reject when the scan activity returns
    mPickerPromise = promise;

    try {
      Intent cameraActivityIntent = new Intent(currentActivity, CameraActivity.class);
      cameraActivityIntent.putExtra("licenseKey", licenseKey);
      // Sent as strings because CameraActivity reads them with getStringExtra and
      // Integer.parseInt.
      cameraActivityIntent.putExtra("cardType", Integer.toString(cardType));
      cameraActivityIntent.putExtra("cardRegion", Integer.toString(cardRegion));
      currentActivity.startActivityForResult(cameraActivityIntent, INSURANCE_CARD_SCAN_REQUEST);
    } catch (Exception e) {
      // If the launch throws, the promise is rejected at once and cleared, since no result will
      // arrive.
      mPickerPromise.reject("FAILED", e);
      mPickerPromise = null;
    }
  }

  @Override
  public String getName() {
    // The name under which JavaScript finds this module in NativeModules.
    return "NorrilinManager";
  }
}
