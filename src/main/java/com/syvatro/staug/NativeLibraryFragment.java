/*
 * Shows the library's folio covers in a grid and keeps a progress bar, an optional info view and
 * the options menu in step with the library model, network and sign-in state. The fragment is
 * retained across configuration changes, so the signal handlers it registers in onCreate stay in
 * place until onDestroy, while onCreateView rebuilds the views each time. Library, network and
 * authentication signals may arrive off the UI thread, so every view change from a handler goes
 * through runOnUiThread. onStart queues a library update and attaches a preview caching strategy
 * to the grid; onStop detaches it and releases preview and bitmap memory. Menu items are pruned
 * once from settings in onCreateOptionsMenu and relabelled in onPrepareOptionsMenu, which handlers
 * re-trigger by invalidating the menu.
 */
package com.syvatro.staug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.syvatro.staug.analytics.TrackerServiceUtils;
import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.library.CoverAdapter;
import com.syvatro.staug.library.CoverGridView;
import com.syvatro.staug.library.LibraryInfoView;
import com.syvatro.staug.library.PreviewCachingStrategy;
import com.syvatro.staug.library.PreviewCachingStrategyFactory;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.model.LibraryViewModel;
import com.syvatro.staug.library.operation.LibraryUpdate;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationState;
import com.syvatro.staug.library.operation.SignOut;
import com.syvatro.staug.library.operation.Subscribe;
import com.syvatro.staug.library.operation.exceptions.DistributionException;
import com.syvatro.staug.library.operation.exceptions.PurchasingException;
import com.syvatro.staug.library.preview.FolioPreviewProvider;
import com.syvatro.staug.library.settings.SettingsActivity;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.placeholder.SdcardBrowserActivity;
import com.syvatro.staug.purchasing.PurchasingService;
import com.syvatro.staug.purchasing.PurchasingServiceFactory;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.AlertUtils;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.ExternalIntentHandler;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.PdfUtils;
import com.syvatro.staug.utils.PreferencesService;
import com.syvatro.staug.utils.UriUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * The implementation of the native library. Shows the covers of the
 * folios available in the library.
 */
public class NativeLibraryFragment extends Fragment
{
    @Inject
    NetworkUtils _networkUtils;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    LibraryViewModel _libraryViewModel;

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    AlertUtils _alertUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    FolioPreviewProvider _previewProvider;

    @Inject
    PreviewCachingStrategyFactory _cachingStrategyFactory;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    TrackerServiceUtils _trackerServiceUtils;
    
    @Inject
    ThreadUtils _threadUtils;
    
    /**
     * Created in onCreateView and replaced whenever the view is rebuilt; handlers reach it only
     * through runOnUiThread.
     */
    private ProgressBar _progressBar;

    private CoverGridView _gridView;

    /**
     * Exists only between onStart and onStop; a new strategy is built for the current grid on each
     * start.
     */
    private PreviewCachingStrategy _cachingStrategy = null;

    /**
     * Set on every start and cleared only when a LibraryUpdate finishes in COMPLETED state, so a
     * failed or skipped update is retried by the network handler once a connection returns.
     */
    private boolean _libraryUpdateNeeded = true;

    /**
     * Assigned only when isAdobeContentViewer() is true; setupLibraryInfoView checks the same
     * condition before using it.
     */
    private LibraryInfoView _libraryInfoView;

    /**
     * Guards menu invalidation, which has nothing to refresh until onCreateOptionsMenu has run at
     * least once.
     */
    private boolean _optionsMenuCreated = false;

    private MenuItem _searchItem;
    private SearchView _searchView;
    /**
     * Fixed at false, so onCreateOptionsMenu removes the search item rather than wiring up the
     * search view.
     */
    private final boolean _folioFilterOn = false;

