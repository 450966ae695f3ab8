/*
 * Applies the WebView settings the viewer relies on: DOM storage, database storage and JavaScript.
 * It is a stateless injectable singleton, so a caller only passes each WebView to
 * applyViewerConfig.
 */
package com.telmevia.brochure.galapagos.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {
  /**
   * Name of the app-private directory that serves as the database path on platforms before KitKat.
   */
  public static final String WEB_DATABASE_NAME = "webdb";

  @Inject public WebViewUtils() {
  }

  @SuppressLint("SetJavaScriptEnabled")
  public void applyViewerConfig(WebView webView) {
    webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      // Older platforms need an explicit database path
      File webdbDirectory = webView.getContext().getDir(WEB_DATABASE_NAME, Context.MODE_PRIVATE);
      // getDir creates the directory if it is missing, and the path is set here before databases
      // are enabled below.
      webView.getSettings().setDatabasePath(webdbDirectory.getPath());
    }
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setJavaScriptEnabled(true);
  }
}
