// Stand-in for the Zoom meeting SDK (us.zoom.sdk), a client of a meeting service that is not served here.
package us.zoom.sdk;

public enum MeetingStatus {
  MEETING_STATUS_IDLE, MEETING_STATUS_CONNECTING, MEETING_STATUS_INMEETING, MEETING_STATUS_DISCONNECTING
}
