/*
 * Sends a WebView's JavaScript console output, alert dialogs and Web SQL quota requests into the
 * app's logging and storage policy. Console messages are logged at a severity that matches their
 * level. Alerts are always logged, and unless setJsAlertsEnabled(true) was called they are
 * answered at once, so no dialog appears. A quota request is granted double the estimated database
 * size.
 */
package com.telmevia.brochure.galapagos.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient {
  /**
   * Starts as false, so alerts are suppressed until a caller enables them.
   */
  private boolean _jsAlertsEnabled = false;

  @Override
  public boolean onConsoleMessage(ConsoleMessage message) {
    if (ConsoleMessage.MessageLevel.ERROR.equals(message.messageLevel())) {
      DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
    } else if (ConsoleMessage.MessageLevel.LOG.equals(message.messageLevel())) {
      DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
    } else if (ConsoleMessage.MessageLevel.WARNING.equals(message.messageLevel())) {
      DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
    } else {
      // Levels other than error, log and warning, such as debug or tip, go to the debug log.
      DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", message.message(), message.sourceId(), message.lineNumber());
    }
    // Returning true marks the message as handled, so WebView does not also write it to its
    // default console output.
    return true;
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
    // Confirming the result and returning true closes the alert with no dialog; returning false
    // lets WebView show its default dialog.
    if (!_jsAlertsEnabled) {
      result.confirm();
      return true;
    }
    return false;
  }

  @Override
  public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
    // The new quota is twice the estimate. For example, an estimate of 5 MB grants 10 MB; the
    // quota and totalQuota arguments play no part.
    quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
  }

  public void setJsAlertsEnabled(boolean enabled) {
    _jsAlertsEnabled = enabled;
  }
}
