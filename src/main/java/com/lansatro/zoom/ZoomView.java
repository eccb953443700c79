/*
 * Embeds a native meeting session in a React Native view. React props are stored in plain fields,
 * and shortly after construction the view either initializes the Zoom SDK or reuses an initialized
 * one before starting or joining a meeting. SDK callbacks, meeting-status changes and host-destroy
 * all end in onDisconnect, which detaches the listeners and reports to JavaScript through an
 * onChange event. The restarting flag carries state between setUp and onMeetingStatusChanged, so
 * that a meeting left over from earlier is left first and then rejoined.
 */
package com.lansatro.zoom;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lansatro.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.MeetingOptions;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.StartMeetingOptions;
import us.zoom.sdk.StartMeetingParamsWithoutLogin;
import us.zoom.sdk.ZoomError;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitParams;
import us.zoom.sdk.ZoomSDKInitializeListener;

public class ZoomView extends ConstraintLayout implements ZoomSDKInitializeListener, MeetingServiceListener, LifecycleEventListener {
    private final static String TAG = "ZoomView";

    /**
     * Selects start-as-host or join-as-attendee in joinMeeting; together with the string fields
     * below it is read only when joinMeeting runs, so later prop changes do not affect a meeting
     * already in progress.
     */
    private Boolean isHost;
    private String zoomToken;
    private String zoomAccessToken;
    private String zoomJwt;
    private String zoomUserId;
    private String zoomMeetingId;
    private String zoomMeetingPassword;
    private String zoomUsername;
    /**
     * Set only when setUp finds a meeting not idle, and cleared by the next IDLE status, which
     * then triggers joinMeeting instead of onDisconnect.
     */
    private boolean restarting = false;
    private long lastResumed = 0;

    public ZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp();
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public ZoomView(ThemedReactContext context) {
        super(context);
        setUp();
    }

    /**
     * Setters only store the value; none of them starts or rejoins a meeting.
     */
    public void setIsHost(Boolean isHost) {
        this.isHost = isHost;
    }

    public void setZoomToken(String zoomToken) {
        this.zoomToken = zoomToken;
    }

    public void setZoomAccessToken(String zoomAccessToken) {
        this.zoomAccessToken = zoomAccessToken;
    }

    public void setZoomJwt(String zoomJwt) {
        this.zoomJwt = zoomJwt;
    }

    public void setZoomUserId(String zoomUserId) {
        this.zoomUserId = zoomUserId;
    }

    public void setZoomMeetingId(String zoomMeetingId) {
        this.zoomMeetingId = zoomMeetingId;
    }

    public void setZoomMeetingPassword(String zoomMeetingPassword) {
        this.zoomMeetingPassword = zoomMeetingPassword;
    }

    public void setZoomUsername(String zoomUsername) {
        this.zoomUsername = zoomUsername;
    }

    @Override
    public void onZoomAuthIdentityExpired() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostResume() {
    }

    /**
     * onDisconnect runs first, which removes this view's meeting listener, so the IDLE status
     * produced by leaving is not handled here as a restart or a second disconnect.
     */
    @Override
    public void onHostDestroy() {
        onDisconnect();
        ZoomSDK.getInstance().getMeetingService().leaveCurrentMeeting(false);
    }

