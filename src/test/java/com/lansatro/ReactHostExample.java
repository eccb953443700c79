/*
 * Runs the packages end to end under Robolectric as a printed walkthrough with no assertions. It
 * builds a host activity and React context, collects every package's modules and view managers,
 * prints the scan constants and a clock reading, and runs one card capture against a local card
 * service. It then mounts the first view manager's view, presses its return button and destroys
 * the host. Events sent to JavaScript are printed by the emitter set on the context, and the
 * lookups by index depend on the package order.
 */
package com.lansatro;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cardservice.CardService;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.lansatro.TestHost.RecordedPromise;
import com.lansatro.norrilin.CameraActivity;
import com.lansatro.norrilin.NorrilinManager;
import com.lansatro.norrilin.NorrilinPackage;
import com.lansatro.systemclock.SystemClockModule;
import com.lansatro.systemclock.SystemClockPackage;
import com.lansatro.zoom.ZoomManager;
import com.lansatro.zoom.ZoomPackage;
import com.lansatro.zoom.ZoomView;
import com.sun.net.httpserver.HttpsServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import us.zoom.sdk.ZoomSDK;

/**
 * Starts the project as React Native would, and plays React Native's part: a host activity, the
 * packages' modules and view managers, and a JavaScript side that prints what reaches it.
 * Run: mvn -q test -Dtest=ReactHostExample [-DlicenseKey=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {
  @Test
  public void run() throws Exception {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(host);
    // Makes host the current activity, which captureInsuranceCard needs; without one it rejects
    // with ACTIVITY_DOES_NOT_EXIST.
    context.onHostResume(host);
    context.setJSModule(RCTEventEmitter.class, (tag, name, event) -> System.out.println("JS receives " + name + " " + event));

    List<NativeModule> modules = new ArrayList<>();
    List<ViewManager> viewManagers = new ArrayList<>();
    // Order matters: module 0 is cast to NorrilinManager, module 1 to SystemClockModule, and view
    // manager 0 to ZoomManager.
    for (ReactPackage reactPackage : Arrays.asList(new ZoomPackage(), new NorrilinPackage(), new SystemClockPackage())) {
      modules.addAll(reactPackage.createNativeModules(context));
      viewManagers.addAll(reactPackage.createViewManagers(context));
    }
    for (NativeModule module : modules) System.out.println("native module: " + module.getName());
    for (ViewManager manager : viewManagers) System.out.println("view manager: " + manager.getName());
    NorrilinManager norrilin = (NorrilinManager) modules.get(0);
    System.out.println("NorrilinManager constants: " + norrilin.getConstants());

    RecordedPromise clock = new RecordedPromise();
    ((SystemClockModule) modules.get(1)).getElapsedRealtimeNanos(clock);
    System.out.println("SystemClock.getElapsedRealtimeNanos() -> " + clock.value);

    // The card service listens on port 18443 until it is stopped after the capture.
    HttpsServer cardService = CardService.start(18443);
    String key = System.getProperty("licenseKey", "EXAMPLE-KEY");
    Map<?, ?> cardTypes = (Map<?, ?>) norrilin.getConstants().get("CardType");
    Map<?, ?> regions = (Map<?, ?>) norrilin.getConstants().get("CardRegion");
    RecordedPromise scan = new RecordedPromise();
    System.out.println("NorrilinManager.captureInsuranceCard(\"" + key + "\", driversLicenseCard, us)");
    // The manager starts an activity for result on host; the next started intent, with its request
    // code, is the CameraActivity built below.
    norrilin.captureInsuranceCard(key, (Integer) cardTypes.get("driversLicenseCard"), (Integer) regions.get("us"), scan);
    ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
    CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
    // Nothing is tapped: the main looper runs until CameraActivity finishes by itself, and
    // TestHost.await gives up after 60 seconds.
    TestHost.await(camera::isFinishing);
    // Passing the result back as the host would is what settles the scan promise.
    context.onActivityResult(host, started.requestCode, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    // A code means the promise was rejected; otherwise the resolved value is printed, which is
    // null for a cancel.
    System.out.println(scan.code != null ? "  rejected " + scan.code + ": " + scan.message : "  resolved " + scan.value);
    cardService.stop(0);

    ZoomManager zoom = (ZoomManager) viewManagers.get(0);
    ZoomView view = zoom.createView(new ThemedReactContext(context, host));
    zoom.setIsHost(view, false);
    zoom.setZoomMeetingId(view, "123456789");
    zoom.setZoomUsername(view, "Ann");
    zoom.setZoomMeetingPassword(view, "secret");
    zoom.setZoomJwt(view, "example-jwt");
    System.out.println("RNTZoom mounted as attendee of meeting 123456789");
    // Advances the main looper by 3 seconds so that work the view posted with a delay runs before
    // the click.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    view.findViewById(R.id.returnToMeetingButton).performClick();
    System.out.println("Return to meeting pressed: the meeting came back "
        + ZoomSDK.getInstance().getMeetingService().returnedToMeeting + " time(s)");
    System.out.println("host destroyed");
    // After this the context has no current activity.
    context.onHostDestroy();
  }
}
