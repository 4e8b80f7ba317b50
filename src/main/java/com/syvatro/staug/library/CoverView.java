package com.syvatro.staug.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.adobe.widget.ProgressBar;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.library.operation.BaseFolioDownload;
import com.syvatro.staug.library.operation.FolioArchive;
import com.syvatro.staug.library.operation.FolioDownload;
import com.syvatro.staug.library.operation.FolioDownloadProgress;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationState;
import com.syvatro.staug.library.preview.FolioPreviewProvider;
import com.syvatro.staug.library.preview.PreviewDescriptor;
import com.syvatro.staug.library.preview.PreviewLoadPriority;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.purchasing.PurchasingActivity;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.AlertUtils;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.UiUtils;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * View for displaying a cover.
 */
public class CoverView extends ViewGroup implements PopupMenu.OnMenuItemClickListener {

    /**
     * Should clicking on and touching the view result in the selector being drawn.
     */
    private boolean _selectionEnabled = true;

    /**
     * Reference to the folio view metadata.
     */
    private Folio _folio;

    /**
     * The width of the cover.
     */
    private int _coverWidth = 0;

    /**
     * The height of the cover.
     */
    private int _coverHeight = 0;

    /**
     * Lock for preview pipeline.
     */
    private final Object _previewLoadLock = new Object();

    /**
     * Lock for attach state.
     */
    private final Object _attachLock = new Object();

    /**
     * Request to asynchronously get a preview bitmap.
     */
    private FolioPreviewProvider.RequestFuture _loadPreviewFuture = null;

    /**
     * The reference counted bitmap to display.
     */
    private RefCountedBitmap _previewBitmap = null;

    /**
     * Queue used to build up messages that are posted to main thread.
     */
    private Queue<Runnable> _postQueue = new ConcurrentLinkedQueue<Runnable>();

    /**
     * Android context used for this {@link com.syvatro.staug.library.CoverView}
     */
    private Context _context;

    @Inject
    SettingsService _settingsService;

    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    AlertUtils _alertUtils;

    @Inject
    FolioOpenController _folioOpenController;

    /**
     * The ImageView used to render the cover.
     */
    private ImageView _imageView;

    /**
     * View drawn on top of the cover to highlight it when pressed/selected.
     */
    private Drawable _selector;

    /**
     * Progress bar drawn at bottom of cover.
     */
    private ProgressBar _progressBar;

    /**
     * Visibility set on the cover.
     */
    private int _visibility;

    /**
     * Title under cover.
     */
    private CoverTextView _title;

    /**
     * Detail under cover. For example, price is displayed here.
     */
    private CoverTextView _detail;

    /**
     * Overflow menu button under the cover.
     */
    private ImageButton _overflowButton;

    /**
     * Popup menu to be shown when overflow button is tapped when download in progress.
     */
    private PopupMenu _menuForDownloading;

    /**
     * Popup menu to be shown when overflow button is tapped and folio is installed.
     */
    private PopupMenu _menuForInstalled;

    /**
     * View drawn on top of the corner of the cover for staging folios.
     */
    private ImageView _stageBadgeView;

    /**
     * Creates a new CoverView.
     *
     * @param context used to create the view.
     * @param attrs set of attributes that should be associated with the view.
     */
    public CoverView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context android's runtime environment information.
     * @param attrs set of attributes that should be associated with the view.
     * @param defStyleAttr The resource identifier for the default set of attributes to merge into the view.
     */
    public CoverView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    /**
     * determine progress and set it in progress bar.
     */
    private void setDeterminateProgress() {
        if (this._folio != null) {
            final Operation operation = this._folio.getCurrentStateChangingOperation();

            if (operation instanceof BaseFolioDownload) {
                final int normalizedProgress = this.normalizeProgress(((BaseFolioDownload) operation).getProgress());

                // Only values strictly between 0 and 1000 get the determinate drawable; 0, 1000
                // and anything out of range (such as a zero total) fall back to indeterminate.
                if (normalizedProgress > 0 && normalizedProgress < 1000) {
                    this._progressBar.setIndeterminate(false);
                    this._progressBar.setProgressDrawable(this._context.getResources().getDrawable(R.drawable.progressbar_book_determinate));
                    this._progressBar.setMax(1000);
                    this._progressBar.setProgress(normalizedProgress);
                } else {
                    this._progressBar.setIndeterminate(true);
                }
            }
        }
    }

    /**
     * Convenience method to reduce constructor code.
     *  @param context used to create the view.
     * @param attrs set of attributes that should be associated with the view.
     */
    private void init(final Context context, final AttributeSet attrs) {

        final MainApplication app = (MainApplication) context.getApplicationContext();
        app.getApplicationGraph().inject(this);

        this.processAttributes(context, attrs);

    }

    /**
     * Convenience method to reduce constructor code.
     *
     * @param context used to create the view.
     * @param attrs set of attributes that should be associated with the view.
     */
    private void processAttributes(final Context context, final AttributeSet attrs) {

        // Collecting context and attributes into the key references
        this._context = context;

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        this._selector = this._context.getResources().getDrawable(a.getResourceId(0, R.drawable.selectable_background));
        a.recycle();
    }

    /**
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        this._selector.setCallback(this);

        this._imageView = (ImageView) this.findViewById(R.id.library_cover_image);
        this._progressBar = (ProgressBar) this.findViewById(R.id.library_cover_progress);
        this._title = (CoverTextView) this.findViewById(R.id.library_cover_title);
        this._detail = (CoverTextView) this.findViewById(R.id.library_cover_detail);
        this._overflowButton = (ImageButton) this.findViewById(R.id.library_cover_overflow);
        this._overflowButton.setVisibility(View.INVISIBLE);
        this._stageBadgeView = (ImageView) this.findViewById(R.id.library_stage_badge);

        this._overflowButton.setOnClickListener(this._overflowButtonOnClickListener);
    }

    /**
     * Calculates the height for the preview image with width of _coverWidth, based on the TargetDimensions.
     *
     * @return The calculated height.
     */
    private int calculateCoverHeight() {
        final TargetDimension targetDimension = this._folio.getTargetDimensions();
        int coverHeight;

        if (null != targetDimension) {
            // Scales the target size to the cover width. For example a narrow side of 768 and wide
            // side of 1024 with a cover width of 384 gives ratio 2.0 and height 512.
            final double ratio = targetDimension.narrowDimension / (double) this._coverWidth;
            coverHeight = (int) (targetDimension.wideDimension / ratio);
        } else {
            // Without target dimensions the cover uses a 16:9 portrait shape, e.g. width 360 gives
            // height 640.
            coverHeight = (int) (this._coverWidth * 1.7777777777777777d);
        }

        return coverHeight;
    }

