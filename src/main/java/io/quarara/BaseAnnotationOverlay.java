package io.quarara;

import android.content.Context;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A view shown in a window of its own above the app. Subclasses choose the window manager and the
 * window parameters; what the overlay shows is added to it as child views.
 */
abstract class BaseAnnotationOverlay extends FrameLayout {

  BaseAnnotationOverlay(final Context context) {
    super(context);
  }

  /**
   * Each subclass chooses the window manager its window is added to.
   */
  protected abstract WindowManager getWindowManager();

  abstract void show();

  abstract void hide();

  /**
   * Removes everything the overlay shows.
   */
  void clear() {
    // Removes child views only. The overlay's own window is left as it is.
    removeAllViews();
  }
}
