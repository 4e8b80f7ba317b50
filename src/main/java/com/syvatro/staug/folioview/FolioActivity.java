package com.syvatro.staug.folioview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.content.ContentFactory;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.RendererFactory;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.parser.FolioReaderException;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.folioview.controller.FolioViewController;
import com.syvatro.staug.folioview.controller.HudViewController;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.folioview.controller.ViewControllerFactory;
import com.syvatro.staug.folioview.gesture.FolioViewGestureDetector;
import com.syvatro.staug.folioview.gesture.FolioViewGestureListener;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.folioview.toc.TocListView;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.image.BitmapPool;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.FolioParse;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationFactory;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.pdf.PdfManager;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.DpsActivity;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * The reading screen. Opens the folio named by the "folioId" extra, or the side-loaded folio in
 * the "folio_dir" directory, shows it through a FolioViewController under the HUD, parses its
 * articles in the background and passes touches no view took to the central gesture detector.
 */
public class FolioActivity extends DpsActivity {

    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    NavigationController _navigationController;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    FolioViewModel _viewModel;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    BitmapPool _bitmapPool;
    @Inject
    PdfManager _pdfManager;
    @Inject
    MediaPlaybackManager _mediaPlaybackManager;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    FolioViewGestureDetector _gestureDetector;
    @Inject
    FolioViewGestureListener _gestureListener;

    private Folio _folio = null;
    private FolioParse _folioParse = null;
    private HudViewController _hudViewController = null;
    private FolioViewController _folioViewController = null;

    /**
     * A tap that no view under it claimed shows or hides the HUD.
     */
    private final Signal.Handler<MotionEvent> _unclaimedTapHandler = new Signal.Handler<MotionEvent>() {
        @Override
        public void onDispatch(MotionEvent event) {
            if (_hudViewController.hudIsVisible()) {
                _hudViewController.hideHud();
            } else {
                _hudViewController.showHud();
            }
        }
    };

    @Inject
    public FolioActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null folio finishes the screen before any controller is created; onDestroy checks
        // _folio for that reason.
        _folio = resolveFolio(getIntent());
        if (_folio == null) {
            DpsLog.e(DpsLogCategory.ACTIVITY, "No folio to open for %s. Finishing.", getIntent());
            finish();
            return;
        }

        // The view model first: it drops the handlers of a previous folio, and the ToC reads the
        // folio from it when the folio view is inflated.
        _viewModel.setCurrentFolio(_folio);
        _navigationController.setCurrentFolio(_folio);
        requestFolioOrientation();

        // The HUD requests its window feature, so it must come before setContentView.
        _hudViewController = _controllerFactory.createHudViewController(this, _folio);
        // Creating this controller stores the orientation the folio view is built for, which
        // onConfigurationChanged compares against. It also moves a right-binding folio at its
        // beginning to its last article.
        _folioViewController = _controllerFactory.createFolioController(_folio, this);
        View folioView = _folioViewController.getView();
        setContentView(folioView);
        _gestureListener.setRootView(folioView);
        // The HUD is shown only after the handler is added, so taps can hide it from the start.
        _gestureListener.getUnclaimedSingleTapSignal().add(_unclaimedTapHandler);
        _hudViewController.showHud();

        // Articles are parsed from the one in focus outwards.
        _folioParse = _operationFactory.createFolioParse(_folio, _folio.getScrollPosition().getFocusIndex());
        try {
            _folioParse.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.ACTIVITY, e, "Unexpected double start");
        }
    }

    /**
     * A reset, or a different folio brought to the front, rebuilds the reading screen for the new
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String folioId = intent.getStringExtra("folioId");
        // A reset, an intent without an id (a side-loaded folio) or another folio's id rebuilds
        // the screen. The same id without a reset keeps the current screen and its position.
        if (intent.getBooleanExtra("isResetActivity", false) || folioId == null || !folioId.equals(_folio.getId())) {
            // This must come before recreate, so that resolveFolio in the new onCreate reads this
            // intent.
            setIntent(intent);
            recreate();
        }
    }

    /**
     * Views see a touch first: a web view that takes the pointer forwards to the central detector
     * itself (DpsAbstractWebView.onTouchEvent), so the detector only gets what no view consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return _gestureDetector.onTouchEvent(event);
    }

    /**
     * The folio view is laid out for one orientation, so a folio that follows the device is rebuilt
     * when the device turns.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locked orientations never rebuild. With BOTH, the screen is rebuilt only when the device
        // orientation differs from the one the folio view was laid out for.
        if (_viewModel.getOrientationToRequest() == SupportedOrientations.BOTH
                && _deviceUtils.getCurrentOrientation() != _viewModel.getCurrentOrientation()) {
            recreate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            _navigationController.gotoLibrary();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back returns to the previous reading position while there is one, then leaves the folio.
     */
    @Override
    public void onBackPressed() {
        if (_navigationController.canGoToPreviousReadingPosition()) {
            _navigationController.goToLastSavedPosition();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // When onCreate finished early, nothing below was created, and touching it would throw.
        if (_folio != null) {
            // Listeners and timers are stopped before the views go. Renderers and bitmaps are
            // released last, after the controllers have dropped their content.
            _folioParse.cancel();
            _gestureListener.getUnclaimedSingleTapSignal().remove(_unclaimedTapHandler);
            _hudViewController.stopHudTimer();
            ((TocListView) findViewById(R.id.toc_list)).onDestroy();
            _folioViewController.onDestroy();
            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources(false);
        }
        super.onDestroy();
    }

    private Folio resolveFolio(Intent intent) {
        String folioId = intent.getStringExtra("folioId");
        if (folioId != null) {
            // A side-loaded folio is not in the library; a reset reopens it by id.
            Folio current = _viewModel.getCurrentFolio();
            // The id is checked before "folio_dir". An id found neither in the view model nor in
            // the library gives null, and the screen finishes.
            return (current != null && folioId.equals(current.getId())) ? current : _libraryModel.getFolios().get(folioId);
        }
        Uri folioDir = intent.getParcelableExtra("folio_dir");
        if (folioDir != null) {
            try {
                return _folioXmlReader.readFolio(new File(folioDir.getPath()));
            } catch (FolioReaderException e) {
                // A folio that cannot be read is logged and gives null, so the screen finishes.
                DpsLog.e(DpsLogCategory.ACTIVITY, e, "Unable to read the folio in %s", folioDir);
            }
        }
        return null;
    }

    private void requestFolioOrientation() {
        SupportedOrientations orientations = _viewModel.getOrientationToRequest();
        if (orientations == SupportedOrientations.LANDSCAPE_ONLY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientations == SupportedOrientations.PORTRAIT_ONLY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            // BOTH, and any other value, falls back to the manifest's orientation lock.
            _deviceUtils.setOrientationFromManifestLock(this);
        }
    }
}
