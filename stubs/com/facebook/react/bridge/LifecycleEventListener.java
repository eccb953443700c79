// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs its native libraries on a device.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
