// Stand-in for the Zoom meeting SDK (us.zoom.sdk), a client of a meeting service that is not served here.
package us.zoom.sdk;

public class MeetingOptions {
  public boolean no_driving_mode;
  public boolean no_invite;
  public boolean no_meeting_end_message;
  public int meeting_views_options;
}
