// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs its native libraries on a device.
package com.facebook.react.bridge;

/** The JavaScript promise of a @ReactMethod call; the host part implements it. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);

  void reject(String code, Throwable throwable, WritableMap userInfo);
}
