/*
 * Declares gesture callbacks for a view: tap, press, fling and release events, plus three scroll
 * hooks that trade integer 2D vectors, with ScrollDescriptor holding a consumed vector and a delta
 * vector. SimpleOnGestureListener implements both this interface and the platform's double-tap
 * listener with default bodies, so a subclass overrides only the callbacks it cares about.
 */
package com.syvatro.staug.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

@SuppressWarnings("class-visibility")
public interface OnGestureListener
{
    /**
     * Reuses Point's public int x and y fields; the copy constructor builds a separate object, so
     * later changes to one vector's x or y leave the other untouched.
     */
    class Vector2D extends Point
    {
        public Vector2D(int x, int y)
        {
            super(x, y);
        }

        public Vector2D(Vector2D other)
        {
            super(other.x, other.y);
        }
    }

    /**
     * Both vectors are public and mutable and start at (0, 0), so a descriptor is always fully
     * populated.
     */
    class ScrollDescriptor
    {
        public Vector2D consumed = new Vector2D(0, 0);
        public Vector2D delta = new Vector2D(0, 0);
    }

    boolean onDown(MotionEvent e);
    void onShowPress(MotionEvent e);
    boolean onSingleTapUp(MotionEvent e);

    Vector2D allowScroll(Vector2D e2);
    ScrollDescriptor canScroll(Vector2D distance);
    Vector2D doScroll(Vector2D worldScroll, Vector2D worldMousePosition, ScrollDescriptor descriptor);

    void onLongPress(MotionEvent e);
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    boolean onUp(MotionEvent e);
    void onCancel();


    /**
     * Every boolean callback returns false, canScroll and doScroll return null, and the void
     * callbacks do nothing; allowScroll alone returns its argument.
     */
    class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D distance)
        {
            return null;
        }

        /**
         * Hands back the same instance it receives, not a copy, so a caller that mutates the
         * result also mutates its own argument.
         */
        @Override
        public Vector2D allowScroll(Vector2D e2)
        {
            return e2;
        }

        @Override
        public Vector2D doScroll(Vector2D worldScroll, Vector2D worldMousePosition, ScrollDescriptor descriptor)
        {
            return null;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onCancel()
        {

        }
    }

}
