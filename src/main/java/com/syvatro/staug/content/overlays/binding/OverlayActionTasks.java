/*
 * Turns a tree of overlay actions into Runnables and defines how they run. createTaskForAction
 * dispatches on the action's class; group tasks call the same factory for each child in their
 * constructors, building the whole tree up front. Sequence groups run their children in order on
 * the calling thread, while parallel groups hand them to an injected BackgroundExecutor.
 * Cancellation travels as a CancellationException: sleeps, delegate waits and latch waits turn an
 * interrupt or a cancel() into one, and group loops catch it to stop. Child actions inside groups
 * get a blocking delegate that waits for the target to call done or cancel, while top-level simple
 * actions return at once.
 */
package com.syvatro.staug.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.analytics.UrlDestination;
import com.syvatro.staug.content.overlays.IOverlayView;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.BaseOverlayAction;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.OpenLinkAction;
import com.syvatro.staug.foliomodel.OverlayAction;
import com.syvatro.staug.foliomodel.OverlayActionGroup;
import com.syvatro.staug.foliomodel.SleepOverlayAction;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.utils.ExternalIntentHandler;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.UriUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class OverlayActionTasks {
    /**
     * Adds await and isCanceled to the delegate handed to a target, so SimpleActionTask can block
     * after executeAction and then convert a cancel into an exception.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        void await();

        boolean isCanceled();
    }

    /**
     * isSubAction is false only for the root action and true for every child built by a group
     * constructor; it ends up choosing the blocking or non-blocking delegate in SimpleActionTask.
     * The first matching instanceof branch wins, so the special action classes are tested before
     * the general OverlayAction case.
     */
    private static Runnable internalCreateTaskForAction(BaseOverlayAction action, IOverlayView sender,
                                                        String overlayId, OnEventOverlayBinding.Type typeOfEvent,
                                                        OverlayBindingActionService bindingService,
                                                        boolean isSubAction) {
        Runnable result = null;
        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                // A parallel group with exactly one child and a loop count of one is unwrapped into
                // that child's own task, keeping isSubAction, so no executor hop is needed.
                if (group.actions != null && group.actions.size() == 1 && group.loopCount == 1) {
                    return internalCreateTaskForAction(group.actions.get(0), sender, overlayId,
                            typeOfEvent, bindingService, isSubAction);
                } else {
                    result = new ParallelActionTask(group, sender, overlayId, typeOfEvent,
                            bindingService);
                }
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                result = new SequenceActionTask(group, sender, overlayId, typeOfEvent,
                        bindingService);
            }
        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleepAction = (SleepOverlayAction) action;

            // A non-positive loop count counts as one pass. For example, timeInMs 200 with
            // loopCount 3 gives one 600 ms sleep, and with loopCount 0 it gives 200 ms.
            int loopCount = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;

            result = new SleepActionTask(sleepAction.timeInMs * loopCount);
        } else if (action instanceof OpenLinkAction) {
            result = new OpenLinkActionTask((OpenLinkAction) action, overlayId);
        } else if (action instanceof OverlayAction) {
            result = new SimpleActionTask((OverlayAction) action, sender, typeOfEvent,
                    bindingService, isSubAction);
        }

        // null comes back for a null action, an unhandled class, or a group whose type is neither
        // PARALLEL nor SEQUENCE. Group constructors skip such nulls, so callers of this method
        // must also handle null.
        if (result == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS,
                    "Asked to create unsupported action %s",
                    action != null ? action.getClass().getName() : "null");
        }

        return result;
    }

    /**
     * The root task is built with isSubAction false, so a top-level simple action does not wait
     * for its target to finish.
     */
    public static Runnable createTaskForAction(BaseOverlayAction action, IOverlayView sender,
                                               String overlayId, OnEventOverlayBinding.Type typeOfEvent,
                                               OverlayBindingActionService bindingService) {
        return internalCreateTaskForAction(action, sender, overlayId, typeOfEvent, bindingService,
                false);
    }

    /**
     * Hands every child task to the background executor and, unless the group repeats forever,
     * returns without waiting for them, so a sequence that contains this group moves on at once.
     */
    public static class ParallelActionTask implements Runnable {

        @Inject
        BackgroundExecutor _backgroundExecutor;
        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<>();

        ParallelActionTask(OverlayActionGroup group, IOverlayView sender, String overlayId,
                           OnEventOverlayBinding.Type typeOfEvent, OverlayBindingActionService bindingService) {
            // Injection happens before the children are built; run needs _backgroundExecutor to be
            // non-null.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;

            // group.actions must be non-null here, because it is iterated without a check.
            for (BaseOverlayAction action : _group.actions) {
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, typeOfEvent,
                        bindingService, true);
                // Unsupported children are dropped, so _tasks can be shorter than group.actions.
                // If every child is dropped, run only logs.
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loop count repeats forever, each round waiting for its children,
                    // ending only when a CancellationException escapes runActionsAndWait. A loop
                    // count of 0 runs nothing.
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActionsAndWait();
                        }
                    } else {
                        // In this branch each round only submits work. For example, loopCount 2
                        // with three children queues six child runs and returns without waiting
                        // for any of them.
                        int loops = _group.loopCount;
                        while (loops > 0) {
                            runActions();
                            loops--;
                        }
                    }
                } catch (CancellationException ex) {
                    //no-op
                }
            }

            // This is logged whether the loops finished, were canceled, or had no tasks to run.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        private void runActionsAndWait() throws CancellationException {
            // The latch starts at the number of children. Each wrapper counts down in finally, so
            // a child that throws still releases the waiting thread.
            final CountDownLatch latch = new CountDownLatch(_tasks.size());
            // A one-element array lets the anonymous wrappers record a cancel. It is read only
            // after latch.await returns, and the latch orders the workers' writes before that
            // read.
            final boolean[] canceled = new boolean[1];
            for (Runnable task : _tasks) {
                final Runnable localTask = task;
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            localTask.run();
                        } catch (CancellationException ex) {
                            canceled[0] = true;
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt of the waiting thread becomes a cancellation, which is the other
                // way to end the endless loop in run.
                throw new CancellationException();
            }
            // One canceled child ends the group, but only after all its siblings of this round
            // have finished.
            if (canceled[0]) {
                throw new CancellationException();
            }
        }

        /**
         * Nothing is awaited here, so a CancellationException thrown by a child surfaces on an
         * executor thread, not in this method.
         */
        private void runActions() throws CancellationException {
            for (Runnable task : _tasks) {
                final Runnable localTask = task;

                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        localTask.run();
                    }
                });
            }
        }
    }

    /**
     * Runs its children one after another on the calling thread. Because the children were built
     * as sub-actions, each simple child blocks until its target reports done or cancel before the
     * next one starts.
     */
    private static class SequenceActionTask implements Runnable {
        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<>();

        SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String overlayId,
                           OnEventOverlayBinding.Type typeOfEvent, OverlayBindingActionService bindingService) {
            _group = group;

            for (BaseOverlayAction action : _group.actions) {
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, typeOfEvent,
                        bindingService, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats until some child throws CancellationException;
                    // a loopCount of 0 runs nothing.
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        int loops = _group.loopCount;
                        while (loops > 0) {
                            runActions();
                            loops--;
                        }
                    }
                } catch (CancellationException ex) {
                    //no-op
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            // A CancellationException from any child skips the rest of this round and all later
            // rounds; run catches it.
            for (Runnable runnable : _tasks) {
                runnable.run();
            }
        }
    }

    /**
     * Captures the link and its confirmation flag when built, then on run picks a handler by URI
     * scheme on the UI thread: filesystem resolution, in-app navigation, or an external intent.
     */
    public static class OpenLinkActionTask implements Runnable {
        @Inject
        NavigationController _navigationController;

        @Inject
        TrackerService _trackerService;

        @Inject
        ExternalIntentHandler _externalIntentHandler;

        @Inject
        FileUtils _fileUtils;

        @Inject
        FolioViewModel _folioViewModel;

        private final Uri _uri;
        private final String _overlayId;
        private final boolean _requestConfirmation;

        OpenLinkActionTask(OpenLinkAction action, String overlayId) {
            _uri = action.uri;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;

            // Injection comes after the plain fields are set; the posted runnable in run uses
            // every injected field.
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        @Override
        public void run() {
            Activity activity = MainApplication.getCurrentActivity();
            // Without a current activity the link is dropped and nothing is tracked.
            if (activity == null) {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open link because the currentActivity is null");
                return;
            }
            // The handling is posted to the activity's UI thread, so the dialog is built there;
            // run itself returns before the link is handled, so an enclosing sequence moves on
            // immediately.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String scheme = _uri.getScheme();
                    // With no scheme, the URI string is resolved against the root of the current
                    // folio taken from the view model.
                    if (scheme == null) {
                        // handle case for absolute link to a location in the file system
                        _fileUtils.handleAbsoluteHtmlResourcesLink(_uri.toString(), _folioViewModel.getCurrentFolio().getRoot());
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

                        _navigationController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

                        _navigationController.handleGoToUri(_uri);
                    } else {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

                        // The URL click is recorded before any confirmation, so it counts even if
                        // the user later cancels the dialog.
                        if (UriUtils.isHttpUri(_uri)) {
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
                        }
                        if (_requestConfirmation) {
                            // The current activity is looked up again at dialog time rather than
                            // reusing the one captured in run; if it is gone, the link is logged
                            // and not opened.
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if (currentActivity != null) {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(currentActivity);
                                builder.setTitle(R.string.title_external_link);
                                builder.setMessage(R.string.title_external_link_message);
                                builder.setPositiveButton(R.string.button_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                _externalIntentHandler.handleUri(_uri);
                                            }
                                        });
                                // A null listener means Cancel just dismisses the dialog without
                                // opening the link.
                                builder.setNegativeButton(R.string.button_cancel, null);
                                builder.create().show();
                            } else {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        } else {
                            _externalIntentHandler.handleUri(_uri);
                        }
                    }
                }
            });
        }
    }

    /**
     * Blocks the current thread for the precomputed total time.
     */
    private static class SleepActionTask implements Runnable {
        private int _timeInMs;

        SleepActionTask(int milliseconds) {
            _timeInMs = milliseconds;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                // An interrupt while sleeping becomes a CancellationException, which makes an
                // enclosing group stop all its remaining work.
                throw new CancellationException();
            }
        }
    }

    /**
     * Runs one action on a resolved target view. _forGroup decides whether the calling thread
     * waits for the target to report completion.
     */
    private static class SimpleActionTask implements Runnable {
        private final OverlayBindingActionService _bindingService;
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final OnEventOverlayBinding.Type _event;
        private final boolean _forGroup;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type typeOfEvent,
                         OverlayBindingActionService bindingService, boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = typeOfEvent;
        }

        @Override
        public void run() {
            IOverlayActionTarget target = resolveTarget();

            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            ActionTaskDelegate delegate;
            if (_forGroup) {
                // Inside a group the thread blocks until the target calls done or cancel. If the
                // target calls neither, the thread waits until it is interrupted.
                delegate = new BlockingDelegate();
            } else {
                delegate = new NonBlockingDelegate();
            }

            target.executeAction(_action, delegate, _event);

            delegate.await();

            // A canceled action throws here so the enclosing sequence or parallel group stops.
            if (delegate.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget target = null;

            // With an article and a target id, the action goes to the overlay found by that id.
            // For example, a null target id falls through to the sender itself, and a null article
            // also uses the sender.
            if (_sender.getArticle() != null && _action.target != null) {
                //lets try to find target object to dispatch event onto
                View rootView = _bindingService.getOverlayById(_sender.getArticle(), _action.target);

                // A found view that does not implement IOverlayActionTarget yields null, and run
                // then skips the action.
                if (rootView instanceof IOverlayActionTarget) {
                    target = (IOverlayActionTarget) rootView;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                target = (IOverlayActionTarget) _sender;
            }

            return target;
        }
    }

    /**
     * Every method is a no-op and isCanceled is always false, so a top-level action neither blocks
     * nor throws for cancellation.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void done() {

        }

        @Override
        public void await() {

        }

        @Override
        public void cancel() {

        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * A one-shot latch: the first call to done or cancel releases await, and later calls have no
     * further effect on it.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {
        private volatile boolean _canceled = false;
        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            // The flag is set before the latch is released, in the same synchronized block as the
            // synchronized isCanceled. A thread woken from await therefore sees the cancel.
            synchronized (this) {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }

    }
}
