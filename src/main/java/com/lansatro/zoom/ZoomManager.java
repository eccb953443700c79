/*
 * View manager that registers the native meeting view under the component name "RNTZoom". It
 * creates a ZoomView for each instance and copies each JavaScript prop straight onto that view
 * through its setter. It also declares the bubbling event that the view sends when it disconnects,
 * so JavaScript can receive it.
 */
package com.lansatro.zoom;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class ZoomManager extends SimpleViewManager<ZoomView> {
    private static final String COMPONENT_NAME = "RNTZoom";

    @Override
    protected ZoomView createViewInstance(ThemedReactContext reactContext) {
        return new ZoomView(reactContext);
    }

    @Override
    public String getName() {
        return COMPONENT_NAME;
    }

    /**
     * Each prop setter only stores the value on the view; ZoomView reads these fields later, when
     * it starts or joins the meeting.
     */
    @ReactProp(name = "isHost")
    public void setIsHost(ZoomView view, Boolean value) {
        view.setIsHost(value);
    }

    @ReactProp(name = "zoomToken")
    public void setZoomToken(ZoomView view, String value) {
        view.setZoomToken(value);
    }

    @ReactProp(name = "zoomAccessToken")
    public void setZoomAccessToken(ZoomView view, String value) {
        view.setZoomAccessToken(value);
    }

    @ReactProp(name = "zoomJwt")
    public void setZoomJwt(ZoomView view, String value) {
        view.setZoomJwt(value);
    }

    @ReactProp(name = "zoomUserId")
    public void setZoomUserId(ZoomView view, String value) {
        view.setZoomUserId(value);
    }

    @ReactProp(name = "zoomMeetingId")
    public void setZoomMeetingId(ZoomView view, String value) {
        view.setZoomMeetingId(value);
    }

    @ReactProp(name = "zoomMeetingPassword")
    public void setZoomMeetingPassword(ZoomView view, String value) {
        view.setZoomMeetingPassword(value);
    }

    @ReactProp(name = "zoomUsername")
    public void setZoomUsername(ZoomView view, String value) {
        view.setZoomUsername(value);
    }

    /**
     * Maps the native "topChange" event to the bubbling JavaScript handler onChange, which is the
     * name ZoomView.onDisconnect relies on when it calls receiveEvent.
     */
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        return MapBuilder.builder()
                .put("topChange", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onChange")))
                .build();
    }
}
