package io.quarara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs {@link OverlayExample} on an activity under Robolectric: {@code main} runs this class with
 * JUnitCore, and the test lets the main looper play the example's timed steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  public static void main(final String[] args) {
    final Result result = JUnitCore.runClasses(ExampleRun.class);
    for (final Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws SerializationError {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    OverlayExample.run(activity, System.out);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }
}
