/*
 * Forwards page progress, title and console messages from a WebView to an optional
 * OnUrlLoadListener, keeping the default WebChromeClient behavior for every callback. With no
 * listener set, each override simply defers to the superclass.
 */
package com.mivarex.gswellness.ring.userguide.web;

import android.graphics.Bitmap;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebChromeClient extends WebChromeClient {

    private OnUrlLoadListener onUrlLoadListener;

    public void setOnUrlLoadListener(OnUrlLoadListener onUrlLoadListener) {
        this.onUrlLoadListener = onUrlLoadListener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Progress runs from 0 to 100 and is passed on unchanged after the default handling.
        if (this.onUrlLoadListener != null) {
            this.onUrlLoadListener.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);

    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (this.onUrlLoadListener != null) {
            this.onUrlLoadListener.onReceivedTitle(view, title);
        }

    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The listener is notified first, but the return value still comes from the superclass, so
        // the listener cannot mark the message as handled.
        if (this.onUrlLoadListener != null) {
            this.onUrlLoadListener.onConsoleMessage(consoleMessage);
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onRequestFocus(WebView view) {
        super.onRequestFocus(view);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }
}
