/*
 * Shows an annotation overlay as a full-screen accessibility overlay window, through a window
 * manager supplied by the caller. show re-adds the view with fresh layout parameters, and hide
 * calls clear before detaching it. The window neither takes focus nor receives touches, so input
 * reaches whatever lies beneath.
 */
package io.quarara;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

final class AccessibilityAnnotationOverlay extends BaseAnnotationOverlay {

  public AccessibilityAnnotationOverlay(Context context,
      final WindowManager systemWindowManager) {
    super(context);
    this.wm = systemWindowManager;
  }

  private final WindowManager wm;

  @Override
  protected WindowManager getWindowManager() {
    return this.wm;
  }

  @Override
  void show() {
    final WindowManager.LayoutParams params =
        new WindowManager.LayoutParams();

    // This window type is accepted only by an accessibility service's window manager, so the
    // injected manager must come from one.
    params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
    params.format = PixelFormat.TRANSLUCENT;
    params.flags |= (
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.MATCH_PARENT;
    params.gravity = Gravity.TOP;

    // Adding a view that is already attached throws, so an attached overlay is removed before
    // being re-added.
    if (getParent() != null) {
      wm.removeViewImmediate(this);
    }
    wm.addView(this, params);
  }

  @Override
  void hide() {
    clear();
    if (getParent() != null) {
      wm.removeViewImmediate(this);
    }
  }

}
