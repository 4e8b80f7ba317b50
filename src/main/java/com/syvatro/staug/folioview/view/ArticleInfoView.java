/*
 * Shows an article's kicker, title, author and description with a download status line and a
 * progress bar, and follows the article's download through signal handlers. setArticle fills the
 * fields and, if a PartDownload already exists, attaches handlers and replays its current state
 * and progress. When the view gets focus (distance 0), a task runs 300 ms later on the injected
 * executor; it waits for a part download, resumes a paused or failed folio download and
 * prioritizes this article. Losing focus, or the part download being removed, detaches the
 * handlers, and handler changes to the status text are posted to the view's thread.
 */
package com.syvatro.staug.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.operation.BaseFolioDownload;
import com.syvatro.staug.library.operation.FolioDownload;
import com.syvatro.staug.library.operation.FolioDownloadProgress;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationState;
import com.syvatro.staug.library.operation.PartDownload;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.signal.Signal;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * The view that shows download information (status and progress bar) before its content is ready (when downloading). It also kick-off "download part"
 * command by dwelling on the object for a preset amount of time (e.g. 300 millisecond).
 */
public class ArticleInfoView extends LinearLayout {

    /**
     * Both strings are read in field initializers, which run inside each constructor after the
     * super call, so getResources already has a context.
     */
    final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.waiting_to_download);
    final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.initializing_download);

    private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;

    /**
     * The current value of download progress between 1 and 100 (0 means that we have not initialized).
     */
    private int _downloadPercent = 0;

    /**
     * Both views are looked up in initContentView, so every handler that touches them relies on
     * setArticle having run first.
     */
    private TextView _downloadState;
    private ProgressBar _progressBar;

    /**
     * Runs once the view has stayed in focus for a while: hooks up to the article download, resumes a paused or failed
     * folio download and moves this article to the front of it.
     */
    Runnable _dwellingRunnable = new Runnable() {

        @Override
        public void run() {

            // Listening starts before the operation is read, so a PartDownload set on the article
            // after this point still reaches _articleChangeHandler.
            _article.getChangedSignal().add(_articleChangeHandler);
            Operation operation = _article.getCurrentStateChangingOperation();
            // Only a live PartDownload counts: a suspended or cancelled one falls to the else
            // branch, which shows the waiting text and keeps listening for a new operation.
            if (operation instanceof PartDownload && !operation.isSuspended() && !operation.isCancelled()) {
                _article.getChangedSignal().remove(_articleChangeHandler);
                PartDownload download = (PartDownload) operation;
                addSignalHandlers(download);
                // Calling the state handler directly shows the current state at once; for example,
                // a download that already FAILED with a ViewerException shows its message without
                // waiting for another state change.
                _articleDownloadStateChangeHandler.onDispatch(download);
            } else {
                // This task runs on the executor's thread, so the TextView is changed through post
                // on the view's thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        _downloadState.setText(WAITING_TO_DOWNLOAD);
                        _downloadState.setVisibility(VISIBLE);
                    }
                });
            }

            // Whatever happened above, the folio download is listened to for failure, restarted if
            // it is PAUSED or FAILED, and asked to prioritize this article.
            Operation folioDownloadOperation = _article.getFolio().getCurrentStateChangingOperation();
            if (folioDownloadOperation instanceof FolioDownload) {
                ((FolioDownload) folioDownloadOperation).getWorkDoneSignal().add(_folioDownloadDoneHandler);
                if (folioDownloadOperation.getState()==OperationState.PAUSED || folioDownloadOperation.getState()==OperationState.FAILED){
                    folioDownloadOperation.resume();
                }
                ((FolioDownload) folioDownloadOperation).prioritizeArticle(_article);
            } else {
                DpsLog.e(LOG_CAT, "folio download cannot be null unless ArticleInfoView is alive.");
            }

        }
    };

    /**
     * Shows the user-facing message of a folio download that ended FAILED with a ViewerException;
     * other states, other errors or a null message leave the view unchanged. It is added in the
     * dwell task and removed by removeFolioDownloadDoneHandler.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            if (operation.getState() == OperationState.FAILED){
                Throwable t = operation.getThrowable();
                if (t instanceof ViewerException){
                    final String msg = ((ViewerException) t).getUserFacingErrorMessage();
                    if (msg != null){
                        ArticleInfoView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                _downloadState.setText(msg);
                                _downloadState.setVisibility(VISIBLE);
                            }
                        });
                    }
                }
            }
        }
    };

    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            PartDownload.Progress progress = operation.getProgress();
            // percent value is between 0 and 100
            int percent = (int) (progress.getBytesDownloaded() * 100L / progress.getTotalBytes());
            // The multiply is done in long before dividing, and division truncates: 1023 of 2048
            // bytes gives 102300 / 2048 = 49, and the bar is touched only when that whole number
            // changes.
            if (percent != _downloadPercent) {
                if (_downloadPercent == 0 || _downloadState.getVisibility() == View.VISIBLE) {
                    // Only post when first initialized or need to hide the download state first.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            _downloadState.setVisibility(View.INVISIBLE);
                            _progressBar.setVisibility(View.VISIBLE);
                        }

                    });
                }

                _downloadPercent = percent;
                // Below 100 the bar shows the value; at 100 it turns indeterminate until the
                // removal signal detaches this handler.
                if (_downloadPercent < 100) {
                    _progressBar.setIndeterminate(false);
                    // Update progress bar.
                    _progressBar.setProgress(_downloadPercent);
                } else {
                    // When download is done, go to indeterminate mode.
                    _progressBar.setIndeterminate(true);
                }
            }
        }
    };

    /**
     * Logs every state change and, for FAILED with a ViewerException, posts the user-facing
     * message to the status text; it is also called directly to replay the current state when
     * handlers are first attached.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {

        @Override
        public void onDispatch(Operation<PartDownload.Progress> operationStateChange) {
            DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article, operationStateChange.getState().toString());
            if (operationStateChange.getState() == OperationState.FAILED){
                Throwable t = operationStateChange.getThrowable();
                if (t instanceof ViewerException){
                    final String errorMsg = ((ViewerException) t).getUserFacingErrorMessage();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            _downloadState.setText(errorMsg);
                            _downloadState.setVisibility(VISIBLE);
                        }
                    });
                }
            }
        }
    };

    /**
     * Runs when the part download signals removal: detaches the three part handlers from that
     * download and stops listening to the folio download.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            removeSignalHandlers((PartDownload) operation);
            DpsLog.d(LOG_CAT, "article (%s) download is done", _article);
            removeFolioDownloadDoneHandler();
        }
    };

    /**
     * The folio's operation is read at call time, so the handler is removed only if that operation
     * is still a BaseFolioDownload; a null folio or another kind of operation removes nothing.
     */
    private void removeFolioDownloadDoneHandler() {
        Folio folio = _article.getFolio();
        if (folio != null) {
            Operation folioOperation = folio.getCurrentStateChangingOperation();
            if (folioOperation instanceof BaseFolioDownload) {
                ((BaseFolioDownload) folioOperation).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
            }
        }
    }

    /**
     * Waits for the article's currentStateChangingOperation property to become a PartDownload,
     * then attaches the download handlers, shows the initializing text and unregisters itself, so
     * it acts once per registration. Other properties and non-PartDownload values are ignored.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changeList) {
            for (PropertyChange<Article> articlePropertyChange : changeList) {
                if (articlePropertyChange.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation operation = (Operation) articlePropertyChange.getNewValue();
                    if (operation instanceof PartDownload) {
                        addSignalHandlers((PartDownload) operation);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                _downloadState.setText(INITIALIZE_DOWNLOAD);
                                _downloadState.setVisibility(VISIBLE);
                            }
                        });
                        _article.getChangedSignal().remove(_articleChangeHandler);
                        DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.", _article);
                    }
                }
            }
        }
    };

    public ArticleInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Injection happens in the constructor so _executor is set before
        // setDistanceFromFocusArticle can schedule with it.
        bootstrapInjection(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bootstrapInjection(context);
    }

    @Inject
    ScheduledExecutorService _executor;

    /**
     * Handle of the most recently scheduled dwell task, kept so removeContent can cancel it before
     * it runs.
     */
    ScheduledFuture<?> _future;

    private void bootstrapInjection(Context context) {
        // The cast requires the application context to be a MainApplication; any other type throws
        // ClassCastException.
        MainApplication application = (MainApplication) context.getApplicationContext();
        application.getApplicationGraph().inject(this);
    }

    private Article _article;

    /**
     * Sets the article shown by this view and fills in its text fields.
     */
    public void setArticle(Article article) {
        _article = article;
        initContentView();
    }

    private void initContentView() {
        // Children are found by id, so the layout's children must exist when setArticle is called.
        _downloadState = (TextView) findViewById(R.id.download_state);
        _progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        ((TextView) findViewById(R.id.kicker)).setText(_article.getKicker());
        ((TextView) findViewById(R.id.title)).setText(_article.getTitle());
        ((TextView) findViewById(R.id.author)).setText(_article.getAuthor());
        ((TextView) findViewById(R.id.description)).setText(_article.getDescription());

        // An already running download gets its handlers attached, and its state and progress are
        // replayed so the view starts in step with it.
        Operation operation = _article.getCurrentStateChangingOperation();
        if (operation instanceof PartDownload) {
            addSignalHandlers((PartDownload) operation);
            _articleDownloadStateChangeHandler.onDispatch((PartDownload) operation);
            _articleDownloadProgressHandler.onDispatch((PartDownload) operation);
        }

        DpsLog.d(LOG_CAT, "==============================================");
        DpsLog.d(LOG_CAT, "| article: %s", _article);
        DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
        DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
        DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
        DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
        DpsLog.d(LOG_CAT, "==============================================");
    }

    /**
     * Cancels the pending dwell task and detaches the handlers from the article download.
     */
    public void removeContent() {
        if (_future != null) {
            // cancel(false) stops the dwell task only if it has not started; a task already
            // running is allowed to finish.
            _future.cancel(false);
        }
        // _article is used without a null check, so setArticle must have been called first.
        Operation operation = _article.getCurrentStateChangingOperation();
        if (operation instanceof PartDownload) {
            removeSignalHandlers((PartDownload) operation);
        }
        // The change and folio handlers are removed too, covering the case where the dwell task
        // ran but no PartDownload ever appeared.
        _article.getChangedSignal().remove(_articleChangeHandler);
        removeFolioDownloadDoneHandler();
    }

    public void setDistanceFromFocusArticle(int distance) {
        if (distance == 0) {
            // Each call with distance 0 schedules a new task and replaces _future, so only the
            // latest one can be cancelled by removeContent.
            _future = _executor.schedule(_dwellingRunnable, 300 /* 300ms */, TimeUnit.MILLISECONDS);
            Operation operation = _article.getCurrentStateChangingOperation();
            if (operation instanceof PartDownload){
                addSignalHandlers((PartDownload) operation);
            }
        } else {
            // Any non-zero distance tears down the dwell task and all handlers.
            removeContent();
        }
    }

    /**
     * Registers the same three handler instances on the state, progress and removal signals;
     * removeSignalHandlers undoes exactly these.
     */
    private void addSignalHandlers(PartDownload download) {
        download.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
        download.getProgressSignal().add(_articleDownloadProgressHandler);
        download.getRemovedSignal().add(_articleDownloadDoneHandler);
    }

    /**
     * Must be given the same PartDownload the handlers were added to, or they stay attached to the
     * original one.
     */
    private void removeSignalHandlers(PartDownload download) {
        download.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
        download.getProgressSignal().remove(_articleDownloadProgressHandler);
        download.getRemovedSignal().remove(_articleDownloadDoneHandler);
    }
}