    /**
     * Sets coverWidth to new value, reloads cover.
     * Does nothing if the new and current coverWidth are the same.
     *
     * @param coverWidth the width of the cover.
     */
    public synchronized void setCoverWidth(final int coverWidth) {
        // Repeated calls with the same width do nothing, so no preview reload is triggered.
        if (this._coverWidth != coverWidth) {
            this._coverWidth = coverWidth;
            if (null != this._folio) {
                // Calculate cover height if TargetDimension is available
                this._coverHeight = this.calculateCoverHeight();
                this.clearPreview();
                this.loadPreview();
            } else {
                // With no folio the height uses a slightly shorter 16:9 factor than
                // calculateCoverHeight, e.g. width 360 gives 639.
                this._coverHeight = (int)(coverWidth * 1.777);
            }
        }
    }

    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    /**
     * Set the {@link com.syvatro.staug.library.preview.PreviewLoadPriority.PreviewLoadPriorityGenerator}
     * to use to assigned priority for this cover.
     *
     * @param priorityGenerator The generator for the cover.
     */
    public void setLoadPriorityGenerator(final PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator) {
        this._loadPriorityGenerator = priorityGenerator;
    }

    /**
     * Set the folio for this cover.
     *
     * If the folio changes, this cover is updated. After the cover has been updated, the cover image is fetched.
     *
     * @param folio The {@link com.syvatro.staug.model.Folio} used to retrieve cover image.
     *
     */
    public synchronized void setFolio(final Folio folio) {
        if (folio != this._folio) {
            // Reset all the stuff
            this.cleanUpRunnablesAndHandlers();
            this._folio = folio;
            final int visibility = this.getVisibility();
            if (null == this._folio) {

                // To avoid blank placeholders, hide this cover when setting the folio to null.
                if (visibility != INVISIBLE) {
                    this._visibility = INVISIBLE;
                    UiUtils.postVisibility(this, INVISIBLE);
                }

                this.clearPreview();
            } else {

                if (visibility != VISIBLE) {
                    this._visibility = VISIBLE;
                    UiUtils.postVisibility(this, VISIBLE);
                }

                // A zero width would divide by zero in the ratio, so the height waits until
                // setCoverWidth supplies a width.
                if (this._coverWidth != 0) {
                    // Calculate cover height if TargetDimension is available
                    this._coverHeight = this.calculateCoverHeight();
                }

                if (folio.isStage()) {
                    UiUtils.postVisibility(this._stageBadgeView, VISIBLE);
                } else {
                    UiUtils.postVisibility(this._stageBadgeView, INVISIBLE);
                }

                this.invalidate();
                this.requestLayout();

                // Monitor the Folio object for changes that could affect this view.
                this._folio.getChangedSignal().add(this._changeHandler);

                this.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        // Returning true consumes the touch, so while selection is disabled no
                        // click reaches the click listener.
                        return !CoverView.this._selectionEnabled;
                    }
                });

                this.setOnClickListener(this._onClickListener);

                final Operation operation = this._folio.getCurrentStateChangingOperation();

                if (operation instanceof BaseFolioDownload) {
                    final BaseFolioDownload current = (BaseFolioDownload) operation;
                    current.getProgressSignal().add(this._folioProgressHandler);
                    current.getStateChangeSignal().add(this._downloadStateChangeHandler);
                    current.getRemovedSignal().add(this._downloadCompleteHandler);

                    if (OperationState.ACTIVE.equals(current.getState())) {
                        if (FolioDownloadProgress.State.DOWNLOADING.equals(current.getProgress().getState())) {
                            // Download is actively downloading
                            DpsLog.d(DpsLogCategory.DOWNLOAD, "found downloading progress, so posting determinate");
                            this.postIfAttached(this._showDeterminateProgressRunnable);
                        } else {
                            // Download is actively downloading, but not downloading the book itself
                            DpsLog.d(DpsLogCategory.DOWNLOAD, "found nondownloading progress [%s], so posting indeterminate", current.getProgress().getState());
                            this.postIfAttached(this._showIndeterminateProgressRunnable);
                        }
                        // While a download is active the cover only responds to taps if the folio
                        // can already be opened.
                        this._selectionEnabled = this._folio.isViewable();

                    } else {
                        // Download is not active, so show its stopped progress
                        this.postIfAttached(this._disableProgressRunnable);
                        this._selectionEnabled = true;
                    }
                } else if (operation instanceof FolioArchive) {
                    this.postIfAttached(this._showIndeterminateProgressRunnable);
                    this._selectionEnabled = false;
                } else {
                    this.postIfAttached(this._hideProgressRunnable);
                    this._selectionEnabled = true;
                }

