/*
 * Runs the SDK's HTTP request tasks under Robolectric against a local HTTPS card service on port
 * 18443 and checks the code and text that each task hands to its NetworkListener. setUp starts the
 * service and creates the controller singleton with a licence key, which the tests then reach
 * through the no-argument getInstance(). The method annotated @After stops the service after each
 * test. run executes a task and waits until the listener writes a code, with -1 meaning no answer
 * yet. Tests cover the upload's kept density, a refused subscription, code 0 without a network,
 * code 4 with 422 for unreadable cards, code 5 on a timeout, and jsonArrayToBytes.
 */
package com.norrilin.mobilesdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import cardservice.CardService;

import com.lansatro.TestHost;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.sun.net.httpserver.HttpsServer;

import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules of the request tasks that the jobs rest on, against the card service stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestTasksTest {
  /**
   * The port here must match the one passed to CardService.start in setUp.
   */
  private static final String SERVICE = "https://localhost:18443";
  private HttpsServer service;
  private Activity activity;
  private String result;
  /**
   * run resets this value and waits for another one, so every code that a task reports must differ
   * from -1.
   */
  private int errorCode = -1;

  @Before
  public void setUp() throws Exception {
    service = CardService.start(18443);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    NorrilinAndroidMobileSDKController.getInstance(activity, "LICENSE-KEY");
  }

  @After
  public void stopService() {
    // stop(0) closes the server without waiting, freeing port 18443 for the next test's setUp.
    service.stop(0);
  }

  /**
   * Each answer overwrites both fields, so assertions only ever see the latest task's result.
   */
  private final NetworkListener listener = (result, errorCode) -> {
    this.result = result;
    this.errorCode = errorCode;
  };

  /**
   * An AsyncTask can be executed only once, so every call site builds a new task.
   */
  private void run(AsyncTask<String, ?, ?> task, String... params) throws InterruptedException {
    errorCode = -1;
    task.execute(params);
    // The listener sets result before errorCode, so result is already written when the wait ends.
    TestHost.await(() -> errorCode != -1);
  }

  private HttpUploadImageConnectRequestTask upload(int imageType) {
    // The bitmap is blank and 320 by 200; the argument 1 is the side and doc-7 the document id,
    // both of which the service echoes back.
    HttpUploadImageConnectRequestTask task = new HttpUploadImageConnectRequestTask(activity,
        Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888), 1, imageType, "doc-7", "user", "secret");
    task.setBaseUrl(SERVICE);
    task.setListener(listener);
    return task;
  }

  @Test
  public void uploadKeepsTheSideWithTheDensityForTheControllersWidth() throws Exception {
    // Each row holds the controller width, the image type and the dpi that the service must read
    // from the uploaded JPEG's JFIF header; width 1500 must give 444 for type 1 but 300 for type
    // 0, so the density depends on both values.
    int[][] widthTypeDpi = {{1250, 0, 370}, {2024, 0, 600}, {1500, 1, 444}, {1500, 0, 300}, {1009, 1, 300}};
    for (int[] row : widthTypeDpi) {
      NorrilinAndroidMobileSDKController.getInstance().setWidth(row[0]);
      run(upload(row[1]));
      // Passing result as the message makes a failing row show the service's answer.
      assertEquals(result, 200, errorCode);
      JSONObject kept = new JSONObject(result);
      assertEquals("doc-7", kept.getString("Document"));
      assertEquals(1, kept.getInt("Side"));
      // A width of 320 shows that the image arrives at the bitmap's own width, not scaled to the
      // controller's width.
      assertEquals(320, kept.getInt("Width"));
      assertEquals(row[2], kept.getInt("Dpi"));
    }
  }

  @Test
  public void subscriptionCheckHandsOnTheRefusal() throws Exception {
    // Only the service's subscriptions path sends "No subscription"; its 401 answer must come
    // through as code 200 with that message in the result.
    HttpValidateConnectSubscriptionRequestTask task = new HttpValidateConnectSubscriptionRequestTask(activity);
    task.setBaseUrl(SERVICE);
    task.setUsername("user");
    task.setPassword("secret");
    task.setListener(listener);
    run(task);
    assertEquals(200, errorCode);
    assertTrue(result, result.contains("No subscription"));
  }

  @Test
  public void withoutNetworkEveryTaskAnswersCode0() throws Exception {
    // With no active network, every task below must answer code 0.
    shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    HttpValidateLicenseRequestTask licence = new HttpValidateLicenseRequestTask(activity);
    licence.setListener(listener);
    run(licence);
    assertEquals(0, errorCode);
    HttpValidateConnectSubscriptionRequestTask subscription = new HttpValidateConnectSubscriptionRequestTask(activity);
    subscription.setListener(listener);
    run(subscription);
    assertEquals(0, errorCode);
    run(upload(0));
    assertEquals(0, errorCode);
    // This task takes its URL as the execute parameter instead of a base URL.
    HttpProcessImageRequestTask process = new HttpProcessImageRequestTask(activity, null, null, true, 2, 0, "KEY", null);
    process.setListener(listener);
    run(process, SERVICE);
    assertEquals(0, errorCode);
  }

  @Test
  public void licenceWithOneSideAndNoBarcodeIsStillSent() throws Exception {
    Bitmap side = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
    // The first pair is front only and the second is back only; a blank bitmap holds no barcode,
    // so the service cannot read a card and answers 422, which the task must report as code 4.
    Bitmap[][] frontBack = {{side, null}, {null, side}};
    for (Bitmap[] sides : frontBack) {
      HttpProcessImageRequestTask task = new HttpProcessImageRequestTask(activity, sides[0], sides[1], false, 0, 0, "KEY", null);
      task.setListener(listener);
      // cardType=0 asks the service for a PDF417 licence barcode.
      run(task, SERVICE + "/CSSNService/CardProcessor/ProcessImage?cardType=0");
      assertEquals(4, errorCode);
      assertTrue(result, result.contains("422"));
    }
  }

  @Test
  public void processingThatGetsNoAnswerTimesOutWithCode5() throws Exception {
    // Port 0 lets the system pick a free port, and the socket accepts one connection without ever
    // replying.
    try (ServerSocket silent = new ServerSocket(0)) {
      Thread accept = new Thread(() -> {
        try (Socket socket = silent.accept()) {
          // The sleep keeps the connection open with no reply, and the expected code 5 shows that
          // the task gave up first.
          Thread.sleep(35_000);
        } catch (Exception e) {
          // The test is over.
        }
      });
      accept.start();
      HttpProcessImageRequestTask task = new HttpProcessImageRequestTask(activity,
          Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888), null, true, 2, 0, "KEY", null);
      task.setListener(listener);
      run(task, "http://localhost:" + silent.getLocalPort() + "/process");
      assertEquals(5, errorCode);
      assertEquals("NorrilinErrorTimedOut", result);
      // Interrupting ends the sleep, so the accepting thread closes its socket and exits instead
      // of running on into later tests.
      accept.interrupt();
    }
  }

  @Test
  public void jsonArrayToBytesKeepsTheLowBytes() throws Exception {
    // Values are cut to their low eight bits: 255 becomes byte -1, 256 becomes 0, and -1 stays -1.
    JSONObject json = new JSONObject("{\"data\":[1,127,255,256,-1]}");
    assertArrayEquals(new byte[] {1, 127, -1, 0, -1}, ManageApp.getInstance().jsonArrayToBytes(json, "data"));
    // A key that is absent gives null rather than an empty array.
    assertNull(ManageApp.getInstance().jsonArrayToBytes(json, "missing"));
  }
}