    public NativeLibraryFragment()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // A retained fragment keeps its fields and registered handlers when the activity is
        // recreated; only the view methods run again.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Two handlers listen on the same library signal: this one drives the progress bar, the
        // second below only refreshes the menu on subscription changes.
        _libraryModel.getChangedSignal().add(_libraryChangeHandler);

        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        _authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
        _libraryModel.getChangedSignal().add(_subscribedChangeHandler);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Each removal mirrors an add in onCreate, so the models no longer hold this fragment once
        // it is destroyed.
        _libraryModel.getChangedSignal().remove(_libraryChangeHandler);

        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);

        _authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
        _libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
    }

    /**
     * Shows the progress bar while library operations run and refreshes the
     * menu when the subscription state changes.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> event)
        {
            for (PropertyChange<LibraryModel> change : event)
            {
                // Only this property marks a new operation starting; the handler looks the
                // operation up on the model rather than reading it from the change.
                if (change.getPropertyName().equals("currentStateChangingOperation"))
                {
                    Operation operation = _libraryModel.getCurrentStateChangingOperation();

                    // Other operation types leave the progress bar alone; for these three the done
                    // handler is attached once so it hides the bar again when the work ends.
                    if (operation instanceof LibraryUpdate || operation instanceof SignOut || operation instanceof Subscribe)
                    {
                        operation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                _progressBar.setVisibility(ProgressBar.VISIBLE);
                            }
                        });

                    }

                    // A Subscribe gets a second one-shot listener on the same signal so a
                    // purchasing failure is shown as an alert after the bar is hidden.
                    if (operation instanceof Subscribe)
                    {
                        ((Subscribe) operation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
                    }
                }

                if (change.getPropertyName().equals("isCurrentlySubscribed"))
                {
                    workaroundMenuPrerendering();
                }
            }
        }
    };

    /**
     * Shows an error alert if the subscription fails.
     */
    private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            Throwable exception = operation.getThrowable();

            if (exception instanceof PurchasingException)
            {
                // The exception carries its own string resource id; alert skips the dialog when
                // that id is 0.
                int stringId = ((PurchasingException) exception).getAlertMessageId();

                alert(stringId);
            }
        }
    };

    /**
     * Runs a queued Library Update if the user has changed their network access
     */
    private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo info)
        {
            // All four conditions must hold: an update is still wanted, a network info object
            // exists and is connected, and no other state-changing operation is running, so
            // updates are never stacked.
            if (_libraryUpdateNeeded && info != null && info.isConnected() && _libraryModel.getCurrentStateChangingOperation() == null)
            {
                _libraryModel.update();
            }
        }
    };

    /**
     * Handles completed library operations (update / sign out / subscribe).
     */
    private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            if (operation instanceof LibraryUpdate)
            {
                // Only a completed update clears the retry flag; any other end state leaves it set
                // for the next connectivity change.
                if (operation.getState() == OperationState.COMPLETED)
                {
                    _libraryUpdateNeeded = false;
                }
                else
                {
                    Throwable throwable = operation.getThrowable();
                    // An invalid-ticket distribution error means the stored credentials no longer
                    // work, so the model is signed out rather than the update retried.
                    if (throwable instanceof DistributionException
                            && ((DistributionException) throwable).getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
                    {
                        _libraryModel.signOut();
                    }
                }
            }

            // Runs for every operation this handler was attached to, whatever the result, so the
            // bar is always hidden and the info view refreshed after update, sign out or
            // subscribe.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _progressBar.setVisibility(ProgressBar.INVISIBLE);
                    setupLibraryInfoView();
                }
            });
        }
    };

    private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>()
    {
        @Override
        public void onDispatch(Boolean isAuthenticated)
        {
            // Sign-in state changes the sign in/out title, so the menu is invalidated before the
            // info view is re-evaluated.
            workaroundMenuPrerendering();

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setupLibraryInfoView();
                }
            });
        }
    };

    /**
     * Refreshes the menu whenever the subscription flag changes, so onPrepareOptionsMenu can hide
     * or show the subscribe item.
     */
    private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {

        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> event)
        {
            for (PropertyChange<LibraryModel> change : event)
            {
                if (change.getPropertyName().equals("isCurrentlySubscribed"))
                {
                    workaroundMenuPrerendering();
                }
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching; the fragment manager adds the returned root to the
        // container.
        final View root = li.inflate(R.layout.native_library_root, container, false);

        _progressBar = (ProgressBar) root.findViewById(R.id.progress);
        _progressBar.setIndeterminate(true);

        _gridView = (CoverGridView) root.findViewById(R.id.cover_grid);

        if (_settingsService.isAdobeContentViewer())
        {
            // With a parent given, inflate attaches the background layout into the fragment
            // container, which must exist in native_library_root for this mode.
            li.inflate(
                    R.layout.library_bg,
                    (FrameLayout) root.findViewById(R.id.library_fragment_container));
                  
            _libraryInfoView = (LibraryInfoView) root.findViewById(R.id.library_info);
            _libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
            // Called once here so the info view starts in the right state before any signal
            // arrives.
            setupLibraryInfoView();    
        }

        // The adapter starts from the folios the view model can show now, and the async refresh
        // then brings them up to date.
        CoverAdapter adapter = new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider,
                _libraryViewModel.getDisplayableFolios());
        _libraryViewModel.updateDisplayableFoliosAsync();
        _gridView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-arms the retry flag on each start so that a returning user gets a fresh update,
        // either now or after the network comes back.
        _libraryUpdateNeeded = true;

        // Skips starting an update while another state-changing operation is in progress; the flag
        // above still lets the network handler try later.
        if (_libraryModel.getCurrentStateChangingOperation() == null)
        {
            _libraryModel.update();
        }

        _cachingStrategy = _cachingStrategyFactory.create(_gridView);
        // The same strategy listens to both data changes and scrolling, and onStop undoes both
        // registrations.
        _gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(_cachingStrategy);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Show the analytics opt-in prompt if it is enabled and the user has
        // not made a choice yet.
        Boolean showAnalytics = _settingsService.getBoolean("Analytics/ShowOptInDialog");

        if (showAnalytics != null && showAnalytics.booleanValue())
        {
            // A null preference means the user has never answered, so the prompt appears only
            // until a choice is saved.
            if (_preferencesService.getBoolean(R.string.preferences_key_analytics_allow) == null)
            {
                _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Unregistering before nulling the field matters: the adapter would otherwise keep calling
        // a strategy from a stopped fragment.
        _gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
        _gridView.setOnScrollListener(null);

        _cachingStrategy = null;

        // Stop outstanding downloads and clear the memory cache when the user
        // leaves
        _previewProvider.stopCachingAndClearMemoryCache();
        // Clear the image cache when the user leaves
        _bitmapFactory.releaseResources(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.library_option_menu, menu);

        String integratorId = _settingsService.getString("IntegratorId");
        String userId = _settingsService.getString("AccountId");

        String subscriptionId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");

        // If both of these are true then sign in/sign out options are irrelevant
        if (Strings.isNullOrEmpty(integratorId) && !Strings.isNullOrEmpty(userId))
        {
            menu.removeItem(R.id.option_sign_in);
        }

        // Without a default subscription id the subscribe item has nothing to buy, so it is
        // removed.
        if (Strings.isNullOrEmpty(subscriptionId))
        {
            menu.removeItem(R.id.option_perm);
        }

        String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");
        // The privacy item stays only for a valid URI that is not a file URI; an empty or
        // malformed setting removes it.
        if (!UriUtils.isUriValid(privacyPolicyUrl) || UriUtils.isFileUriValid(privacyPolicyUrl))
        {
            menu.removeItem(R.id.privacy_policy);
        }

        // Hide these menu items for production build.
        menu.removeItem(R.id.option_sdcard);
        menu.removeItem(R.id.option_force_update);
        menu.removeItem(R.id.option_engrave_rendered_dur);

        Boolean shouldShowAnalyticsOption = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing setting counts as false, matching the check in onResume.
        if (shouldShowAnalyticsOption == null || !shouldShowAnalyticsOption)
        {
            menu.removeItem(R.id.option_analytics_privacy);
        }
        
        if ( _folioFilterOn )
        {
            _searchItem = menu.findItem(R.id.action_search_folio);
            setupSearchView();
        }
        else
        {  
            menu.removeItem(R.id.action_search_folio);
        }
         
        // From here on, handlers may invalidate the menu through workaroundMenuPrerendering.
        _optionsMenuCreated = true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Items removed in onCreateOptionsMenu come back as null here, so each lookup is checked
        // before use.
        MenuItem item = menu.findItem(R.id.option_sign_in);
        if (item != null)
        {
            if (_libraryModel.isSignedIn())
            {
                item.setTitle(getResources().getString(R.string.sign_out_option));
            }
            else
            {
                item.setTitle(getResources().getString(R.string.sign_in_option));
            }
        }

        MenuItem subItem = menu.findItem(R.id.option_perm);

        if (subItem != null)
        {
            // The subscribe item is hidden while a subscription is active and shown again once it
            // lapses.
            if (_libraryModel.isCurrentlySubscribed())
            {
                subItem.setVisible(false);
            }
            else
            {
                subItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.option_sign_in)
        {
            // The same item signs out or opens sign-in depending on current state, matching the
            // title set in onPrepareOptionsMenu.
            if (_libraryModel.isSignedIn())
            {
                _libraryModel.signOut();
            }
            else
            {
                showAuthentication();
            }
        }
        else if (item.getItemId() == R.id.option_perm)
        {
            showSubscription();
        }
        else if (item.getItemId() == R.id.privacy_policy)
        {
            String privacyPolicyUrl = _settingsService.getString("PrivacyPolicyUrl");

            Uri  u = Uri.parse(privacyPolicyUrl);
            
            // The URL was validated when the menu was built; this item only exists if that check
            // passed.
            _externalIntentHandler.handleUriWithAnalytics(u, null, OverlayType.APPLICATION);
        }
        else if (item.getItemId() == R.id.option_about)
        {
            showAboutDialog();
        }
        else if (item.getItemId() == R.id.option_sdcard)
        {
            Intent i = new Intent(getActivity(), SdcardBrowserActivity.class);
            startActivityForResult(i, 0);
        }
        else if (item.getItemId() == R.id.option_force_update)
        {
            _libraryModel.update();
        }
        else if (item.getItemId() == R.id.option_engrave_rendered_dur)
        {
            // Flips the static flag on each selection, so it is shared by all PdfUtils users in
            // the process.
            PdfUtils.engraveRenderedDuration = PdfUtils.engraveRenderedDuration ? false : true;
        }
        else if (item.getItemId() == R.id.option_analytics_privacy)
        {
            // Open the settings so the user can change their analytics preference
            Intent i = new Intent(getActivity(), SettingsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivityForResult(i, 0);
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the authentication page.
     */
    public void showAuthentication()
    {
        // Does nothing if the fragment sits in any other activity, or is detached and getActivity
        // returns null.
        if (getActivity() instanceof LibraryActivity)
        {
            ((LibraryActivity) getActivity()).showAuthentication();
        }
    }

    /**
     * Starts a purchase of the default subscription on the background executor, since the purchase
     * call does not run on the UI thread here.
     */
    public void showSubscription()
    {
        // The activity is captured on the calling thread so the background task does not call
        // getActivity later.
        final LibraryActivity activity = (LibraryActivity) getActivity();

        _executor.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    final String perm = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
                    PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
                    PurchasingService.PurchaseResponse response = purchasingService.purchase(activity, perm, "");

                    // An ERROR response covers both a cancelled dialog and a failed purchase; only
                    // other responses are handed to the model, whose Subscribe operation drives
                    // the progress bar and error alert.
                    if (response.response == PurchasingService.Response.ERROR)
                    {
                        DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
                    }
                    else
                    {
                        _libraryModel.subscribe(perm, response);
                    }
                }
                catch (Exception e)
                {
                    DpsLog.i(DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s",
                            _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
                }
            } // run()            
        });
    }

    /**
     * Shows the about page. The about page contains the version of the
     * application.
     */
    private void showAboutDialog()
    {
        // Builds a message of the app name, a blank line and the version, plus the isACV app name
        // after another blank line when that mode is on.
        String message = getResources().getString(R.string.app_name) + "\n\n";
        String clientVersion = _deviceUtils.getClientVersion();

        boolean isACV = _settingsService.isAdobeContentViewer();

        // An empty client version falls back to "v" followed by the compact viewer version, so a
        // version line is always present.
        if (!clientVersion.isEmpty())
        {
            message += clientVersion;
        }
        else
        {
            message += "v" + MainApplication.VIEWER_VERSION.toCompactString();
        }

        if (isACV)
        {
            message += "\n\n";
            message += getResources().getString(R.string.acv_app_name);
        }

        // Uses the application's current activity rather than this fragment's, so the dialog can
        // appear while the fragment is detached.
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null)
        {
            new AlertDialog.Builder(currentActivity).setMessage(message)
                    .setPositiveButton(2131296329, null).show();
        }
        else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
        }
    }

    /**
     * Shows an alert based on the given resource id on the UI thread.
     *
     * @param stringId
     */
    private void alert(int stringId)
    {
        // The id and activity are captured now so the runnable uses the activity present when the
        // alert was requested.
        final int messageId = stringId;
        final Activity activity = getActivity();

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A zero id has no message to show, so no dialog is built.
                if (messageId != 0)
                {
                    new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(2131296329, null).show();
                }
            }
        });
    }

    /**
     * Asks the activity to rebuild the options menu on the UI thread, which makes
     * onPrepareOptionsMenu run again with current state.
     */
    private void workaroundMenuPrerendering()
    {
        // Invalidate the options menu on the UI thread once it has been created
        if (_optionsMenuCreated)
        {
            runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The fragment may have been detached between posting and running, so the
                        // activity is re-read and checked.
                        if (getActivity() != null)
                        {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });
        }
    }

    /**
     * Shows or hides the library info view
     */
    private void setupLibraryInfoView()
    {
        if(_settingsService.isAdobeContentViewer()) {
            // Make sure the library info view is showing the right information
            // depending on the library state.
            if (_authenticationProvider.isAuthenticated() || !_libraryModel.getFolios().isEmpty())
            {
                _libraryInfoView.setVisibility(View.INVISIBLE);
            }
            else
            {
                _libraryInfoView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * All view updates from signal handlers go through here, since those handlers can run off the
     * UI thread.
     */
    private void runOnUiThread(final Runnable runnable)
    {
        _threadUtils.runOnUiThread(runnable);
    }

    private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener()
    {
        @Override
        public void onClick(String link)
        {
            // The special sign-in link opens authentication inside the app; any other link is
            // handed to the system as a view intent.
            if (link.equals("acv:signIn"))
            {
                showAuthentication();
            }
            else
            {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(i);
            }
        }
    };

    private void setupSearchView()
    {
        // The action view may be absent, in which case no listeners are attached.
        _searchView = (SearchView) _searchItem.getActionView();
        if (_searchView != null)
        {
            _searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
                {
                    public void onFocusChange(View view, boolean hasFocus)
                    {
                        if (!hasFocus)
                        {
                            // When focus leaves an empty query, the search item collapses and the
                            // query is reset without submitting.
                            if (_searchView.getQuery() == null || _searchView.getQuery().length() == 0)
                            {
                                _searchItem.collapseActionView();
                                _searchView.setQuery("", false);
                            }
                        }
                    }
            });
            
            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                {

                    @Override
                    public boolean onQueryTextChange(String newText)
                    {
                        // Filtering runs on every keystroke, not only on submit.
                        informAdapterToProcessFilter(newText);
                        return true;
                    }
                
                    @Override
                    public boolean onQueryTextSubmit(String query)
                    {
                        informAdapterToProcessFilter(query);
                        
                        // On submit the soft keyboard is hidden after filtering, using the search
                        // view's window token.
                        InputMethodManager imm = (InputMethodManager) MainApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);
    
                        return true;
                    }
                    
            });
        }
       
    }
    
    /**
     * Sets the constraint on the view model first, then tells the grid's adapter to filter with
     * the same query.
     */
    private void informAdapterToProcessFilter(String query)
    {
        // tell the view model to process the filter
        _libraryViewModel.setFilterConstraint(query);
        
        // tell the adapter to use the filtered data
        ListAdapter gridviewAdapter = _gridView.getAdapter();    
        
        // The grid may wrap its adapter with headers, so the wrapper is unwrapped to reach the
        // CoverAdapter.
        if( gridviewAdapter instanceof HeaderViewListAdapter )
        {
            gridviewAdapter = ((HeaderViewListAdapter)gridviewAdapter).getWrappedAdapter();
        }
        
        if( gridviewAdapter instanceof CoverAdapter )
        {
            ((CoverAdapter)gridviewAdapter).getFilter().filter(query);
        }
    }
}
