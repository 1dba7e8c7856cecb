package io.quarara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs {@link OverlayExample} on an activity under Robolectric ({@code ./start.sh io.quarara.ExampleRun}):
 * the test lets the main looper play the example's timed steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  @Test
  public void run() throws SerializationError {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    OverlayExample.run(activity, System.out);
    // The example's timed steps are posted to the main looper; only those due within one second of
    // clock time run before the test ends.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }
}
