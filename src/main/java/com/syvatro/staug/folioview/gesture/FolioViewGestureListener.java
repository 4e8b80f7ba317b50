package com.syvatro.staug.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.gesture.OnGestureListener.ScrollDescriptor;
import com.syvatro.staug.folioview.gesture.OnGestureListener.Vector2D;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The central gesture dispatcher behind FolioViewGestureDetector. On each down it hit-tests the
 * view tree under the root view (event coordinates are screen coordinates) for HasOnGestureListener,
 * HasOnDoubleTapListener and OnScaleGestureListener views, and hands the gesture to them innermost
 * (and topmost) first. Taps, flings, double taps and scales go to the first view that claims them.
 * Scrolls follow the OnGestureListener protocol: allowScroll from the outermost view inwards
 * limits what inner views may take, then canScroll/doScroll from the innermost view outwards, each
 * passing the remaining delta on. A single tap nobody claims is dispatched on
 * getUnclaimedSingleTapSignal().
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener
{

    //***********************************************************************
    //                                Fields
    //***********************************************************************

    private final SignalFactory.SignalImpl<MotionEvent> _unclaimedSingleTapSignal;

    /**
     * Weak, so this singleton does not keep a finished activity's views alive.
     */
    private WeakReference<View> _rootView = new WeakReference<View>(null);

    /**
     * Targets of the current gesture, innermost first. Gesture targets are those whose onDown
     * returned true.
     */
    private final List<OnGestureListener> _gestureTargets = new ArrayList<OnGestureListener>();
    /**
     * Filled in the same innermost-first order as the gesture targets, but without calling onDown.
     * Scale targets are the views themselves.
     */
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapTargets = new ArrayList<GestureDetector.OnDoubleTapListener>();
    /**
     * Hit-tested at the down, so a pinch goes to views under the first finger.
     */
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleTargets = new ArrayList<ScaleGestureDetector.OnScaleGestureListener>();
    /**
     * The one scale target that accepted onScaleBegin. Only it gets onScale and onScaleEnd.
     */
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;

    /**
     * Movement of the gesture so far, and the fractions of a pixel not yet passed on.
     */
    private final Vector2D _gestureScroll = new Vector2D(0, 0);
    /**
     * Kept between onScroll calls so sub-pixel moves add up instead of being lost.
     */
    private float _scrollRemainderX = 0;
    private float _scrollRemainderY = 0;


    //***********************************************************************
    //                             Constructor
    //***********************************************************************

    @Inject
    public FolioViewGestureListener(SignalFactory signalFactory)
    {
        _unclaimedSingleTapSignal = signalFactory.createSignal();
    }


    //***********************************************************************
    //                        Property Accessors
    //***********************************************************************

    /**
     * The view whose tree is searched for gesture targets; the folio activity sets it to its
     * content view (and to null when it goes away).
     */
    public void setRootView(View rootView)
    {
        _rootView = new WeakReference<View>(rootView);
    }

    /**
     * Dispatched with the event when a confirmed single tap is claimed by no view (e.g. to toggle
     * the HUD). Handlers are held weakly.
     */
    public Signal<MotionEvent> getUnclaimedSingleTapSignal()
    {
        return _unclaimedSingleTapSignal;
    }


    //***********************************************************************
    //                             Hit testing
    //***********************************************************************

    private void findTargets(MotionEvent e)
    {
        // Every down starts a new gesture: targets, the accumulated scroll and the remainders from
        // the last gesture are all dropped.
        _gestureTargets.clear();
        _doubleTapTargets.clear();
        _scaleTargets.clear();
        _scaleTarget = null;
        _gestureScroll.set(0, 0);
        _scrollRemainderX = 0;
        _scrollRemainderY = 0;

        View root = _rootView.get();
        if (root != null)
        {
            collectTargets(root, e);
        }
    }

    /**
     * Depth first, topmost child first, a view after its children: the lists come out innermost
     * first. Hidden views are skipped with their children unless they act visible.
     */
    private void collectTargets(View view, MotionEvent e)
    {
        // A hidden view is skipped with its whole subtree, even if a child is visible.
        boolean visible = view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
        if (!visible || !UiUtils.childViewHitTest(view, e.getX(), e.getY()))
        {
            return;
        }

        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            // Children are walked last to first, because with the default drawing order the last
            // child is on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--)
            {
                collectTargets(group.getChildAt(i), e);
            }
        }

        if (view instanceof HasOnGestureListener)
        {
            OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
            // onDown is called during the hit test. Only listeners that return true take part in
            // scrolls, taps and flings.
            if (listener != null && listener.onDown(e))
            {
                _gestureTargets.add(listener);
            }
        }
        if (view instanceof HasOnDoubleTapListener)
        {
            GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
            if (listener != null)
            {
                _doubleTapTargets.add(listener);
            }
        }
        if (view instanceof ScaleGestureDetector.OnScaleGestureListener)
        {
            _scaleTargets.add((ScaleGestureDetector.OnScaleGestureListener) view);
        }
    }


    //***********************************************************************
    //                          Gesture callbacks
    //***********************************************************************

    @Override
    public boolean onDown(MotionEvent e)
    {
        findTargets(e);
        DpsLog.v(DpsLogCategory.GESTURE, "onDown [%f, %f]: %d gesture targets", e.getX(), e.getY(), _gestureTargets.size());
        // True only when some view took the gesture.
        return !_gestureTargets.isEmpty();
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        // Every target is told, not just the first.
        for (OnGestureListener target : _gestureTargets)
        {
            target.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        for (OnGestureListener target : _gestureTargets)
        {
            if (target.onSingleTapUp(e))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by FolioViewGestureDetector when the last pointer goes up.
     */
    public boolean onUp(MotionEvent e)
    {
        boolean handled = false;
        for (OnGestureListener target : _gestureTargets)
        {
            // |= does not short-circuit, so every target gets onUp even after one has handled it.
            handled |= target.onUp(e);
        }
        return handled;
    }

    /**
     * Called by FolioViewGestureDetector when the gesture is cancelled.
     */
    public void onCancel()
    {
        for (OnGestureListener target : _gestureTargets)
        {
            target.onCancel();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Fractions carry over between calls. For example, 0.4 left over plus 0.7 gives 1.1: 1
        // pixel is passed on and 0.1 is kept. The cast truncates toward zero, so -1.6 passes -1
        // and keeps -0.6.
        _scrollRemainderX += distanceX;
        _scrollRemainderY += distanceY;
        Vector2D distance = new Vector2D((int) _scrollRemainderX, (int) _scrollRemainderY);
        _scrollRemainderX -= distance.x;
        _scrollRemainderY -= distance.y;
        // The gesture total counts whole pixels even when no target takes them.
        _gestureScroll.offset(distance.x, distance.y);

        int count = _gestureTargets.size();
        // A move that is still under a pixel after truncation reaches no target.
        if (count == 0 || (distance.x == 0 && distance.y == 0))
        {
            return false;
        }

        // Outermost inwards: what each target may take is what the views around it let through.
        Vector2D[] allowed = new Vector2D[count];
        Vector2D allow = new Vector2D(distance);
        for (int i = count - 1; i >= 0; i--)
        {
            // The allowance for target i comes from the views outside it. Its own allowScroll
            // limits only the views inside it.
            allowed[i] = new Vector2D(allow);
            // Each target gets a copy, so it cannot change the allowance kept for the others. A
            // null result lets nothing through to the views inside.
            Vector2D next = _gestureTargets.get(i).allowScroll(new Vector2D(allow));
            allow = (next != null) ? next : new Vector2D(0, 0);
        }

        // Innermost outwards: each target takes what it can of the remaining delta.
        Vector2D remaining = new Vector2D(distance);
        boolean handled = false;
        // Stops as soon as the whole delta has been used up.
        for (int i = 0; i < count && (remaining.x != 0 || remaining.y != 0); i++)
        {
            OnGestureListener target = _gestureTargets.get(i);
            // The allowance only gates each axis on or off. An allowed axis is offered the whole
            // remaining delta. For example, allowed (0, 5) with remaining (3, 7) offers (0, 7).
            Vector2D offered = new Vector2D(allowed[i].x == 0 ? 0 : remaining.x, allowed[i].y == 0 ? 0 : remaining.y);
            if (offered.x == 0 && offered.y == 0)
            {
                continue;
            }
            ScrollDescriptor descriptor = target.canScroll(offered);
            if (descriptor != null)
            {
                target.doScroll(new Vector2D(_gestureScroll), offered, descriptor);
                // descriptor.delta is what this target passes on outward. With remaining (3, 7),
                // offered (0, 7) and delta (0, 2), the next target sees (3, 2).
                remaining.set(remaining.x - offered.x + descriptor.delta.x, remaining.y - offered.y + descriptor.delta.y);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        for (OnGestureListener target : _gestureTargets)
        {
            target.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        for (OnGestureListener target : _gestureTargets)
        {
            if (target.onFling(e1, e2, velocityX, velocityY))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        for (GestureDetector.OnDoubleTapListener target : _doubleTapTargets)
        {
            if (target.onSingleTapConfirmed(e))
            {
                return true;
            }
        }
        DpsLog.v(DpsLogCategory.GESTURE, "Unclaimed single tap [%f, %f]", e.getX(), e.getY());
        _unclaimedSingleTapSignal.dispatch(e);
        // Always true: a tap that no view claims is still consumed once the signal has gone out.
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        for (GestureDetector.OnDoubleTapListener target : _doubleTapTargets)
        {
            if (target.onDoubleTap(e))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        for (GestureDetector.OnDoubleTapListener target : _doubleTapTargets)
        {
            if (target.onDoubleTapEvent(e))
            {
                return true;
            }
        }
        return false;
    }


    //***********************************************************************
    //                           Scale callbacks
    //***********************************************************************

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // Reset on every pinch, so a target from an earlier pinch never gets events.
        _scaleTarget = null;
        for (ScaleGestureDetector.OnScaleGestureListener target : _scaleTargets)
        {
            if (target.onScaleBegin(detector))
            {
                _scaleTarget = target;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // With no target, the scale is reported as not handled.
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        if (_scaleTarget != null)
        {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
    }
}
