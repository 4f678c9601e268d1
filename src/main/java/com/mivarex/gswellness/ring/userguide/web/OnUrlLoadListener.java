package com.mivarex.gswellness.ring.userguide.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Receives the callbacks that CustomWebViewClient and CustomWebChromeClient forward from a
 * WebView, so one implementation can follow a page load from start, through progress and errors,
 * to finish. onPageFinished carries the load-success flag, and onNoNetWork follows onPageStarted
 * when the device is offline.
 */
public interface OnUrlLoadListener {
    void onReceivedTitle(WebView view, String title);

    void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

    void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);

    void onPageFinished(WebView view, String url, boolean isLoadSuccess);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onProgressChanged(WebView view, int newProgress);

    void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

    void onConsoleMessage(ConsoleMessage consoleMessage);

    void onNoNetWork();

}
