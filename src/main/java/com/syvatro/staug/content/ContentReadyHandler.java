package com.syvatro.staug.content;

import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.content.overlays.IOverlayView;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ContentReadyHandler
 * <p/>
 * Listen to ready state of a list of IContent items, and trigger onShowContent or
 * onHideContent to listener depending on aggregate state.
 * <p/>
 * Can be enabled or disabled as a whole, perhaps a parent of theses list items isn't visible.
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {

    private final Object _key;
    private final List<IContent> _contentList;
    private final IContentLifecycle.ReadyState _readyState;
    private final int _readyStateOrdinal;
    private final ContentReadyListener _listener;
    /**
     * Invariant while enabled: every listed item is in exactly one of the pending or ready sets,
     * and content counts as shown only when pending is empty.
     */
    private final Set<IContent> _pendingContent = new HashSet<>();
    private final Set<IContent> _readyContent = new HashSet<>();
    private final ThreadUtils _threadUtils;
    private boolean _enabled = true;

    private boolean _contentShown = false;

    /**
     * @param key         passed through to onShowContent/onHideContent callbacks in listener
     * @param contentList contentList to listen for ready state on
     * @param listener    callbacks triggered when content ready/not based on preconditions
     * @param readyState  minimum readyState required for an IContent, each must be >= readyState
     */
    public ContentReadyHandler(
            Object key,
            List<IContent> contentList,
            ContentReadyListener listener,
            IContentLifecycle.ReadyState readyState,
            ThreadUtils threadUtils) {

        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        // An empty list leaves pending empty, so onShowContent fires immediately from the
        // constructor.
        for (IContent item : contentList) {
            if (item.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(item);
            } else {
                _pendingContent.add(item);
            }
            // The handler subscribes during construction and runs its first update before the
            // constructor returns, so the listener can be called before the caller holds the
            // handler.
            item.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }
        updateContentShown();
    }

    public void setEnabled(boolean e) {
        if (_enabled != e) {
            _enabled = e;
            for (IContent item : _contentList) {
                if (_enabled) {
                    // Re-enabling recomputes each item's state from scratch, because changes while
                    // disabled were never received.
                    if (item.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(item);
                        _pendingContent.remove(item);
                    } else {
                        _pendingContent.add(item);
                        _readyContent.remove(item);
                    }
                    item.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else {
                    // Disabling unsubscribes from every item and clears both sets but leaves the
                    // shown flag and fires no hide callback; the listener keeps its last state
                    // until re-enabled.
                    item.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }
            if (_enabled) {
                updateContentShown();
            }
        }
    }

    /**
     * Called by ReadyState state change observable
     */
    @Override
    public void onDispatch(final IContent data) {
        // re-dispatch on the UI thread when called from a background thread
        if (!_threadUtils.isMainThread()) {
            // Posting to the UI thread keeps set changes and listener callbacks on a single
            // thread, so the sets need no locking.
            _threadUtils.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        onDispatch(data);
                    }
                });
            return;
        }

        // Dispatches that arrive while disabled are dropped; setEnabled(true) re-reads the current
        // state instead.
        if (_enabled) {
            IContentLifecycle.ReadyState contentReadyState = data.getLifecycleDelegate().getReadyState();
            // The readiness test compares enum ordinals, so this depends on ReadyState constants
            // being declared from least to most ready.
            if (contentReadyState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            } else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }

            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                _key,
                contentReadyState,
                _readyState,
                _pendingContent.size(),
                _readyContent.size(),
                data.getClass().getSimpleName(),
                data instanceof IOverlayView ? ((IOverlayView) data).getData().id : null);

            updateContentShown();
        }
    }

    private void updateContentShown() {
        // Callbacks fire only on transitions: repeated updates in the same state notify the
        // listener no more than once.
        if (_pendingContent.isEmpty()) {
            // all content ready: show
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else {
            // some content pending: hide
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }

    public interface ContentReadyListener {

        void onShowContent(Object key);

        void onHideContent(Object key);
    }
}
