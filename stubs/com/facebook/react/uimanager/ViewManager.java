// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs its native libraries on a device.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Host side: makes the view for a mounted component. */
  public T createView(ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  public Map getExportedCustomBubblingEventTypeConstants() {
    return null;
  }
}
