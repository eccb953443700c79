/*
 * Checks under Robolectric that the clock module, taken from its package, resolves its promise
 * with the current elapsed realtime in nanoseconds as a Double, and that the value moves on with
 * the test looper's clock.
 */
package com.lansatro.systemclock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import com.facebook.react.bridge.ReactApplicationContext;
import com.lansatro.TestHost.RecordedPromise;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemClockModuleTest {
  @Test
  public void resolvesTheElapsedRealtimeInNanoseconds() {
    // The module is fetched as the first entry of the package's native module list, so this cast
    // fails if that order changes.
    SystemClockModule clock = (SystemClockModule) new SystemClockPackage()
        .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
    RecordedPromise first = new RecordedPromise();
    clock.getElapsedRealtimeNanos(first);
    // A delta of 0 demands an exact match, which holds because Robolectric's clock stands still
    // until the looper is advanced.
    assertEquals(SystemClock.elapsedRealtimeNanos(), (Double) first.value, 0);

    // Idling the main looper for 1001 ms moves Robolectric's clock on by that much, so
    // elapsedRealtimeNanos is expected to grow by 1,001,000,000.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1001));
    RecordedPromise later = new RecordedPromise();
    clock.getElapsedRealtimeNanos(later);
    assertEquals(SystemClock.elapsedRealtimeNanos(), (Double) later.value, 0);
    // The later reading must be strictly larger, so a module that kept returning its first reading
    // would fail here.
    assertTrue((Double) later.value > (Double) first.value);
  }
}
