/*
 * An activity built on PurchasingActivity that hosts one library fragment and can show an
 * authentication dialog. Its injected fields are filled in the constructor; the adapter also
 * injects the PurchasingActivity members. onCreate may finish the activity early; otherwise it
 * places an HTML or a native library fragment, chosen by whether HTML library assets are
 * available. The same asset check answers shouldDisableNativeAlert.
 */
package com.syvatro.staug;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.syvatro.staug.auth.AuthProgressDialogFactory;
import com.syvatro.staug.auth.AuthenticationFragment;
import com.syvatro.staug.auth.AuthenticationHandlerFactory;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.purchasing.PurchasingActivity;
import com.syvatro.staug.utils.AssetUtils;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.ExternalIntentHandler;
import com.syvatro.staug.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity
{
    private static final String LIBRARY_FRAGMENT_TAG = "libraryFragmentTag";

    private static final String AUTH_FRAGMENT_TAG = "authDialog";

    @Inject
    AssetUtils _assetUtils;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    DeviceUtils _deviceUtils;

    public LibraryActivity()
    {
        super();
        // This runs after super(), so every injected field is set before onCreate uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Launched in a new task without being its root: finish
        if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK)
        {
            // Both conditions must hold, for example when an outside caller starts this screen
            // with FLAG_ACTIVITY_NEW_TASK on top of an existing task.
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            finish();
            // Returning here stops the layout and fragment setup on an activity that is already
            // finishing.
            return;
        }

        _deviceUtils.setOrientationFromManifestLock(this);

        int contentId = R.layout.library_layout;

        super.setContentView(contentId);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // After recreation the FragmentManager still holds the fragment under this tag. Reusing it
        // keeps exactly one library fragment in the container.
        Fragment fragment = getFragmentManager().findFragmentByTag(LIBRARY_FRAGMENT_TAG);
        if (fragment == null)
        {
            // This choice is made only when no fragment exists yet, so a restored fragment keeps
            // its kind.
            if (isHTMLLibraryEnabled())
            {
                fragment = new HtmlLibraryFragment();
            }
            else
            {
                fragment = new NativeLibraryFragment();
            }
        }

        fragmentTransaction.replace(R.id.libraryFragmentContainer, fragment, LIBRARY_FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    public void showAuthentication()
    {
        // The tag lookup stops a second call from stacking another authentication dialog on top of
        // the first.
        Fragment dialog = getFragmentManager().findFragmentByTag(AUTH_FRAGMENT_TAG);
        if (dialog == null)
        {
            AuthenticationFragment authDialog = new AuthenticationFragment();
            // init must run before show, because it gives the dialog this activity's injected
            // services.
            authDialog.init(
                    _libraryModel,
                    _authenticationHandlerFactory,
                    _authProgressDialogFactory,
                    _networkUtils,
                    _settingsService,
                    _externalIntentHandler);

            authDialog.show(getFragmentManager(), AUTH_FRAGMENT_TAG);
            // Running the show transaction at once registers the tag right away, so an immediate
            // second call already finds the dialog.
            getFragmentManager().executePendingTransactions();
        }
    }

    public boolean shouldDisableNativeAlert()
    {
        return isHTMLLibraryEnabled();
    }

    private boolean isHTMLLibraryEnabled()
    {
        // Checked again on every call rather than cached.
        boolean isAvailable = _assetUtils.isHtmlLibraryAvailable();
        return isAvailable;
    }
}
