/*
 * Sets up the JavaScript bridge for the library web view, registering seven API services in the
 * inherited _services table, each under its own getName() key. The services are field-injected
 * through the dagger adapter. The two overrides give the names this mediator uses for its ready
 * and action event types.
 */
package com.telmevia.brochure.galapagos.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator extends JsApiMediator
{
  @Inject
  AuthenticationApi _authenticationApi;
  @Inject
  LibraryApi        _libraryApi;
  @Inject
  TransactionApi    _transactionApi;
  @Inject
  DialogApi         _dialogApi;
  @Inject
  DeviceApi         _deviceApi;
  @Inject
  ConfigurationApi  _configurationApi;
  @Inject
  AnalyticsApi  _analyticsApi;


  public LibraryApiMediator(WebView webView)
  {
    super(webView);

    // load apis
    _services.put(_authenticationApi.getName(), _authenticationApi);
    _services.put(_libraryApi.getName(), _libraryApi);
    _services.put(_transactionApi.getName(), _transactionApi);
    _services.put(_dialogApi.getName(), _dialogApi);
    _services.put(_deviceApi.getName(), _deviceApi);
    _services.put(_configurationApi.getName(), _configurationApi);
    _services.put(_analyticsApi.getName(), _analyticsApi);
  }


  @Override
  protected String getJsApiReadyEventType()
  {
    return "LibraryAPIReady";
  }


  @Override
  protected String getJsApiActionsEventType()
  {
    return "LibraryAPIActions";
  }
}
