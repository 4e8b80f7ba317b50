/*
 * Static Android view helpers: converting dp and sp to pixels, requesting redraws and visibility
 * changes from any thread, testing a screen point against a view's bounds, and clipping a child
 * viewport into its parent's coordinates.
 */
package com.syvatro.staug.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils {
  public static int
    dpToPx(DisplayMetrics displayMetrics, float dp) {
    // Uses the physical horizontal density xdpi rather than the density bucket, so 10dp on a
    // screen with xdpi 320 gives round(10 * 320 / 160) = 20 px.
    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  public static int
    spToPx(DisplayMetrics displayMetrics, float sp) {
    // scaledDensity includes the user's font-size setting, so 14sp at scaledDensity 2.0 gives 28
    // px.
    return Math.round(sp * displayMetrics.scaledDensity);
  }

  @SuppressLint("NewApi")
  public static void postInvalidateWithCompatibility(View view) {
    // postInvalidateOnAnimation exists from API 16 and defers the redraw to the next animation
    // frame; older versions fall back to postInvalidate.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
      view.postInvalidateOnAnimation();
    else
      view.postInvalidate();
  }

  public static void postVisibility(final View view, final int visibility) {
    Looper myLooper = Looper.myLooper();
    // setVisibility must run on the UI thread, so it is applied at once on the main looper and
    // posted to the view's queue otherwise; a thread with no looper gets null here and also takes
    // the post path.
    if (myLooper == Looper.getMainLooper())
      view.setVisibility(visibility);
    else {
      view.post(new Runnable() {
        @Override
        public void run() {
          view.setVisibility(visibility);
        }
      });
    }
  }

  public static boolean childViewHitTest(View view, float x, float y) {
    Rect hitRect = new Rect();
    int[] loc = new int[2];
    view.getLocationOnScreen(loc);
    // getLocationOnScreen gives the view's top-left in screen coordinates, so x and y must be
    // screen coordinates too; they are truncated to int before the test.
    hitRect.set(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    return hitRect.contains((int)x, (int)y);
  }

  /*
   * This method assumes that the child viewport rect given uses the same coords as the parent viewport rect
   */
  public static void
  setChildViewportRectRelativeToParentViewportRect(Rect parentViewportRect,
      Rect childViewportRect, Rect childViewportRelativeToParent) {
    if (childViewportRelativeToParent == null)
      throw new IllegalArgumentException("Child Viewport should not be null");

    if (childViewportRect == null)
      childViewportRelativeToParent.set(0, 0, 0, 0);
    else if (childViewportRelativeToParent.setIntersect(childViewportRect, parentViewportRect))
      childViewportRelativeToParent.offset(-parentViewportRect.left, -parentViewportRect.top);
    else
      childViewportRelativeToParent.set(0, 0, 0, 0);
  }
}
