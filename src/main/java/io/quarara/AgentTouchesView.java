/*
 * Draws a translucent circle for each agent finger, keyed by a finger id string: start adds an 80
 * by 80 dot, move recentres it and end removes it. A dot is positioned by setting its X and Y so
 * that its centre lies on the given point.
 */
package io.quarara;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

final class AgentTouchesView extends FrameLayout {

  public AgentTouchesView(final Context context) {
    super(context);
  }

  /**
   * Holds at most one dot per finger id; the same views are also children of this layout.
   */
  private HashMap<String, AgentTouch> dots = new HashMap<>();

  private class AgentTouch extends View {

    AgentTouch(final Context context) {
      super(context);
      setAlpha(0.25f);
    }

    @Override
    public void draw(final Canvas canvas) {
      super.draw(canvas);

      // Example: an 80 by 80 dot gets radius 39, filled and then outlined with a 3-pixel stroke.
      final int radius = Math.min(this.getWidth(), this.getHeight()) / 2 - 1;
      final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      bgPaint.setColor(Color.rgb(80, 80, 80));
      bgPaint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, radius, bgPaint);

      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.rgb(20, 20, 20));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3);

      canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, radius, paint);
    }
  }

  private void centreOn(final View view, final PointF point) {
    view.setX(point.x - view.getWidth() / 2);
    view.setY(point.y - view.getHeight() / 2);
  }

  public void start(final PointF point, final String finger) {
    final AgentTouch dot = new AgentTouch(getContext());
    // Starting again with the same finger replaces the map entry and removes the old dot.
    final AgentTouch previous = this.dots.put(finger, dot);
    if (previous != null) {
      removeView(previous);
    }
    addView(dot, 80, 80);

    // centreOn needs the dot's width and height, which are zero before its first layout, so the
    // centring is deferred with post.
    dot.post(new Runnable() {
      @Override
      public void run() {
        centreOn(dot, point);
      }
    });
  }

  public void move(final PointF point, final String finger) {
    // Moves for an unknown finger are ignored, as are ends for one.
    final AgentTouch dot = this.dots.get(finger);
    if (dot != null) {
      this.centreOn(dot, point);
    }
  }

  public void end(final PointF point, final String finger) {
    final AgentTouch dot = this.dots.get(finger);
    if (dot != null) {
      removeView(dot);
      this.dots.remove(finger);
    }
  }

}
