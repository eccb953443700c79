/*
 * Tests the card scan from the React module through the capture screens to a local card service,
 * under Robolectric with native graphics so that bitmaps and JPEG coding really run. Each test
 * gets a fresh service on port 18443 and a resumed host activity. capture starts a scan and builds
 * the CameraActivity it launched, and captureBehindLicence also holds the licence task, grants the
 * camera and opens the front screen. Pictures go straight to CaptureActivity.onPictureTaken, and
 * finish passes CameraActivity's result back to the context, which settles the RecordedPromise the
 * assertions read.
 */
package com.lansatro.norrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import cardservice.CardService;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lansatro.TestHost;
import com.lansatro.TestHost.RecordedPromise;
import com.norrilin.mobilesdk.CaptureActivity;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The card scan as the program joins it: NorrilinManager, CameraActivity, the SDK and the card service stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NorrilinManagerTest {
  /**
   * Licence text that the driver's-licence test reads back; its element lines carry the asserted
   * values, e.g. DBC1 comes back as sex "M" and D1234562 as licenceId.
   */
  static final String AAMVA = "@\n\u001e\rANSI 636014040002DL00410278ZC03190008DLDAQD1234562\nDCSPUBLIC\nDACJOHN\n"
      + "DADQUINCY\nDBB01311980\nDBC1\nDAG123 MAIN ST\nDAISACRAMENTO\nDAJCA\nDAK958230000\nDBA01312030\nDCAC\n";
  /**
   * Labelled lines for a QR code; the medical tests expect these values under memberId,
   * groupNumber, rxBin, firstName and planType.
   */
  static final String MEDICAL = "Member ID: XJH123456789\nGroup Number: 0012345\nRx BIN: 610014\nFirst Name: JANE\nPlan Type: PPO\n";

  private HttpsServer service;
  private Activity host;
  private ReactApplicationContext context;
  private NorrilinManager manager;
  /**
   * Request code of the last capture, which finish passes back to the context.
   */
  private int requestCode;

  @Before
  public void setUp() throws Exception {
    // stopService stops the service after each test, so the next setUp can bind the same port.
    service = CardService.start(18443);
    host = Robolectric.buildActivity(Activity.class).setup().get();
    context = new ReactApplicationContext(host);
    // Without a resumed host, captureInsuranceCard rejects, as noCurrentActivityRejects checks.
    context.onHostResume(host);
    // The package's only module is the manager.
    manager = (NorrilinManager) new NorrilinPackage().createNativeModules(context).get(0);
  }

  @After
  public void stopService() {
    service.stop(0);
  }

  /** captureInsuranceCard, then the CameraActivity that it started. */
  private CameraActivity capture(int cardType, RecordedPromise promise) {
    manager.captureInsuranceCard("LICENSE-KEY", cardType, 0, promise);
    ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
    requestCode = started.requestCode;
    // setup() runs CameraActivity's onCreate, which starts the licence task.
    return Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
  }

  /** Past the licence check: the licence task that onCreate starts is held and never delivers. */
  private CameraActivity captureBehindLicence(int cardType, RecordedPromise promise) {
    ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
    CameraActivity camera = capture(cardType, promise);
    // Resetting to null restores the default executor, so tasks queued later, such as the
    // processing request, run normally.
    ShadowPausedAsyncTask.overrideExecutor(null);
    // With the camera granted, showFrontScan starts a CaptureActivity rather than asking for the
    // permission.
    shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    camera.showFrontScan();
    return camera;
  }

  /** The capture screen that the activity opened last. */
  private static CaptureActivity screen(Activity from) {
    // getNextStartedActivity takes the intent off the queue, so successive calls build the front
    // screen, then the back.
    return Robolectric.buildActivity(CaptureActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
  }

  /** Waits for CameraActivity to end and hands its result back to the context, as the host does. */
  private void finish(CameraActivity camera) throws InterruptedException {
    TestHost.await(camera::isFinishing);
    context.onActivityResult(host, requestCode, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
  }

  private Map<?, ?> scan(int cardType, byte[] front, byte[] back) throws Exception {
    RecordedPromise promise = new RecordedPromise();
    CameraActivity camera = captureBehindLicence(cardType, promise);
    screen(camera).onPictureTaken(front, null);
    // The first picture finishes the front screen, and this one goes to the back screen that
    // CameraActivity opened next.
    screen(camera).onPictureTaken(back, null);
    finish(camera);
    // On a rejection, the assertion fails with its message.
    assertNull(promise.message, promise.code);
    return (Map<?, ?>) promise.value;
  }

  /** A JPEG of a card with a barcode of the given format, or with nothing on it. */
  static byte[] card(BarcodeFormat format, String text) throws Exception {
    // 1009 x 636 is the card's shape, so CaptureActivity's crop keeps the whole picture: 636 x
    // 1.5858 rounds to 1009 and 1009 / 1.5858 to 636.
    Bitmap card = Bitmap.createBitmap(1009, 636, Bitmap.Config.ARGB_8888);
    card.eraseColor(Color.WHITE);
    if (format != null) {
      BitMatrix code = new MultiFormatWriter().encode(text, format, 800, 400);
      int[] pixels = new int[code.getWidth() * code.getHeight()];
      for (int i = 0; i < pixels.length; i++) {
        // Index i maps to column i % width and row i / width, e.g. width 800: i = 1601 gives (1,
        // 2).
        pixels[i] = code.get(i % code.getWidth(), i / code.getWidth()) ? Color.BLACK : Color.WHITE;
      }
      card.setPixels(pixels, 0, code.getWidth(), 50, 100, code.getWidth(), code.getHeight());
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // A JPEG, the form the camera hands to onPictureTaken.
    card.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
    return jpeg.toByteArray();
  }

  @Test
  public void licenceRefusedRejectsWithTheTasksCodeAndMessage() throws Exception {
    RecordedPromise promise = new RecordedPromise();
    // Here the licence check really runs, and the service refuses it: the promise rejects with "4"
    // and the HTTP status 401 in the message.
    finish(capture(0, promise));
    assertEquals("4", promise.code);
    assertTrue(promise.message, promise.message.contains("401"));
  }

  @Test
  public void driversLicenceResolvesWithItsFieldsAndBothSides() throws Exception {
    RecordedPromise promise = new RecordedPromise();
    CameraActivity camera = captureBehindLicence(0, promise);
    CaptureActivity front = screen(camera);
    // An empty array decodes to no bitmap, so the front screen stays open and takes the next
    // picture.
    front.onPictureTaken(new byte[0], null);
    assertFalse(front.isFinishing());
    // A blank front is enough because type 0 is given; the barcode holding the asserted fields is
    // on the back.
    front.onPictureTaken(card(null, null), null);
    screen(camera).onPictureTaken(card(BarcodeFormat.PDF_417, AAMVA), null);
    finish(camera);

    Map<?, ?> fields = (Map<?, ?>) promise.value;
    assertEquals("JOHN", fields.get("firstName"));
    assertEquals("PUBLIC", fields.get("lastName"));
    assertEquals("QUINCY", fields.get("middleName"));
    assertEquals("01311980", fields.get("dateOfBirth"));
    assertEquals("M", fields.get("sex"));
    assertEquals("D1234562", fields.get("licenceId"));
    assertEquals("123 MAIN ST", fields.get("address"));
    assertEquals("SACRAMENTO", fields.get("city"));
    assertEquals("CA", fields.get("state"));
    assertEquals("958230000", fields.get("zip"));
    assertEquals("01312030", fields.get("expirationDate"));
    // Both sides come back as PNG data URIs, together with their sizes.
    assertTrue(((String) fields.get("frontSideUri")).startsWith("data:image/png;base64,"));
    assertTrue(((String) fields.get("backSideUri")).startsWith("data:image/png;base64,"));
    assertTrue(fields.containsKey("frontSideWidth") && fields.containsKey("backSideHeight"));
  }

  @Test
  public void medicalCardResolvesWithItsFields() throws Exception {
    Map<?, ?> fields = scan(1, card(BarcodeFormat.QR_CODE, MEDICAL), card(null, null));
    assertEquals("XJH123456789", fields.get("memberId"));
    assertEquals("0012345", fields.get("groupNumber"));
    assertEquals("610014", fields.get("rxBin"));
    assertEquals("JANE", fields.get("firstName"));
    assertEquals("PPO", fields.get("planType"));
  }

  @Test
  public void autoTakesTheTypeThatTheFrontCropDetects() throws Exception {
    byte[] licence = card(BarcodeFormat.PDF_417, AAMVA);
    // Type 4 leaves the choice to detectCardType on the front crop: the PDF417 front gives 0,
    // while the QR front has neither a face nor a PDF417 and gives 1.
    assertEquals("D1234562", scan(4, licence, licence).get("licenceId"));
    assertEquals("XJH123456789", scan(4, card(BarcodeFormat.QR_CODE, MEDICAL), card(null, null)).get("memberId"));
  }

  @Test
  public void cancelOnTheBackRestartsTheFrontAndCancelOnTheFrontResolvesNull() throws Exception {
    RecordedPromise promise = new RecordedPromise();
    CameraActivity camera = captureBehindLicence(0, promise);
    screen(camera).onPictureTaken(card(null, null), null);
    CaptureActivity back = screen(camera);
    // Back on the back screen finishes only that screen; CameraActivity then opens the front
    // screen again.
    back.onBackPressed();
    assertTrue(back.isFinishing());

    CaptureActivity front = screen(camera);
    // The content frame's first child is CaptureActivity's FrameLayout, whose child 1 is the
    // message added after the preview.
    ViewGroup screen = (ViewGroup) ((ViewGroup) front.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Tap to focus on front of your card", ((TextView) screen.getChildAt(1)).getText().toString());
    // Back on the front screen ends the scan, settling the promise with null and no code.
    front.onBackPressed();
    finish(camera);
    assertTrue(promise.settled);
    assertNull(promise.value);
    assertNull(promise.code);
  }

  @Test
  public void cameraPermissionIsAskedWithCode100() throws Exception {
    RecordedPromise promise = new RecordedPromise();
    // The licence task is held and the camera is not granted, so showFrontScan requests the
    // permission.
    ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
    CameraActivity camera = capture(0, promise);
    camera.showFrontScan();
    assertEquals(100, shadowOf(camera).getLastRequestedPermission().requestCode);

    shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // A granted answer to request 100 opens the capture screen.
    camera.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(CaptureActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

    // A denied answer ends CameraActivity, and the promise rejects with "-1".
    camera.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    finish(camera);
    assertEquals("-1", promise.code);
  }

  @Test
  public void aCardWithNothingReadableRejectsWithTheTasksCode() throws Exception {
    RecordedPromise promise = new RecordedPromise();
    CameraActivity camera = captureBehindLicence(1, promise);
    screen(camera).onPictureTaken(card(null, null), null);
    screen(camera).onPictureTaken(card(null, null), null);
    finish(camera);
    // Two blank sides of a medical card: the promise rejects with "4" and 422 in the message.
    assertEquals("4", promise.code);
    assertTrue(promise.message, promise.message.contains("422"));
  }

  @Test
  public void aMissingOrUnreadableImageLeavesItsKeyUnset() throws Exception {
    // A private file holding plain text, so its name refers to bytes that are not an image.
    try (FileOutputStream file = host.openFileOutput("not-an-image", Activity.MODE_PRIVATE)) {
      file.write("text".getBytes());
    }
    RecordedPromise promise = new RecordedPromise();
    manager.captureInsuranceCard("LICENSE-KEY", 0, 0, promise);
    int code = shadowOf(host).getNextStartedActivityForResult().requestCode;
    // A hand-made result, bypassing CameraActivity: a field plus a backImageName whose file does
    // not decode, and no front image; only firstName is resolved.
    Intent result = new Intent().putExtra("firstName", "JOHN").putExtra("backImageName", "not-an-image");
    context.onActivityResult(host, code, Activity.RESULT_OK, result);
    assertEquals("{firstName=JOHN}", String.valueOf(promise.value));
  }

  @Test
  public void noCurrentActivityRejects() {
    // With the host destroyed, the context has no current activity.
    context.onHostDestroy();
    RecordedPromise promise = new RecordedPromise();
    manager.captureInsuranceCard("LICENSE-KEY", 0, 0, promise);
    assertEquals("ACTIVITY_DOES_NOT_EXIST", promise.code);
  }

  @Test
  public void constantsHoldCardTypesAndRegions() {
    Map<String, Object> constants = manager.getConstants();
    // 4 and 0 match CaptureActivity's AUTO_CARD_TYPE and the licence type from detectCardType.
    assertEquals(4, ((Map<?, ?>) constants.get("CardType")).get("auto"));
    assertEquals(0, ((Map<?, ?>) constants.get("CardType")).get("driversLicenseCard"));
    assertEquals(1, ((Map<?, ?>) constants.get("CardRegion")).get("canada"));
  }
}
