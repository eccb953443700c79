// Stand-in for React Native (com.facebook.react:react-android), whose bridge needs its native libraries on a device.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
