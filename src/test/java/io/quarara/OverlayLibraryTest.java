/*
 * Checks the overlay library under Robolectric: agent records built from string-keyed maps, the
 * view that draws one dot per touching finger, and the two overlays that add themselves to a
 * window manager on show and leave it on hide. The helpers build maps, count how often a view sits
 * in the shadow window manager, and drain the main looper, which the touch test calls before
 * reading sizes.
 */
package io.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayLibraryTest {

  /**
   * Pairs the arguments as key, value, key, value. A later duplicate key replaces the earlier
   * value, and an odd count fails on the missing last value.
   */
  private static Map<String, Object> map(final Object... keysAndValues) {
    final Map<String, Object> m = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      m.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return m;
  }

  /**
   * Counts how often the view appears in the shadow window manager's list of added views, so a
   * view added twice would give 2.
   */
  private static int timesAdded(final WindowManager wm, final View view) {
    return Collections.frequency(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews(), view);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void agentFromMap() throws SerializationError {
    final Agent agent = new Agent(map("id", "a1", "name", "Ada", "email", "ada@example.org"));
    assertEquals("a1", agent.id);
    assertEquals("Ada", agent.name);
    assertEquals("ada@example.org", agent.email);
    // Without an email key the field is left null, while a missing id or a value of the wrong type
    // is refused in the next test.
    assertNull(new Agent(map("id", "a1", "name", "Ada")).email);
    assertEquals("typing", new AgentEvent(map("display", "typing")).display);
  }

  @Test
  public void missingOrMistypedValuesAreRefused() {
    assertThrows(SerializationError.class, () -> new Agent(map("name", "Ada")));
    assertThrows(SerializationError.class, () -> new Agent(map("id", "a1", "name", 7)));
    assertThrows(SerializationError.class, () -> new Agent(map("id", "a1", "name", "Ada", "email", 7)));
    assertThrows(SerializationError.class, () -> new AgentEvent(map()));
  }

  @Test
  public void touchDotsFollowFingers() {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AgentTouchesView touches = new AgentTouchesView(activity);
    activity.setContentView(touches);

    touches.start(new PointF(100, 200), "f1");
    // Lets the main looper run what start queued, so the dot is laid out before its size and place
    // are read.
    idle();
    final View dot = touches.getChildAt(0);
    assertEquals(1, touches.getChildCount());
    assertEquals(80, dot.getWidth());
    // The dot is centred on the finger: with a width of 80, x = 100 − 80 / 2 = 60, and y = 200 −
    // 40 = 160.
    assertEquals(60f, dot.getX(), 0f);
    assertEquals(160f, dot.getY(), 0f);

    touches.move(new PointF(300, 50), "f1");
    assertEquals(260f, dot.getX(), 0f);
    assertEquals(10f, dot.getY(), 0f);

    // A finger that never started adds no dot and moves none, so the f1 dot keeps x 260.
    touches.move(new PointF(0, 0), "f2");
    touches.end(new PointF(0, 0), "f2");
    assertEquals(1, touches.getChildCount());
    assertEquals(260f, dot.getX(), 0f);

    touches.end(new PointF(300, 50), "f1");
    assertEquals(0, touches.getChildCount());
  }

  @Test
  public void annotationOverlayOverActivity() {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final WindowManager wm = activity.getWindowManager();
    final WindowManager.LayoutParams decor =
        (WindowManager.LayoutParams) activity.getWindow().getDecorView().getLayoutParams();
    final AnnotationOverlay overlay = new AnnotationOverlay(activity);
    overlay.addView(new View(activity));

    // The second show must not add the overlay again, so the window manager holds it once.
    overlay.show();
    overlay.show();
    assertEquals(1, timesAdded(wm, overlay));
    final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
    // Every flag of the activity's own window is kept, and focus and touches are turned off so the
    // overlay takes no input.
    assertEquals(decor.flags, lp.flags & decor.flags);
    assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        lp.flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, lp.type);

    overlay.hide();
    assertEquals(0, overlay.getChildCount());
    assertNull(overlay.getParent());
    assertEquals(0, timesAdded(wm, overlay));

    // Once the activity is finishing, show leaves the overlay unattached.
    activity.finish();
    overlay.show();
    assertNull(overlay.getParent());
  }

  @Test
  public void accessibilityOverlayThroughGivenWindowManager() {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final WindowManager wm =
        (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    final AccessibilityAnnotationOverlay overlay = new AccessibilityAnnotationOverlay(activity, wm);
    overlay.addView(new View(activity));

    overlay.show();
    overlay.show();
    assertEquals(1, timesAdded(wm, overlay));
    // The overlay goes through the window manager passed in, here the application context's rather
    // than the activity's.
    assertSame(wm, overlay.getWindowManager());
    final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
    assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, lp.type);
    assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

    overlay.hide();
    assertEquals(0, overlay.getChildCount());
    assertNull(overlay.getParent());
  }
}
