// Stand-in for the Zoom meeting SDK (us.zoom.sdk), a client of a meeting service that is not served here.
package us.zoom.sdk;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the meeting status and tells its listeners of each change; the fields say what the meeting was given. */
public class MeetingService {
  private final CopyOnWriteArrayList<MeetingServiceListener> listeners = new CopyOnWriteArrayList<>();
  private MeetingStatus status = MeetingStatus.MEETING_STATUS_IDLE;
  public String meetingNo, displayName, password, userId, zoomToken, zoomAccessToken;
  public int returnedToMeeting;

  public void addListener(MeetingServiceListener listener) {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  public void removeListener(MeetingServiceListener listener) {
    listeners.remove(listener);
  }

  public MeetingStatus getMeetingStatus() {
    return status;
  }

  public int joinMeeting(Context context, String meetingNo, String displayName, String password, JoinMeetingOptions options) {
    this.password = password;
    this.userId = this.zoomToken = this.zoomAccessToken = null;
    return run(meetingNo, displayName);
  }

  public int startMeetingWithParams(Context context, StartMeetingParamsWithoutLogin params, StartMeetingOptions options) {
    this.password = null;
    this.userId = params.userId;
    this.zoomToken = params.zoomToken;
    this.zoomAccessToken = params.zoomAccessToken;
    return run(params.meetingNo, params.displayName);
  }

  private int run(String meetingNo, String displayName) {
    if (meetingNo == null || meetingNo.isEmpty()) return ZoomError.ZOOM_ERROR_INVALID_ARGUMENTS;
    this.meetingNo = meetingNo;
    this.displayName = displayName;
    // Goes straight to in-meeting within the call in this stub; the real SDK reports these states
    // later, as the server answers.
    setStatus(MeetingStatus.MEETING_STATUS_CONNECTING);
    setStatus(MeetingStatus.MEETING_STATUS_INMEETING);
    return ZoomError.ZOOM_ERROR_SUCCESS;
  }

  public void leaveCurrentMeeting(boolean endMeeting) {
    if (status == MeetingStatus.MEETING_STATUS_IDLE) return;
    setStatus(MeetingStatus.MEETING_STATUS_DISCONNECTING);
    setStatus(MeetingStatus.MEETING_STATUS_IDLE);
  }

  /** Brings the running meeting back to the front. */
  public void returnToMeeting(Context context) {
    // Only counts calls in this stub; the real SDK shows the meeting screen.
    if (status == MeetingStatus.MEETING_STATUS_INMEETING) returnedToMeeting++;
  }

  private void setStatus(MeetingStatus status) {
    this.status = status;
    for (MeetingServiceListener listener : listeners) listener.onMeetingStatusChanged(status, 0, 0);
  }
}
