// Stand-in for the Zoom meeting SDK (us.zoom.sdk), a client of a meeting service that is not served here.
package us.zoom.sdk;

public class StartMeetingParamsWithoutLogin {
  public String userId;
  public String zoomToken;
  public String zoomAccessToken;
  public int userType;
  public String displayName;
  public String meetingNo;
}
