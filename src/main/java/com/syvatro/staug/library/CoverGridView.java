/*
 * Shows folio covers as a vertical list whose rows come from a CoverAdapter. The column count is
 * chosen from the measured width in density-independent units and from the device orientation. The
 * constructor injects dependencies from the application graph, reads two spacing attributes and
 * adds header views: an optional entitlement banner and a blank spacer one vertical spacing tall.
 * While attached to a window, the view listens for library model changes and shows or hides the
 * banner when the signed-in state changes.
 */
package com.syvatro.staug.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.AssetUtils;
import com.syvatro.staug.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

public class CoverGridView extends ListView {
    private Context _context;
    private AttributeSet _attrs;
    private float _dpiMultiplier;
    private int _verticalSpacing = 0;
    private int _horizontalSpacing = 0;
    private CoverAdapter _adapter;
    private boolean _bannerAvailable = false;
    private Boolean _bannerAutoHide;
    private EntitlementBannerView _entitlementBanner;

    @Inject SettingsService _settingsService;
    @Inject LibraryModel _libraryModel;
    @Inject AssetUtils _assetUtils;
    @Inject DeviceUtils _deviceUtils;

    public CoverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        // Reads _settingsService and _assetUtils, so it must run only after the inject call above.
        processAttributes();

        // Pixels per density-independent unit along x, measured against the 160 dpi baseline; a
        // 320 xdpi screen gives 2.
        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;
    }

    public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        processAttributes();

        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Added here and removed in onDetachedFromWindow, so the model references this view only
        // while it is attached.
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        _libraryModel.getChangedSignal().remove(_changeHandler);
        super.onDetachedFromWindow();
    }

    private void processAttributes() {
        // Kept as a Boolean that may be null; canShowEntitlementBanner treats null the same as
        // false.
        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
        _bannerAvailable = _assetUtils.evaluateBannerAvailability();

        TypedArray attrArr = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);

        // Indices 0 and 1 of the CoverGridView styleable give horizontal and vertical spacing in
        // pixels, and 0 when unset.
        _horizontalSpacing = attrArr.getDimensionPixelOffset(0, 0);
        _verticalSpacing = attrArr.getDimensionPixelOffset(1, 0);

        // Runs after the spacing is read, because the spacer header's height is _verticalSpacing.
        this.addHeaders();

        attrArr.recycle();
    }


    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter type is ignored and the previous adapter stays. Spacing is handed over
        // before super.setAdapter, so the first rows are built with it.
        if( adapter instanceof CoverAdapter) {
            ((CoverAdapter)adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
            super.setAdapter(adapter);
            _adapter = (CoverAdapter)adapter;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: 1080 px measured at a multiplier of 2 gives 540, which in portrait falls below
        // 1024 but not below 512 and selects 3 columns.
        float displayWidth = getMeasuredWidth()/_dpiMultiplier;

        if( _adapter != null ) {
            // Any orientation other than PORTRAIT takes the wider table below, where the same 540
            // gives 4 columns.
            if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {
                if (displayWidth < 300) {
                    _adapter.setNumColumns(1);
                } else if (displayWidth < 512) {
                    _adapter.setNumColumns(2);
                } else if (displayWidth < 1024) {
                    _adapter.setNumColumns(3);
                } else {
                    _adapter.setNumColumns(4);
                }
            } else {
                if (displayWidth < 400) {
                    _adapter.setNumColumns(2);
                } else if (displayWidth < 500) {
                    _adapter.setNumColumns(3);
                } else if (displayWidth < 700) {
                    _adapter.setNumColumns(4);
                } else if (displayWidth < 1024) {
                    _adapter.setNumColumns(5);
                } else {
                    _adapter.setNumColumns(6);
                }
            }
        }
    }

    private void addHeaders() {

        addEntitlementBanner();
        // A blank header one vertical spacing tall leaves a gap above the first row of covers.
        View noScrollLimiter = new View( this.getContext() );

        noScrollLimiter.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, _verticalSpacing));
        this.addHeaderView(noScrollLimiter);
    }

    /**
     * Acts only on isSignedIn changes, and only when the wanted banner state differs from the
     * shown one. When no banner is configured both checks are false, so the null
     * _entitlementBanner is never touched. The flip is posted so it runs on the UI thread, and it
     * rechecks visibility at run time.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> arg) {
            for (PropertyChange<LibraryModel> propertyChange : arg) {
                if (propertyChange.getPropertyName().equals("isSignedIn")) {
                    if (canShowEntitlementBanner() != isShowingEntitlementBanner()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (isShowingEntitlementBanner()) {
                                    _entitlementBanner.setVisibility(GONE);
                                } else {
                                    _entitlementBanner.setVisibility(VISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    private void addEntitlementBanner() {
        // The banner is inflated inside its header layout and added hidden, then made visible only
        // if the current sign-in state allows it.
        if(entitlementBannerConfigured()) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View parent = inflater.inflate(R.layout.cover_statusbar, null);

            _entitlementBanner = (EntitlementBannerView) parent.findViewById(R.id.entitlement_banner);
            _entitlementBanner.setVisibility(GONE);
            addHeaderView(parent);

            if (canShowEntitlementBanner()) {
                _entitlementBanner.setVisibility(VISIBLE);
            }
        }
    }

    private boolean canShowEntitlementBanner() {
        // Shown when configured and the user is signed out or auto-hide is off or unset. Signed in
        // with auto-hide true hides it.
        return entitlementBannerConfigured() &&
                (!_libraryModel.isSignedIn() || _bannerAutoHide == null || !_bannerAutoHide);
    }

    private boolean entitlementBannerConfigured() {
        // Requires the asset check to have reported a banner and the settings flag to be false.
        return _bannerAvailable && !_settingsService.isAdobeContentViewer();
    }

    private boolean isShowingEntitlementBanner() {
        // The configured check comes first, so the banner view is read only when it was created.
        return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != GONE;
    }
}
