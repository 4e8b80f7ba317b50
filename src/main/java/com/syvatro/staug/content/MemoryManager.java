/*
 * Budgets memory for loaded content in passes and reacts to out-of-memory errors. A caller
 * brackets each pass with startMemoryPass and endMemoryPass and reports content with addContent or
 * removeContent in between. addContent adds the content's estimate to a running total and says
 * whether the total stays under 40% of the device maximum. onOutOfMemory shrinks the loading
 * windows the first time and later retries only in-view content. Both it and
 * onLifecycleWindowsInvalidated post a runnable that dispatches the invalidate signal on the UI
 * thread.
 */
package com.syvatro.staug.content;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.delegates.IContentLifecycle.LifecycleState;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager {

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    private boolean _memoryUpdateActive = false;
    private boolean _loadWindowsDecreased = false;
    private int _reservedMemory = 0;
    private boolean _inViewContentCanFit = true;
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;

    /**
     * Content already reported out of memory, so a repeat report for it is ignored; only
     * onLifecycleWindowsInvalidated clears this set.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<>();

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

    @Inject
    public MemoryManager(SignalFactory signalFactory) {
        // Fields are injected here, before the lines below read _deviceUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();

        // Example: a getMaxMemory of 256 gives 268,435,456, and 0.4 of that, truncated to an int,
        // gives a reserved cap of 107,374,182.
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        _maxReservedMemory = (int) (_maxDeviceMemory * .4f);
    }

    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    /**
     * Synchronized with endMemoryPass, so two passes cannot both set the active flag; starting
     * while a pass is still active throws.
     */
    public synchronized void startMemoryPass() {
        if (_memoryUpdateActive) {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }
        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    public boolean addContent(IContent content, WindowLocation windowLocation, LifecycleState lifecycle) {
        // Once IN_VIEW content has overflowed the cap in this pass, only more IN_VIEW content may
        // be added; anything else throws until startMemoryPass resets the flag.
        if (!_inViewContentCanFit && lifecycle != LifecycleState.IN_VIEW) {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        boolean canfit = false;

        int memoryToAdd = content.getMemoryEstimate(lifecycle);
        // The estimate stays reserved even when this returns false; only removeContent subtracts
        // it again.
        _reservedMemory += memoryToAdd;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d",
            _reservedMemory, _maxReservedMemory,
            windowLocation, lifecycle, content.getClass().getSimpleName(),
            memoryToAdd);

        // Example: with a cap of 100 and 90 reserved, adding 20 makes 110, so the method returns
        // false. If that add was IN_VIEW, it also blocks later non-IN_VIEW adds in this pass.
        if (_reservedMemory > _maxReservedMemory) {
            if (lifecycle == LifecycleState.IN_VIEW) {
                _inViewContentCanFit = false;
            }
        } else {
            canfit = true;
        }

        return canfit;
    }

    public void removeContent(IContent content, WindowLocation windowLocation, LifecycleState lifecycle) {
        int memoryToRemove = content.getMemoryEstimate(lifecycle);
        _reservedMemory -= memoryToRemove;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d",
            _reservedMemory, _maxReservedMemory,
            windowLocation, lifecycle, content.getClass().getSimpleName(),
            memoryToRemove);
    }

    public synchronized void endMemoryPass() {
        if (!_memoryUpdateActive) {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory,
            _maxReservedMemory);

        _memoryUpdateActive = false;
    }

    public synchronized boolean isMemoryPassActive() {
        return _memoryUpdateActive;
    }

    public synchronized void onOutOfMemory(Object content, LifecycleState lifecycleState) {
        boolean retryInvalidation = true;
        long retryDelay = 0;
        if (_outOfMemoryContent.contains(content)) {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, content);
        } else {
            _outOfMemoryContent.add(content);
            // This is the first new out-of-memory since the last invalidation, so every window
            // except IN_VIEW is set to OUTSIDE and the retry is posted with no delay.
            if (!_loadWindowsDecreased) {
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, content);
                _loadWindowsDecreased = true;

                for (WindowLocation windowLocation : WindowLocation.values()) {
                    if (windowLocation != WindowLocation.IN_VIEW) {
                        windowLocation.setLifecycleState(LifecycleState.OUTSIDE);
                    }
                }
            } else {
                // Windows were already decreased: only retry loading for content that is in view
                if (lifecycleState == LifecycleState.IN_VIEW) {
                    retryInvalidation = true;
                    retryDelay = 3000;
                    DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.",
                        lifecycleState, content.getClass().getSimpleName(), retryDelay);
                } else {
                    retryInvalidation = false;
                    DpsLog.d(DpsLogCategory.MEMORY,
                        "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, content);
                }
            }

            if (retryInvalidation) {
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, retryDelay, true);
            }
        }
    }

    public synchronized void onLifecycleWindowsInvalidated() {
        for (WindowLocation windowLocation : WindowLocation.values()) {
            // Restores every window, then forgets both the decrease and the reported content, so
            // the next out-of-memory again shrinks the windows first.
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
