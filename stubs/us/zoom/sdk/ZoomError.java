// Stand-in for the Zoom meeting SDK (us.zoom.sdk), a client of a meeting service that is not served here.
package us.zoom.sdk;

public class ZoomError {
  public static final int ZOOM_ERROR_SUCCESS = 0;
  public static final int ZOOM_ERROR_INVALID_ARGUMENTS = 1;
}
