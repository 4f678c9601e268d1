/*
 * Tracks whether the current WebView page load succeeded and forwards page lifecycle and error
 * callbacks to an optional OnUrlLoadListener. The success flag is set to true when a page starts.
 * A resource, SSL or HTTP error clears it, and so does a missing network at finish. The flag is
 * then handed to the listener in onPageFinished. Navigation to a URL that does not contain "http"
 * is consumed instead of loaded.
 */
package com.mivarex.gswellness.ring.userguide.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivarex.gswellness.ring.userguide.base.BaseActivity;
import com.mivarex.gswellness.ring.userguide.utils.PhoneUtils;
import com.mivarex.gswellness.ring.userguide.utils.StringUtils;

public class CustomWebViewClient extends WebViewClient {
    private BaseActivity mContext;

    private String TAG = "CustomWebViewClient";

    /**
     * Reset for each page in onPageStarted. Error callbacks may also fire for subresources, so one
     * failed request marks the whole page unsuccessful.
     */
    private volatile boolean isLoadSuccess = false;

    private OnUrlLoadListener onUrlLoadListener;

    public void setOnUrlLoadListener(OnUrlLoadListener onUrlLoadListener) {
        this.onUrlLoadListener = onUrlLoadListener;
    }

    public boolean isLoadSuccess() {
        return isLoadSuccess;
    }

    public CustomWebViewClient(BaseActivity context, WebView mWebView) {
        mContext = context;

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A load that finishes while offline is reported as failed even if no error callback
        // fired.
        if (!PhoneUtils.isNetworkConnected(mContext)) {
            // 网络错误
            setLoadSuccess(false);
        }
        // 页面加载完成
        if (this.onUrlLoadListener != null) {
            this.onUrlLoadListener.onPageFinished(view, url, isLoadSuccess);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Starting a new page discards the previous result; errors reported after this point for
        // the same load clear it again.
        setLoadSuccess(true);
        if (this.onUrlLoadListener != null) {
            this.onUrlLoadListener.onPageStarted(view, url, favicon);
            // onNoNetWork is reported only when a listener exists, and it comes in addition to
            // onPageStarted, not instead of it.
            if (!PhoneUtils.isNetworkConnected(mContext)) {
                this.onUrlLoadListener.onNoNetWork();
            }
        }
    }


    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // 处理接收到的错误
        setLoadSuccess(false);
        if (this.onUrlLoadListener != null) {
            this.onUrlLoadListener.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base implementation cancels the request, so the page does not continue over the
        // failed SSL connection; the listener is told afterwards.
        super.onReceivedSslError(view, handler, error);
        // 处理接收到的SSL错误
        setLoadSuccess(false);
        if (this.onUrlLoadListener != null) {
            this.onUrlLoadListener.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        super.onSafeBrowsingHit(view, request, threatType, callback);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // 处理接收到的HTTP错误
        setLoadSuccess(false);
        if (this.onUrlLoadListener != null) {
            this.onUrlLoadListener.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = null;
        if (request != null && request.getUrl() != null) {
            url = String.valueOf(request.getUrl());
        }
        // Returning true tells the WebView that the app has handled the URL, so the WebView does
        // not load it.
        if (isNeedInterceptRequest(url)) {
            Log.d(TAG, "InterceptRequest: " + url);
            return true;
        } else {
            Log.d(TAG, "un InterceptRequest: " + url);
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    private boolean isNeedInterceptRequest(String url) {
        if (StringUtils.isNotBlank(url)) {
            return !url.contains("http") && !url.contains("https");
        }
        return true;
    }

    public void setLoadSuccess(boolean loadSuccess) {
        isLoadSuccess = loadSuccess;
    }
}
