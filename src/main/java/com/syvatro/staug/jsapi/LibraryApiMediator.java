/*
 * Mediator for the library page that registers eight services and answers to the LibraryAPIReady
 * and LibraryAPIActions events.
 */
package com.syvatro.staug.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator {

    @Inject
    AuthenticationApi _authenticationApi;

    @Inject
    LibraryApi _libraryApi;

    @Inject
    TransactionApi _transactionApi;

    @Inject
    DialogApi _dialogApi;

    @Inject
    DeviceApi _deviceApi;

    @Inject
    SettingsApi _settingsApi;

    @Inject
    ConfigurationApi _configurationApi;

    @Inject
    AnalyticsApi _analyticsApi;

    public LibraryApiMediator(WebView webView) {
        super(webView);
        // The service fields are already injected by the time super() returns, so they can be read
        // here; giving them field initializers would overwrite them after super(). Insertion
        // order, with settings last, is the order of activation and of the _initialize array.
        _services.put(_authenticationApi.getName(), _authenticationApi);
        _services.put(_libraryApi.getName(), _libraryApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_settingsApi.getName(), _settingsApi);
    }

    protected String getJsApiReadyEventType() {
        return "LibraryAPIReady";
    }

    protected String getJsApiActionsEventType() {
        return "LibraryAPIActions";
    }
}
