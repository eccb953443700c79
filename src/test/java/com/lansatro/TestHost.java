package com.lansatro;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.function.BooleanSupplier;

/** React Native's part in tests: a promise that records how it was settled, and waiting on background work. */
public class TestHost {
  public static class RecordedPromise implements Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;

    @Override
    public void resolve(Object value) {
      // A WritableMap is copied into a plain HashMap so tests can compare it directly.
      this.value = value instanceof WritableMap ? ((WritableMap) value).toHashMap() : value;
      settled = true;
    }

    @Override
    public void reject(String code, String message) {
      this.code = code;
      this.message = message;
      settled = true;
    }

    @Override
    public void reject(String code, Throwable throwable) {
      reject(code, throwable.getMessage());
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
      // userInfo must hold a "message" string. Its value becomes the recorded message.
      reject(code, (String) userInfo.toHashMap().get("message"));
    }
  }

  /** Runs the main looper until done, while background tasks work on their threads. */
  public static void await(BooleanSupplier done) throws InterruptedException {
    // Gives up after 60 seconds with an AssertionError rather than hanging.
    long end = System.currentTimeMillis() + 60_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      // Runs the tasks posted to the main thread, where results are delivered. The sleep lets
      // background threads make progress.
      shadowOf(getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