                this.postIfAttached(this._updateTitleAndDetailRunnable);
                // The old folio's preview is released before a new one is requested; a request is
                // only made once a width is known.
                this.clearPreview();
                if (this._coverWidth > 0) {
                    this.loadPreview();
                }
            }
        }
    }

    /**
     * Adds a runnable to the posting queue, or to the main thread of
     * this view if this view is attached to the screen.
     *
     * @param runnable Runnable to be run on main thread of the view.
     */
    private void postIfAttached(final Runnable runnable) {
        // Checking _isAttached and queueing under the same lock as onAttachedToWindow and
        // onDetachedFromWindow keeps a runnable from being queued after the queue was drained.
        synchronized (this._attachLock) {
            if (this._isAttached) {
                this.post(runnable);
            } else {
                // Queued runnables run in order when the view is next attached.
                this._postQueue.add(runnable);
            }
        }
    }

    /**
     * Unregisters listeners from model objects, unregisters pending runnables, and removes listeners.
     */
    private void cleanUpRunnablesAndHandlers() {
        if (null != this._folio) {
            // Removes exactly the handlers added in setFolio and the change handler; handlers
            // added for an archive operation are not removed here.
            this._folio.getChangedSignal().remove(this._changeHandler);
            final Operation operation = this._folio.getCurrentStateChangingOperation();

            if (operation instanceof BaseFolioDownload) {
                ((BaseFolioDownload) operation).getRemovedSignal().remove(this._downloadCompleteHandler);
                ((BaseFolioDownload) operation).getProgressSignal().remove(this._folioProgressHandler);
                ((BaseFolioDownload) operation).getStateChangeSignal().remove(this._downloadStateChangeHandler);
            }

            this.setOnTouchListener(null);
            this.setOnClickListener(null);
        }

        // Remove any pending runnables and/or cancel them
        this.removeCallbacks(this._setProgressRunnable);
        this.removeCallbacks(this._updateTitleAndDetailRunnable);

    }

    /**
     * Returns content description of text displayed on this cover.
     *
     * @return content description of text displayed on this cover.
     */
    @Override
    public String getContentDescription() {
        // Magazine Title, Folio Number, Detail String
        final StringBuilder sb = new StringBuilder();
        if (null != this._folio) {
            // Fields are joined by single spaces and null or empty fields are skipped, so an unset
            // folio number leaves no double space.
            for (final String field : new String[]{
                this._folio.getMagazineTitle(),
                this._folio.getFolioNumber(),
                this.getDetailString() }) {
                if (!Strings.isNullOrEmpty(field)) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(field);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the string that appears below the title text, such as purchase or download or progress state.
     *
     * @return  The string that appears below the title text.
     */
    private String getDetailString() {
        String detailString = null;
        if (null != this._folio) {
            final Operation operation = this._folio.getCurrentStateChangingOperation();
            final Resources resources = this.getContext().getResources();

            if (operation instanceof BaseFolioDownload) {
                // INITIALIZED is shown as loading too, so a download that has been queued but not
                // started reads the same as an active one.
                if (operation.isActive() || operation.getState() == OperationState.INITIALIZED) {
                    detailString = resources.getString(R.string.library_text_progress_loading);
                } else if (operation.isPaused() || operation.getState() == OperationState.FAILED) {
                    detailString = resources.getString(R.string.library_cancelled);
                }
            } else if (operation instanceof FolioArchive) {
                detailString = resources.getString(R.string.library_text_progress_deleting);
            } else if (this._folio.isInstalled()) {
                if (this._folio.canUpdate()) {
                    detailString = resources.getString(R.string.library_text_update_to_latest);
                }
            } else {
                // Free beats entitlement, and entitlement beats price, so an entitled folio never
                // shows its price.
                if (this._folio.isFree()) {
                    detailString = resources.getString(R.string.library_download);
                } else if (!Strings.isNullOrEmpty(this._folio.getEntitlementType())) {
                    detailString = resources.getString(R.string.purchase_include);
                } else {
                    detailString = this._folio.getPrice();
                }
            }
        }

        return detailString;
    }

    /**
     * Converts progress to the 1000x scale used by the progress bar.
     *
     * @param progress  The FolioDownloadProgress object.
     *
     * @return The progress using a scale x1000.
     */
    private int normalizeProgress(final FolioDownloadProgress progress) {
        final double totalBytes = progress.getTotalBytes();
        // Bytes downloaded over total bytes, scaled to 0..1000. For example 250 of 1000 bytes
        // gives 250. The division is in double, so a total of zero yields NaN or infinity, which
        // the int cast turns into 0 or Integer.MAX_VALUE.
        return (int)((progress.getBytesDownloaded() / totalBytes) * 1000);
    }

    /**
     * Task to update the image view's preview.
     */
    private FutureTask<Void> _updatePreviewTask = null;

    /**
     * Attempt to update the preview.
     */
    private void attemptToUpdatePreview() {
        synchronized (this._previewLoadLock) {
            // A preview is only posted when there is a bitmap and the view is attached; otherwise
            // onAttachedToWindow or onWindowFocusChanged retries.
            if (null != this._folio && null != this._previewBitmap && this._isAttached) {
                this._updatePreviewTask = this.createUpdatePreviewTask();
                this.post(this._updatePreviewTask);
            }
        }
    }

    /**
     * Creates runnable instance to update the preview image of this cover view.
     * Use this to avoid duplicate code when viewing an already-cached preview or handling
     * bitmap loading from service.
     *
     * @return the FutureTask that updates the preview bitmap.
     */
    private FutureTask<Void> createUpdatePreviewTask() {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                final BitmapDrawable previewDrawable;
                synchronized (CoverView.this._previewLoadLock) {
                    // Rechecked on the main thread because clearPreview may have released the
                    // bitmap between posting and running.
                    if (null != CoverView.this._previewBitmap && CoverView.this._isAttached) {

                        // Create new BitmapDrawable each time with shared underlying Bitmap
                        previewDrawable = new BitmapDrawable(CoverView.this.getResources(), CoverView.this._previewBitmap.getBitmap());

                        if (CoverView.this._imageView.getVisibility() != VISIBLE) {
                            CoverView.this._imageView.setVisibility(VISIBLE);
                        }
                        CoverView.this._imageView.setImageDrawable(previewDrawable);
                    }
                }
            }
        };

        return new FutureTask<Void>(runnable, null);
    }

    /**
     * Clears the image preview from the ImageView.
     */
    private void clearPreview() {
        synchronized (this._previewLoadLock) {
            if (null != this._loadPreviewFuture) {
                this._loadPreviewFuture.getDoneSignal().remove(this._loadDoneHandler);
                DpsLog.d(
                        DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Cover View] [%s] Cancelling task [%s].",
                        android.os.Process.myTid(),
                        this._loadPreviewFuture.getDescriptor(),
                        System.identityHashCode(this._loadPreviewFuture));
                // Cancels the running load and unhooks its done handler first, so a late
                // completion cannot set _previewBitmap after the clear.
                this._loadPreviewFuture.cancel(true);
                this._loadPreviewFuture = null;
            }

            if (null != this._updatePreviewTask) {
                // Removing the callback stops a posted update that has not run yet; the cancel
                // stops one already dequeued from doing its work.
                this._updatePreviewTask.cancel(false);
                this.removeCallbacks(this._updatePreviewTask);
                this._updatePreviewTask = null;
            }

            final RefCountedBitmap bitmapDrawable = this._previewBitmap;
            if (null != bitmapDrawable) {
                // Releases the reference taken in _loadDoneHandler; the field is nulled so the
                // release happens only once.
                bitmapDrawable.release();
                this._previewBitmap = null;
            }
        }
        // Outside the preview lock; this touches the ImageView and so expects the main thread.
        if (this._imageView.getVisibility() != INVISIBLE) {
            this._imageView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Asynchronously load the bitmap, and dispatch an event when done.
     */
    private void loadPreview() {
        // Previews are always requested in portrait.
        final Orientation orientation = Orientation.PORTRAIT;

        if (null != this._folio) {

            if (null != this._folio) {

                // Request bitmap load
                synchronized (this._previewLoadLock) {
                    // Start request, and then listen for signal for completion.
                    this._loadPreviewFuture
                            = this._folioPreviewProvider.getPreviewFuture(new PreviewDescriptor(this._folio, orientation, this._coverWidth),
                            this._loadPriorityGenerator.getNext());
                    this._loadPreviewFuture.getDoneSignal().add(this._loadDoneHandler);
                    DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Cover View] [%s] Requesting preview.", android.os.Process.myTid(), this._loadPreviewFuture.getDescriptor());
                    // The done handler is added before submitting, so a fast completion cannot be
                    // missed.
                    this._folioPreviewProvider.submit(this._loadPreviewFuture);
                }
            }
        }
    }

    /**
     * Sets the folio again, as setFolio does, since the listeners were removed on detach and changes
     * made while detached were not heard.
     */
    private void restoreFolioHandlers() {
        final Folio folio = this._folio;
        this._folio = null;
        this.setFolio(folio);
    }

    private boolean _isAttached = false;

    /**
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {

        // Mark that we are now attached to a window.
        synchronized (this._attachLock) {
            // Set before draining the queue, so runnables posted from other threads go straight to
            // post() instead of into the emptied queue.
            this._isAttached = true;
        }

        super.onAttachedToWindow();

        // Network stuff...
        this._networkUtils.getNetworkChangedSignal().add(this._networkChangedHandler);

        // Execute actions that we queued up while the view was not attached to the application.
        while (this._postQueue.size() > 0) {
            this.post(this._postQueue.poll());
        }
        this.restoreFolioHandlers();

        this.attemptToUpdatePreview();
    }

    /**
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detached from the window, so release our preview.
        this.clearPreview();
        this._networkUtils.getNetworkChangedSignal().remove(this._networkChangedHandler);

        synchronized (this._attachLock) {
            // Handlers are removed and the flag cleared under the attach lock, so postIfAttached
            // sees either attached with handlers or detached.
            this.cleanUpRunnablesAndHandlers();

            // Mark that we have been detached from a window
            this._isAttached = false;
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        if (hasWindowFocus) {
            // When a bitmap is held or a load is pending, only the display is refreshed, so focus
            // changes do not start duplicate requests.
            if (null != this._previewBitmap || null != this._loadPreviewFuture) {
                this.attemptToUpdatePreview();
            } else {
                this.loadPreview();
            }
        }
    }

    /**
     * @return The size of the label region.
     */
    private int getLabelSize() {
        final DisplayMetrics displayMetrics = this._context.getResources().getDisplayMetrics();
        // The label area below the cover is a fixed 35sp high.
        return UiUtils.spToPx(displayMetrics, 35.0f);
    }

    /**
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Note: The childViews parameters are relative to the parent View, not the World.

        // Convert display padding from dp to device pixels
        final DisplayMetrics displayMetrics = this._context.getResources().getDisplayMetrics();

        // Set the ImageView and ProgressBar
        this._imageView.layout(0, 0, this._coverWidth, this._coverHeight);
        // The progress bar sits along the bottom edge of the cover image, using its measured
        // height.
        this._progressBar.layout(0, this._coverHeight - this._progressBar.getMeasuredHeight(), this._coverWidth, this._coverHeight);

        this._stageBadgeView.layout(0, 0, this._stageBadgeView.getMeasuredWidth(), this._stageBadgeView.getMeasuredHeight());

        final int coverPadding;
        final int labelSize = this.getLabelSize();
        int verticalPadding = 0;

        final int titleAndDetailVerticalOffset;
        if (this._detail.getVisibility() == VISIBLE) {
            // Centres the title, and the detail if visible, in the label area below the cover.
            titleAndDetailVerticalOffset = (labelSize - this._title.getMeasuredHeight() - this._detail.getMeasuredHeight()) / 2;
            verticalPadding = UiUtils.dpToPx(displayMetrics, 5.0f);
        } else {
            titleAndDetailVerticalOffset = (labelSize - this._title.getMeasuredHeight()) / 2;
            verticalPadding = UiUtils.dpToPx(displayMetrics, 6.0f);
        }

        if (this._overflowButton.getVisibility() == VISIBLE) {
            // Give room for the button on the right
            coverPadding = this._overflowButton.getMeasuredWidth();
        } else {
            // Use the same margin as on the left
            coverPadding = verticalPadding;
        }

        // Lay out the title below the cover
        this._title.layout(
                verticalPadding,
                this._coverHeight + titleAndDetailVerticalOffset,
                this._coverWidth - coverPadding,
                this._coverHeight + titleAndDetailVerticalOffset + this._title.getMeasuredHeight());

        // Lay out the detail below the title
        this._detail.layout(
                verticalPadding,
                this._coverHeight + titleAndDetailVerticalOffset + this._title.getMeasuredHeight(),
                this._coverWidth - coverPadding,
                titleAndDetailVerticalOffset + this._coverHeight + this._title.getMeasuredHeight() + this._detail.getMeasuredHeight());

        // Positions the overflow button at the right edge, vertically centered in the label region
        final int overflowOffset = (labelSize - this._overflowButton.getMeasuredHeight()) / 2;
        // The overflow button sits at the right edge, centred vertically in the label area.
        this._overflowButton.layout(
                this._coverWidth - this._overflowButton.getMeasuredWidth(),
                this._coverHeight + overflowOffset,
                this._coverWidth,
                overflowOffset + this._coverHeight + this._overflowButton.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A hidden or empty cover measures 0x0, so it takes no space in the layout.
        if (null != this._folio && this._visibility == VISIBLE) {
            // update to Folio state
            this._updateTitleAndDetailRunnable.run();

            // Convert display padding from dp to device pixels
            final DisplayMetrics displayMetrics = this._context.getResources().getDisplayMetrics();
            final int coverPadding;

            final int labelSize = this.getLabelSize();

            if (this._detail.getVisibility() == VISIBLE) {
                coverPadding = UiUtils.dpToPx(displayMetrics, 5.0f);
            } else {
                coverPadding = UiUtils.dpToPx(displayMetrics, 6.0f);
            }

            final int buttonWidth;
            if (this._overflowButton.getVisibility() == VISIBLE) {
                // Uses the button's width from the previous pass, since it is measured only
                // further down.
                buttonWidth = this._overflowButton.getMeasuredWidth();
            } else {
                buttonWidth = coverPadding;
            }

            // Measure the ImageView and Progress Bar
            this._imageView.measure(MeasureSpec.makeMeasureSpec(this._coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this._coverHeight, MeasureSpec.EXACTLY));
            this._progressBar.measure(MeasureSpec.makeMeasureSpec(this._coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Measure the label views
            this._title.measure(
                    MeasureSpec.makeMeasureSpec(this._coverWidth - (coverPadding + buttonWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            this._detail.measure(
                    MeasureSpec.makeMeasureSpec(this._coverWidth - (coverPadding + buttonWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            this._overflowButton.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            this._stageBadgeView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Report our final dimensions.
            this.setMeasuredDimension(this._coverWidth, this._coverHeight + labelSize);
        } else {
            this.setMeasuredDimension(0, 0);
        }
    }

    /**
     * Handles updating image and detail text.
     */
    private Runnable _updateTitleAndDetailRunnable = new Runnable() {

        @Override
        public void run() {

            if (null != CoverView.this._folio) {
                // The setting picks whether the title shows the publication name or the folio
                // number.
                if ("PublicationName".equals(CoverView.this._settingsService.getString("TitleDisplayProperty"))) {
                    CoverView.this._title.setText(Strings.nullToEmpty(CoverView.this._folio.getMagazineTitle()));
                } else {
                    CoverView.this._title.setText(Strings.nullToEmpty(CoverView.this._folio.getFolioNumber()));
                }

                final Operation operation = CoverView.this._folio.getCurrentStateChangingOperation();
                if ((operation instanceof BaseFolioDownload || operation instanceof FolioArchive)) {
                    CoverView.this._detail.setText(Strings.nullToEmpty(CoverView.this.getDetailString()));
                    CoverView.this._title.setTextSize(13);
                    CoverView.this._detail.setHighlightColor();
                    CoverView.this._detail.setVisibility(VISIBLE);
                    CoverView.this._overflowButton.setVisibility(VISIBLE);

                    CoverView.this.requestLayout();

                } else if (!Strings.isNullOrEmpty(CoverView.this._folio.getEntitlementType()) && !CoverView.this._folio.isInstalled()) {
                    // Entitled but not installed
                    CoverView.this._detail.setText(Strings.nullToEmpty(CoverView.this.getDetailString()));
                    CoverView.this._title.setTextSize(13);
                    CoverView.this._detail.setDarkColor();
                    CoverView.this._detail.setVisibility(VISIBLE);
                    CoverView.this._overflowButton.setVisibility(INVISIBLE);

                } else if (CoverView.this._folio.isInstalled()) {
                    // Installed: show the update notice when an update is available

                    CoverView.this._title.setTextSize(16);
                    // Hidden first and reshown below only when an update is offered.
                    CoverView.this._detail.setVisibility(GONE);

                    if (CoverView.this._folio.canUpdate()) {
                        CoverView.this._detail.setText(Strings.nullToEmpty(CoverView.this.getDetailString()));
                        CoverView.this._title.setTextSize(13);
                        CoverView.this._detail.setHighlightColor();
                        CoverView.this._detail.setVisibility(VISIBLE);

                    } else {
                        CoverView.this._title.setTextSize(16);
                        CoverView.this._detail.setVisibility(GONE);
                    }
                    CoverView.this._overflowButton.setVisibility(VISIBLE);

                } else {
                    CoverView.this._detail.setText(Strings.nullToEmpty(CoverView.this.getDetailString()));
                    CoverView.this._title.setTextSize(13);
                    CoverView.this._detail.setDefaultColor();
                    CoverView.this._detail.setVisibility(VISIBLE);
                    CoverView.this._overflowButton.setVisibility(INVISIBLE);
                    CoverView.this.requestLayout();
                }
            }
        }
    };

    /**
     * Displays an indeterminate ProgressBar on top of the cover image.
     */
    private Runnable _showIndeterminateProgressRunnable = new Runnable() {

        @Override
        public void run() {
            CoverView.this._progressBar.setIndeterminate(true);
            CoverView.this._progressBar.setVisibility(VISIBLE);
        }
    };

    /**
     * Updates the image and other related views to the cover image of this {@link com.syvatro.staug.library.CoverView}
     *
     */
    private Runnable _updateCoverRunnable = new Runnable() {

        @Override
        public void run() {
            // Reloads only when a width is known, since the request is sized from it.
            if (CoverView.this._coverWidth > 0) {
                CoverView.this.clearPreview();
                CoverView.this.loadPreview();
            }
        }
    };

    /**
     * Displays a ProgressBar on top of the cover image.
     * View might already be displayed as a ProgressBar, but currently indeterminate.
     * If so, we want to switch to display current download progress.
     */
    private Runnable _showDeterminateProgressRunnable = new Runnable() {

        @Override
        public void run() {
            // Reads _folio without a null check; this runs only after setFolio or a download
            // handler posted it for a non-null folio.
            final Operation currentOperation = CoverView.this._folio.getCurrentStateChangingOperation();

            if (currentOperation instanceof BaseFolioDownload) {
                // Only update the cover UI if the operation is active,
                // or if some bytes are already downloaded.
                final BaseFolioDownload download = (BaseFolioDownload) currentOperation;
                final FolioDownloadProgress progress =  download.getProgress();
                // A download that is not active is still drawn if some bytes have arrived, so its
                // partial progress stays visible.
                if ((OperationState.ACTIVE.equals(download.getState())) ||
                        (progress != null && progress.getBytesDownloaded() > 0)) {
                    // Set FolioDownloadProgress bar to determined progress
                    CoverView.this.setDeterminateProgress();
                    // Set progress bar to visible.
                    CoverView.this._progressBar.setVisibility(VISIBLE);
                }
            }
        }
    };

    /**
     * Hides the progress bar and resets the values.
     */
    private Runnable _hideProgressRunnable = new Runnable() {

        @Override
        public void run() {
            CoverView.this._progressBar.setVisibility(INVISIBLE);
            CoverView.this._progressBar.setProgress(0);
        }
    };

    /**
     * Fill the view with the current state of the current state changing operation.
     */
    private Runnable _disableProgressRunnable = new Runnable() {

        @Override
        public void run() {
            // Show stopped progress, like FAILED or PAUSED
            final Operation currentOperation = CoverView.this._folio.getCurrentStateChangingOperation();

            if (currentOperation instanceof BaseFolioDownload) {
                // Like setDeterminateProgress but with the stop drawable and without the 0..1000
                // range check.
                final int progress = CoverView.this.normalizeProgress((FolioDownloadProgress) currentOperation.getProgress());

                CoverView.this._progressBar.setMax(1000);
                CoverView.this._progressBar.setIndeterminate(false);
                CoverView.this._progressBar.setProgress(progress);
                CoverView.this._progressBar.setProgressDrawable(CoverView.this._context.getResources().getDrawable(R.drawable.progressbar_book_stop));
                CoverView.this._progressBar.setVisibility(VISIBLE);
            }
        }
    };

    /**
     * Sets the progress bar to the current state determinately.
     */
    private Runnable _setProgressRunnable = new Runnable() {

        @Override
        public void run() {
            CoverView.this.setDeterminateProgress();
        }
    };

    /**
     * Handlers property changes on the Folio object.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {

        @Override
        public void onDispatch(final List<PropertyChange<Folio>> changes) {

            for (final PropertyChange<Folio> change : changes) {
                final String propertyName = change.getPropertyName();

                // Each change arrives as a list; every entry is handled, so one dispatch may post
                // the same runnable several times.
                if (propertyName.equals("folioNumber") || change.getPropertyName().equals("magazineTitle")) {
                    CoverView.this.postIfAttached(CoverView.this._updateTitleAndDetailRunnable);
                } else if (propertyName.equals("isInstalled")) {
                    CoverView.this.postIfAttached(CoverView.this._updateTitleAndDetailRunnable);
                } else if (propertyName.equals("price") || propertyName.equals("entitlementType") || propertyName.equals("isFree")) {
                    // Update so that the price properly displays
                    CoverView.this.postIfAttached(CoverView.this._updateTitleAndDetailRunnable);
                } else if (propertyName.equals("currentStateChangingOperation")) {

                    CoverView.this.postIfAttached(CoverView.this._updateTitleAndDetailRunnable);

                    // The current operation has changed state.
                    final Operation operation = CoverView.this._folio.getCurrentStateChangingOperation();

                    if (operation instanceof BaseFolioDownload) {
                        final BaseFolioDownload current = (BaseFolioDownload) operation;
                        // The new operation's handlers are added here; those added in setFolio for
                        // an earlier operation remain until cleanup.
                        current.getRemovedSignal().add(CoverView.this._downloadCompleteHandler);
                        current.getProgressSignal().add(CoverView.this._folioProgressHandler);
                        current.getStateChangeSignal().add(CoverView.this._downloadStateChangeHandler);
                        CoverView.this.postIfAttached(CoverView.this._showIndeterminateProgressRunnable);
                        CoverView.this._selectionEnabled = CoverView.this._folio.isViewable();
                    } else if (operation instanceof FolioArchive) {
                        final FolioArchive current = (FolioArchive) operation;
                        // The archive handler removes itself once the archive operation is
                        // removed.
                        current.getRemovedSignal().add(CoverView.this._archiveDoneHandler);
                        CoverView.this.postIfAttached(CoverView.this._showIndeterminateProgressRunnable);
                    }
                } else if (propertyName.equals("currentServerVersion") || propertyName.equals("installedVersion")) {
                    // version changed, so redraw somehow to reflect folio state
                    CoverView.this.postIfAttached(CoverView.this._updateTitleAndDetailRunnable);
                } else if (propertyName.equals("isViewable")) {
                    // Viewability of Folio has changed
                    CoverView.this._selectionEnabled = true;
                } else if (propertyName.equals("portraitPreviewVersion") || propertyName.equals("landscapePreviewVersion")) {
                    CoverView.this.postIfAttached(CoverView.this._updateCoverRunnable);
                }
            }
        }
    };

    /**
     * Handles progress updates from the Folio's current operation.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation) {

            if (FolioDownloadProgress.State.DOWNLOADING.equals(operation.getProgress().getState())) {
                // Update progress bar with latest bytes received
                // Compare the recent progress percentage with shown percentage
                if (CoverView.this.normalizeProgress(operation.getProgress()) != CoverView.this._progressBar.getProgress()) {
                    CoverView.this.removeCallbacks(CoverView.this._setProgressRunnable);
                    CoverView.this.postIfAttached(CoverView.this._setProgressRunnable);
                }
            } else if (operation.getProgress().getState().ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal() &&
                    !FolioDownloadProgress.State.COMPLETED.equals(operation.getProgress().getState())) {
                //update the indeterminate progress bar to reflect new state
                CoverView.this.postIfAttached(CoverView.this._showIndeterminateProgressRunnable);
            }
        }
    };

    /**
     * Operation state has transitioned to a different state...
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation) {
            if (operation.isDone()) {
                // A successful or cancelled finish stops listening; a failure keeps the handler so
                // a resumed download is still tracked.
                if (!operation.getState().equals(OperationState.FAILED)) {
                    operation.getStateChangeSignal().remove(CoverView.this._downloadStateChangeHandler);
                } else {
                    // Failed: show the stopped progress and keep listening for state changes
                    CoverView.this.postIfAttached(CoverView.this._disableProgressRunnable);
                    CoverView.this._selectionEnabled = true;
                    CoverView.this.postIfAttached(CoverView.this._updateTitleAndDetailRunnable);
                }
            } else {
                if (operation.isActive()) {
                    CoverView.this.postIfAttached(CoverView.this._showIndeterminateProgressRunnable);
                    CoverView.this._selectionEnabled = CoverView.this._folio.isViewable();
                } else if (operation.isPaused()) {
                    CoverView.this.postIfAttached(CoverView.this._disableProgressRunnable);
                    CoverView.this._selectionEnabled = true;
                }
                // Update cover to show new operation state in download details TextView.
                CoverView.this.postIfAttached(CoverView.this._updateTitleAndDetailRunnable);
            }
        }
    };

    /**
     * Notice of archive has completed.
     */
    private final Signal.Handler<Operation<Void>> _archiveDoneHandler = new Signal.Handler<Operation<Void>>() {

        @Override
        public void onDispatch(final Operation<Void> operation) {
            operation.getRemovedSignal().remove(CoverView.this._archiveDoneHandler);
            CoverView.this.postIfAttached(CoverView.this._hideProgressRunnable);
            CoverView.this._selectionEnabled = true;
            CoverView.this.postIfAttached(CoverView.this._updateTitleAndDetailRunnable);
        }
    };

    /**
     * Handles download complete notifications.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation) {
            // A failure that can still be retried keeps the stopped bar and keeps the handlers
            // registered.
            if (operation.getState() == OperationState.FAILED && !operation.isFailureTerminal()) {
                // do not hide the progress if we are not giving up...
                CoverView.this.removeCallbacks(CoverView.this._setProgressRunnable);
                CoverView.this.postIfAttached(CoverView.this._disableProgressRunnable);
            } else {
                CoverView.this.postIfAttached(CoverView.this._hideProgressRunnable);
                // The progress handler is removed too; the state change handler removes itself.
                operation.getRemovedSignal().remove(CoverView.this._downloadCompleteHandler);
                operation.getProgressSignal().remove(CoverView.this._folioProgressHandler);
            }
            CoverView.this.postIfAttached(CoverView.this._updateTitleAndDetailRunnable);
            CoverView.this._selectionEnabled = true;

            // Log exception if exists
            final Throwable throwable = operation.getThrowable();
            if (null != throwable) {
                DpsLog.e(DpsLogCategory.LIBRARY_VIEW, throwable);
            }

            CoverView.this.postIfAttached(
                    new Runnable() {

                        @Override
                        public void run() {

                            // Any open cancel menu is closed once the download is removed.
                            if (CoverView.this._menuForDownloading != null) {
                                CoverView.this._menuForDownloading.dismiss();
                            }
                        }
                    }
            );
        }
    };

    /**
     * Called when the bitmap loading has finished.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {

        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture req) {
            synchronized (CoverView.this._previewLoadLock) {
                // Only the future currently held is accepted; a result from a request that
                // clearPreview cancelled or replaced is ignored so its bitmap is never retained by
                // this view.
                if (req == CoverView.this._loadPreviewFuture) {
                    // Request matches currently set future, so get bitmap
                    try {
                        // get() returns the loaded bitmap; retain() below takes this view's own
                        // reference, which clearClearPreview balances with release(). If get()
                        // throws, _previewBitmap is not assigned and the future is still cleared
                        // below.
                        CoverView.this._previewBitmap = CoverView.this._loadPreviewFuture.get();
                        if (null != CoverView.this._previewBitmap) {
                            CoverView.this._previewBitmap.retain();
                            CoverView.this.attemptToUpdatePreview();
                        }
                    } catch (final Exception e) {
                        DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unable to retrieve preview image!");
                    }
                }
                // Clear out future in either case
                CoverView.this._loadPreviewFuture = null;
            }
        }
    };

    /**
     * Handler dispatches when notified of a network change.
     */
    private final Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>() {

        @Override
        public void onDispatch(final NetworkInfo info) {
            if (null != info) {
                if (info.isConnected()
                        && CoverView.this._previewBitmap == null
                        && CoverView.this._loadPreviewFuture == null) {
                    // Trying to reload an image unless there is a pending
                    // request for a preview bitmap or one has been received.
                    CoverView.this.loadPreview();
                } else {
                    // Show the preview we already have, if any.
                    CoverView.this.attemptToUpdatePreview();
                }
            }
        }
    };

    /**
     * Handle clicks on the CoverView.
     */
    private final OnClickListener _onClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            final Operation currentOperation = CoverView.this._folio.getCurrentStateChangingOperation();

            if (currentOperation instanceof BaseFolioDownload) {
                // Only a FolioDownload can be opened while downloading; other BaseFolioDownload
                // types cannot.
                if (currentOperation instanceof FolioDownload && CoverView.this._folio.isViewable()) {
                    // Folio is viewable while downloading, so open it
                    CoverView.this._folioOpenController.openFolio(CoverView.this._folio);
                }

                // A paused or failed download resumes on tap; this can happen after the folio was
                // opened above.
                if (currentOperation.getState() == OperationState.PAUSED || currentOperation.getState() == OperationState.FAILED) {
                    // On FolioView tap when download is paused, resume the download
                    currentOperation.resume();
                }
            } else if (CoverView.this._folio.isInstalled()) {

                final Boolean promptOnUpdatedFolios = CoverView.this._settingsService.getBoolean("PromptOnUpdatedFolios");
                // An update is only offered when online.
                final boolean folioCanUpdate = CoverView.this._folio.canUpdate() && CoverView.this._networkUtils.isOnline();

                // A missing prompt setting counts as false, so the update starts without asking.
                if (folioCanUpdate && null != promptOnUpdatedFolios && promptOnUpdatedFolios) {
                    final AlertDialog.Builder builder = CoverView.this._alertUtils.createAlertBuilder();
                    if (null != builder) {
                        builder.setMessage(R.string.library_confirm_update);
                        builder.setPositiveButton(R.string.library_ok, new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                CoverView.this._folio.update();
                            }
                        });
                        builder.setNegativeButton(R.string.library_cancel, new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // If the user opts not to update, open the current folio.
                                CoverView.this._folioOpenController.openFolio(CoverView.this._folio);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {


                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // If the user opts not to update, open the current folio.
                                CoverView.this._folioOpenController.openFolio(CoverView.this._folio);
                            }
                        });
                        builder.show();
                    }
                } else if (folioCanUpdate) {
                    // Prompting is disabled, so immediately trigger update
                    CoverView.this._folio.update();
                } else {
                    CoverView.this._folioOpenController.openFolio(CoverView.this._folio);
                }
            } else if (CoverView.this._folio.canDownload()) {
                CoverView.this._folio.download();
            } else if (CoverView.this._folio.canPurchase()) {
                // The context must be a PurchasingActivity; any other context throws
                // ClassCastException here.
                CoverView.this._folio.purchase((PurchasingActivity) CoverView.this._context);
            }
        }
    };

    /**
     * Handle clicks on the overflow button.
     */
    private final OnClickListener _overflowButtonOnClickListener = new OnClickListener() {

        @Override
        public void onClick(final View view) {
            PopupMenu menu = null;

            final Operation operation = CoverView.this._folio.getCurrentStateChangingOperation();
            // Menus are created on first use and reused for later taps.
            if (operation instanceof BaseFolioDownload) {
                // Get popup menu (inflate if needed)
                if (CoverView.this._menuForDownloading == null) {
                    CoverView.this._menuForDownloading = new PopupMenu(CoverView.this._context, CoverView.this._overflowButton);
                    CoverView.this._menuForDownloading.inflate(R.menu.overflow_menu_for_downloading);
                    CoverView.this._menuForDownloading.setOnMenuItemClickListener(CoverView.this);
                }

                menu = CoverView.this._menuForDownloading;
            } else if (CoverView.this._folio != null && CoverView.this._folio.isInstalled()) {
                // Get popup menu (inflate if needed)
                if (CoverView.this._menuForInstalled == null) {
                    CoverView.this._menuForInstalled = new PopupMenu(CoverView.this._context, CoverView.this._overflowButton);
                    CoverView.this._menuForInstalled.inflate(R.menu.overflow_menu_for_installed);
                    CoverView.this._menuForInstalled.setOnMenuItemClickListener(CoverView.this);
                }

                menu = CoverView.this._menuForInstalled;
            } else if (operation instanceof BaseFolioDownload) {
                menu = CoverView.this._menuForDownloading;
            }

            if (menu != null) {
                menu.show();
            }
        }
    };

    /**
     * Forward message on to our selection drawable.
     */
    @Override
    protected void drawableStateChanged() {
        final int[] myDrawableState = this.getDrawableState();
        final boolean wasPressed = Ints.contains(myDrawableState, android.R.attr.state_pressed);

        // While selection is disabled a pressed state is not shown, so the cover does not look
        // tappable.
        if (!this._selectionEnabled && wasPressed) {
            // Pressed while selection is disabled, so leave the selector as it is.
        } else {
            this._selector.setState(myDrawableState);
            UiUtils.postInvalidateWithCompatibility(this);
        }
        super.drawableStateChanged();
    }

    /**
     * Called when the size changes.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this._selector.setBounds(0, 0, w, h);
    }

    /**
     * Handle drawing the selector.
     */
    @Override
    protected void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        // Bounds are reset on each draw in case the size changed without onSizeChanged.
        this._selector.setBounds(0, 0, this.getWidth(), this.getHeight());
        this._selector.draw(canvas);
    }

    /**
     * Handle drawing the selector.
     *
     * @see android.view.View#draw(Canvas)
     */
    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        this._selector.draw(canvas);
    }

    /**
     * @see android.view.View#verifyDrawable(Drawable)
     */
    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Lets the selector's own invalidations redraw this view.
        return super.verifyDrawable(who) || who == this._selector;
    }

    /**
     * @see android.view.View#jumpDrawablesToCurrentState()
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        this._selector.jumpToCurrentState();
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.download_action_cancel:
                this.cancelDownload();
                break;
            case R.id.installed_action_remove:
                this._folio.archive();
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * Cancel the current download operation.
     */
    private void cancelDownload() {
        final Operation op = this._folio.getCurrentStateChangingOperation();
        if (null == op) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "Cannot show cancel dialog because the current operation is null");
        } else {
            final OperationState state = op.getState(); // Grab latest state info.
            // Pause the operation before we show the dialog, that way things will be in a known state
            op.pause();

            final Activity currentActivity = MainApplication.getCurrentActivity();
            if (null != currentActivity) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);
                alertDialogBuilder.setMessage(R.string.library_confirm_cancel);
                alertDialogBuilder.setPositiveButton(R.string.library_ok, new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Since the user wants to cancel, kill the current operation.
                        op.cancel();
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.library_cancel, new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Because the user has opted to not cancel, resume the operation if it was active when
                        // the dialog was first shown.
                        if (state == OperationState.ACTIVE) {
                            op.resume();
                        }
                    }
                });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {


                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Because the user has opted to not cancel, resume the operation if it was active when
                        // the dialog was first shown.
                        if (state == OperationState.ACTIVE) {
                            op.resume();
                        }
                    }
                });
                alertDialogBuilder.show();
            } else {
                // There is no current activity to show the dialog on.
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show cancel dialog because the currentActivity is null");
            }
        }
    }
}
