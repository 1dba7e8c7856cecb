/*
 * Shows an annotation overlay as an application window above a given activity, using that
 * activity's window manager. show copies the layout parameters of the activity's decor view and
 * makes the copy translucent, non-focusable and non-touchable, with the screen kept on. It then
 * re-adds this view, while hide clears the overlay and detaches it.
 */
package io.quarara;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.WindowManager;

final class AnnotationOverlay extends BaseAnnotationOverlay {

  public AnnotationOverlay(Activity rootActivity) {
    super(rootActivity.getApplicationContext());
    this.activity = rootActivity;
    this.bringToFront();
  }

  private final Activity activity;

  @Override
  protected WindowManager getWindowManager() {
    return activity.getWindowManager();
  }

  @Override
  void show() {
    // No window is added for an activity that is changing configuration, destroyed or finishing.
    if (activity.isChangingConfigurations() || activity.isDestroyed() || activity.isFinishing()) {
      return;
    }
    WindowManager.LayoutParams lp = (WindowManager.LayoutParams)activity.getWindow().getDecorView().getLayoutParams();
    // Without decor layout parameters, nothing is added and only bringToFront runs.
    if (lp != null) {
      final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      // Copying the decor's parameters carries over its window token, which ties the overlay
      // window to the activity.
      params.copyFrom(lp);
      params.flags |= (
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                      | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      params.format = PixelFormat.TRANSLUCENT;
      params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
      params.setTitle("Quarara Overlay");

      if (this.getParent() != null) {
        activity.getWindowManager().removeViewImmediate(this);
      }
      activity.getWindowManager().addView(this, params);
    }
    bringToFront();
  }

  @Override
  public void hide() {
    clear();
    if (this.getParent() != null) {
      activity.getWindowManager().removeViewImmediate(this);
    }
  }
}
