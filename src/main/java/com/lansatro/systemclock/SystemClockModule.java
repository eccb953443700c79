/*
 * Native module exposed to JavaScript as "SystemClock" that hands back the device's elapsed time
 * since boot, in nanoseconds, through a promise.
 */
package com.lansatro.systemclock;

import android.os.SystemClock;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SystemClockModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public SystemClockModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void getElapsedRealtimeNanos(Promise promise) {
        long elapsedRealtime = SystemClock.elapsedRealtimeNanos();
        // The bridge has no 64-bit integer type, so the nanosecond count is sent as a double,
        // which holds it exactly up to 2^53 ns.
        promise.resolve((double) elapsedRealtime);
    }

    @Override
    public String getName() {
        return "SystemClock";
    }
}