    /**
     * Casts the context to ThemedReactContext, so every constructor requires that type of context;
     * the lifecycle listener is registered here and removed only in onDisconnect.
     */
    private void setUp() {
        // attach a lifecycle listener to this context
        ThemedReactContext reactContext = (ThemedReactContext) getContext();
        reactContext.addLifecycleEventListener(this);

        // inflate our view
        inflate(getContext(), R.layout.zoom, this);
        findViewById(R.id.returnToMeetingButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ZoomSDK zoomSDK = ZoomSDK.getInstance();
                zoomSDK.getMeetingService().returnToMeeting(getContext());
            }
        });

        // Handlers created with new Handler() post to the looper of the constructing thread; this
        // one recolors the return button 3000 ms after setup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Button returnToMeetingButton = findViewById(R.id.returnToMeetingButton);
                returnToMeetingButton.setTextColor(Color.parseColor("#25A5E1"));
            }
        }, 3000);

        // Runs 100 ms after construction, so it reads zoomJwt and the meeting fields as the prop
        // setters have left them by then, not as they were at construction.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ZoomSDK zoomSDK = ZoomSDK.getInstance();
                // check whether the ZoomSDK is already initialized
                if (zoomSDK.isInitialized()) {
                    // register callback
                    MeetingService meetingService = zoomSDK.getMeetingService();
                    meetingService.addListener(ZoomView.this);

                    // join if no current meeting, otherwise restart
                    if (meetingService.getMeetingStatus() == MeetingStatus.MEETING_STATUS_IDLE) {
                        joinMeeting();
                    } else {
                        restarting = true;
                        meetingService.leaveCurrentMeeting(false);
                    }
                } else {
                    // initialize the SDK; the result arrives in onZoomSDKInitializeResult
                    ZoomSDKInitParams initParams = new ZoomSDKInitParams();
                    initParams.jwtToken = zoomJwt;
                    zoomSDK.initialize(getContext(), ZoomView.this, initParams);
                }
            }
        }, 100);
    }

    @Override
    public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
        // On success this path registers the listener itself because the initialized branch in
        // setUp was skipped; on failure JavaScript receives the SDK error code as err.
        if (errorCode == ZoomError.ZOOM_ERROR_SUCCESS) {
            ZoomSDK.getInstance().getMeetingService().addListener(this);
            joinMeeting();
        } else {
            onDisconnect(errorCode);
        }
    }

    @Override
    public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
        System.out.println("zoom meeting status: " + meetingStatus + " | " + errorCode + " | " + internalErrorCode);

        // Only IDLE is acted on: it rejoins once after a restart, otherwise it treats the meeting
        // as ended and notifies JavaScript.
        if (meetingStatus == MeetingStatus.MEETING_STATUS_IDLE) {
            if (restarting) {
                restarting = false;
                joinMeeting();
            } else {
                onDisconnect();
            }
        }
    }

    /**
     * Both StartMeetingOptions and JoinMeetingOptions are passed here, so host and attendee get
     * the same flags.
     */
    private void setMeetingOptions(MeetingOptions options) {
        options.no_driving_mode = true;
        options.no_invite = true;
        options.no_meeting_end_message = true;

        // bit flags hiding parts of the meeting UI
        options.meeting_views_options = 124;
    }

    /**
     * Uses isHost to choose the path; the host path uses userId and both tokens without a
     * password, while the attendee path uses meeting id, username and password.
     */
    public void joinMeeting() {
        MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();

        if (isHost) {
            // start as host
            StartMeetingOptions opts = new StartMeetingOptions();
            setMeetingOptions(opts);

            StartMeetingParamsWithoutLogin params = new StartMeetingParamsWithoutLogin();
            params.userId = zoomUserId;
            params.zoomToken = zoomToken;
            params.zoomAccessToken = zoomAccessToken;

            params.userType = 99;
            params.displayName = zoomUsername;
            params.meetingNo = zoomMeetingId;

            // A non-success return means the meeting never began and no IDLE status follows, so
            // the error is reported to JavaScript immediately.
            int ret = meetingService.startMeetingWithParams(getContext(), params, opts);
            if (ret != ZoomError.ZOOM_ERROR_SUCCESS) {
                onDisconnect(ret);
            }
        } else {
            // join as attendee
            JoinMeetingOptions opts = new JoinMeetingOptions();
            setMeetingOptions(opts);

            int ret = meetingService.joinMeeting(getContext(), zoomMeetingId, zoomUsername, zoomMeetingPassword, opts);
            if (ret != ZoomError.ZOOM_ERROR_SUCCESS) {
                onDisconnect(ret);
            }
        }
    }

    /**
     * Single exit path for every disconnect: it detaches both listeners before emitting
     * "topChange", which JavaScript receives as onChange with the given map.
     */
    private void onDisconnect(WritableMap params) {
        // remove the register callback & remove the lifecycle listener
        ZoomSDK.getInstance().getMeetingService().removeListener(this);
        ((ThemedReactContext) getContext()).removeLifecycleEventListener(this);

        // tell the react wrapper
        ReactContext reactContext = (ReactContext) getContext();
        reactContext
                .getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), "topChange", params);
    }

    /**
     * A normal end sends an empty map, so JavaScript can tell it apart from an error by the
     * missing err key.
     */
    private void onDisconnect() {
        onDisconnect(Arguments.createMap());
    }

    /**
     * Wraps an SDK error code as {err: code}.
     */
    private void onDisconnect(int err) {
        WritableMap params = Arguments.createMap();
        params.putInt("err", err);
        onDisconnect(params);
    }
}
