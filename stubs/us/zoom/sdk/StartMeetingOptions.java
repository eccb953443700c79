// Stand-in for the Zoom meeting SDK (us.zoom.sdk), a client of a meeting service that is not served here.
package us.zoom.sdk;

public class StartMeetingOptions extends MeetingOptions {
}
