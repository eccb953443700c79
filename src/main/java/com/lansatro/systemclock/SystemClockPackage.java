/*
 * Registers the clock bridge with React Native. The package contributes no view managers and one
 * native module, a SystemClockModule built on the given React context.
 */
package com.lansatro.systemclock;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystemClockPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fixed-size list; callers collect it into their own lists instead of adding to it.
        return Arrays.<NativeModule>asList(
                new SystemClockModule(reactContext));
    }
}
