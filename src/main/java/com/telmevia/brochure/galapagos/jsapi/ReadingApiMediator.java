/*
 * Sets up the bridge for the reading web view with five injected services, the library mediator's
 * set without the authentication and library APIs, each registered in _services under its
 * getName() key. Its event type names differ from the library mediator's, so the two views' ready
 * and action events stay apart.
 */
package com.telmevia.brochure.galapagos.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator
{
  @Inject
  TransactionApi   _transactionApi;
  @Inject
  DialogApi        _dialogApi;
  @Inject
  DeviceApi        _deviceApi;
  @Inject
  ConfigurationApi _configurationApi;
  @Inject
  AnalyticsApi  _analyticsApi;


  public ReadingApiMediator(WebView webView)
  {
    super(webView);

    // load apis
    _services.put(_transactionApi.getName(), _transactionApi);
    _services.put(_dialogApi.getName(), _dialogApi);
    _services.put(_deviceApi.getName(), _deviceApi);
    _services.put(_configurationApi.getName(), _configurationApi);
    _services.put(_analyticsApi.getName(), _analyticsApi);
  }


  @Override
  protected String getJsApiReadyEventType()
  {
    return "ReadingAPIReady";
  }


  @Override
  protected String getJsApiActionsEventType()
  {
    return "ReadingAPIActions";
  }
}
