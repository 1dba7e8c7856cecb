/*
 * Runs a scripted demo on an activity. It builds an Agent from a map of three string fields. It
 * shows an AnnotationOverlay holding a full-size AgentTouchesView and plays one finger on it. The
 * finger goes down at once, moves after 500 ms and lifts after 1000 ms, and then the overlay is
 * hidden. Both delayed steps run on the main looper, and every stage prints what it sees to the
 * given stream.
 */
package io.quarara;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Example: reads an agent from a map, shows an overlay over an activity and plays that agent's
 * finger on it as a touch dot (down, a move after half a second, up after one second), then hides
 * the overlay. Each step is printed.
 */
public final class OverlayExample {

  private OverlayExample() {
  }

  public static void run(final Activity activity, final PrintStream out) throws SerializationError {
    final Map<String, Object> data = new HashMap<>();
    data.put("id", "agent-7");
    data.put("name", "Ada");
    data.put("email", "ada@example.org");
    final Agent agent = new Agent(data);
    out.println("agent read: id=" + agent.id + " name=" + agent.name + " email=" + agent.email);

    final AnnotationOverlay overlay = new AnnotationOverlay(activity);
    final AgentTouchesView touches = new AgentTouchesView(activity);
    overlay.addView(touches, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    overlay.show();
    out.println("overlay shown over " + activity.getClass().getSimpleName() + ": "
        + (overlay.getParent() != null));

    // The agent's id is the finger key, so start, move and end all address the same dot.
    final String finger = agent.id;
    touches.start(new PointF(100, 200), finger);
    out.println("finger down at (100, 200): dots " + touches.getChildCount());

    // Posted to the main looper so the delayed steps touch views on the UI thread.
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Read only after the delay so that the dot created by start has been laid out and has a
        // size.
        final View dot = touches.getChildAt(0);
        out.println("dot " + dot.getWidth() + "x" + dot.getHeight() + " centred at " + centre(dot));
        touches.move(new PointF(300, 400), finger);
        out.println("finger moved to (300, 400): dot centred at " + centre(dot));
      }
    }, 500);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        touches.end(new PointF(300, 400), finger);
        out.println("finger up: dots " + touches.getChildCount());
        overlay.hide();
        out.println("overlay hidden: " + (overlay.getParent() == null));
      }
    }, 1000);
  }

  private static String centre(final View dot) {
    // Centre is the position plus half the size, e.g. a 40x40 dot at (80, 180) gives (100.0,
    // 200.0).
    return "(" + (dot.getX() + dot.getWidth() / 2f) + ", " + (dot.getY() + dot.getHeight() / 2f) + ")";
  }
}
