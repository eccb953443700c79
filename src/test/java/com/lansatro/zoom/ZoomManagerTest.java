/*
 * Drives the meeting view made by ZoomPackage's first view manager through its props, then checks
 * what the ZoomSDK meeting service records and which events reach JavaScript. setUp resets the SDK
 * singleton and builds a resumed host activity whose RCTEventEmitter appends each event as "name
 * payload" to a shared list, so every test starts with a fresh SDK and an empty event log. mount
 * sets all props and then idles the main looper for three seconds, after which the assertions read
 * the outcome. Tests cover joining as an attendee, starting as host, failed join and
 * initialisation, meeting end, rejoining, the return button and host destroy.
 */
package com.lansatro.zoom;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.lansatro.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/** The RNTZoom view through ZoomPackage's ZoomManager and the Zoom stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZoomManagerTest {
  /**
   * Tests compare this list's toString(), so both the order and the count of events matter, e.g.
   * "[topChange {err=1}]" is exactly one event.
   */
  private final List<String> events = new ArrayList<>();
  private ReactApplicationContext context;
  private MeetingService meetings;
  /**
   * This field is not final, so a test can change it before mount;
   * failedInitialisationSendsChangeWithTheError empties it.
   */
  private String jwt = "jwt";

  @Before
  public void setUp() {
    // Nulls the static singleton by reflection, so the next getInstance call builds a new SDK and
    // no initialisation or meeting carries over from an earlier test.
    ReflectionHelpers.setStaticField(ZoomSDK.class, "instance", null);
    // This must be read after the reset above; the tests then inspect the same service that the
    // view drives through the singleton.
    meetings = ZoomSDK.getInstance().getMeetingService();
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    context = new ReactApplicationContext(host);
    // Resuming makes host the current activity, which getCurrentActivity() in mount depends on.
    context.onHostResume(host);
    // The lambda keeps the event name and payload and drops the view tag.
    context.setJSModule(RCTEventEmitter.class, (tag, name, event) -> events.add(name + " " + event));
  }

  /** Mounts the view with its props and lets it run past its delays. */
  private ZoomView mount(boolean isHost, String meetingId) {
    // Each call makes a new manager and view, so mounting twice in one test gives two views over
    // one SDK.
    ZoomManager manager = (ZoomManager) new ZoomPackage().createViewManagers(context).get(0);
    ZoomView view = manager.createView(new ThemedReactContext(context, context.getCurrentActivity()));
    // The host tokens are set even when isHost is false; for an attendee the join is expected to
    // record userId as null all the same.
    manager.setIsHost(view, isHost);
    manager.setZoomJwt(view, jwt);
    manager.setZoomMeetingId(view, meetingId);
    manager.setZoomMeetingPassword(view, "pw");
    manager.setZoomUsername(view, "Ann");
    manager.setZoomUserId(view, "user-1");
    manager.setZoomToken(view, "token");
    manager.setZoomAccessToken(view, "zak");
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    return view;
  }

  @Test
  public void attendeeInitialisesTheSdkAndJoins() {
    mount(false, "123456");
    assertTrue(ZoomSDK.getInstance().isInitialized());
    assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
    // Although the view was given user-1, the attendee join must leave userId null.
    assertEquals("123456 Ann pw null", meetings.meetingNo + " " + meetings.displayName + " " + meetings.password + " " + meetings.userId);
  }

  @Test
  public void hostStartsWithItsTokens() {
    mount(true, "987");
    assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
    // A host start must pass the meeting number, display name, user id, token and access token.
    assertEquals("987 Ann user-1 token zak",
        meetings.meetingNo + " " + meetings.displayName + " " + meetings.userId + " " + meetings.zoomToken + " " + meetings.zoomAccessToken);
  }

  @Test
  public void failedJoinSendsChangeWithTheError() {
    // An empty meeting number makes the join fail, and that failure must reach JavaScript as one
    // topChange whose payload is err=1.
    mount(false, "");
    assertEquals("[topChange {err=1}]", events.toString());
  }

  @Test
  public void failedInitialisationSendsChangeWithTheError() {
    // This is set before mount, so the view initialises the SDK with an empty JWT.
    jwt = "";
    mount(false, "123456");
    assertEquals("[topChange {err=1}]", events.toString());
  }

  @Test
  public void meetingEndingSendsChangeOnce() {
    mount(false, "123456");
    // Only the view's own meeting ending may be reported: leaving the second meeting, which was
    // joined directly on the service, must add no event.
    meetings.leaveCurrentMeeting(true);
    meetings.joinMeeting(context, "555", "Bob", "", null);
    meetings.leaveCurrentMeeting(true);
    assertEquals("[topChange {}]", events.toString());
  }

  @Test
  public void runningMeetingIsLeftAndJoinedAgain() {
    mount(false, "111");
    // The second mount happens while meeting 111 runs; it must leave that meeting, which sends one
    // empty topChange, and then join 123456.
    mount(false, "123456");
    assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
    assertEquals("123456", meetings.meetingNo);
    assertEquals("[topChange {}]", events.toString());
  }

  @Test
  public void returnButtonReachesTheMeeting() {
    // Clicking the inflated return button must reach the service's return-to-meeting exactly once.
    mount(false, "123456").findViewById(R.id.returnToMeetingButton).performClick();
    assertEquals(1, meetings.returnedToMeeting);
  }

  @Test
  public void hostDestroyLeavesTheMeeting() {
    mount(false, "123456");
    // Destroying the host must leave the meeting, bring the status back to idle and send one empty
    // topChange.
    context.onHostDestroy();
    assertEquals(MeetingStatus.MEETING_STATUS_IDLE, meetings.getMeetingStatus());
    assertEquals("[topChange {}]", events.toString());
  }
}
