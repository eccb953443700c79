// Stand-in for the Zoom meeting SDK (us.zoom.sdk), a client of a meeting service that is not served here.
package us.zoom.sdk;

import android.content.Context;

public class ZoomSDK {
  private static ZoomSDK instance;
  private final MeetingService meetingService = new MeetingService();
  private boolean initialized;

  public static synchronized ZoomSDK getInstance() {
    if (instance == null) instance = new ZoomSDK();
    return instance;
  }

  public boolean isInitialized() {
    return initialized;
  }

  /** Succeeds only with a JWT; the result goes to the listener. */
  public void initialize(Context context, ZoomSDKInitializeListener listener, ZoomSDKInitParams params) {
    initialized = params.jwtToken != null && !params.jwtToken.isEmpty();
    // The listener hears the result before initialize returns, unlike the Zoom SDK, which calls it
    // back later.
    listener.onZoomSDKInitializeResult(initialized ? ZoomError.ZOOM_ERROR_SUCCESS : ZoomError.ZOOM_ERROR_INVALID_ARGUMENTS, 0);
  }

  public MeetingService getMeetingService() {
    return meetingService;
  }
}
