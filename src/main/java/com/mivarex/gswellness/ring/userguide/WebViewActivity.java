/*
 * Hosts a WebView that shows a user guide site, chooses its start address from a build flag or
 * from intent extras, and reshapes a custom toolbar as the loaded address changes. onCreate binds
 * the views, configures the WebView and attaches the custom view and chrome clients with this
 * activity as their OnUrlLoadListener, so page start, finish, progress, title and error events
 * come back through the listener methods below. Those methods record currentUrl and call
 * updateToolBar, which matches the URL to pick a centred-title bar, a back-only bar or a
 * back-plus-share bar. Progress values pass through an ObjectAnimator that drives setNewProgress,
 * and the lifecycle methods pause, resume and tear down the WebView and its JavaScript bridge.
 */
package com.mivarex.gswellness.ring.userguide;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivarex.gswellness.ring.R;
import com.mivarex.gswellness.ring.userguide.base.BaseActivity;
import com.mivarex.gswellness.ring.userguide.utils.StringUtils;
import com.mivarex.gswellness.ring.userguide.view.NoNetWorkView;
import com.mivarex.gswellness.ring.userguide.view.ShareDialog;
import com.mivarex.gswellness.ring.userguide.web.AndroidForJsInterface;
import com.mivarex.gswellness.ring.userguide.web.CustomWebChromeClient;
import com.mivarex.gswellness.ring.userguide.web.CustomWebViewClient;
import com.mivarex.gswellness.ring.userguide.web.OnUrlLoadListener;

import calroro.sdk.core.os.Build;

/**
 * Acts as its own listener for URL-load events, the no-network view's retry, the toolbar button
 * clicks and dialog showing.
 */
public class WebViewActivity extends BaseActivity implements OnUrlLoadListener , NoNetWorkView
        .OnRefreshAndTryAgainClickListener, View.OnClickListener,DialogInterface.OnShowListener {

    private String TAG = WebViewActivity.class.getSimpleName();
    private WebView webView;
    private NoNetWorkView noNetWorkView;
    private CustomWebViewClient mCustomWebViewClient;
    private CustomWebChromeClient mCustomWebChromeClient;
    private AndroidForJsInterface androidForJsInterface;
    /**
     * currentUrl is overwritten by every page start and finish, so it drives both the toolbar mode
     * and the address handed to the share dialog. currentTitle stays fixed once initData has set
     * it.
     */
    private String currentUrl, currentTitle;
    /**
     * updateToolBar matches these against currentUrl. "/detail" or "/article" anywhere in the URL
     * selects the share bar, and a trailing "/" selects the main-page bar.
     */
    private String END_FLAG_MAIN_PAGE = "/";
    private String END_FLAG_DETAIL_PAGE = "/detail";
    private String END_FLAG_ARTICLE_PAGE = "/article";
    private ImageButton webViewBackButton;
    private TextView webViewToolbarTitleTv;
    private FrameLayout webViewToolbarContentFl;
    private ImageButton webViewShareButton;
    /**
     * Holds the value last applied by setNewProgress and is the start value of the next animation.
     * It is reset to 0 whenever the bar is hidden.
     */
    private int newProgress;
    private ProgressBar webViewProgressBar;
    /**
     * Gates setNewProgress. It starts true, is switched off once a page finishes loading, and is
     * switched back on when the error state is shown.
     */
    private boolean isShowProgress = true;
    private ObjectAnimator webViewProgressBarAni;
    private ShareDialog shareDialog;
    private boolean isFirstRun=false;
    /**
     * Preference key that the OK button of the hint dialog writes as false.
     */
    private final String SP_TAG_FIRST_RUN="SP_TAG_FIRST";
    private SharedPreferences sp;
    private AlertDialog hintDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.webView);
        webViewBackButton = findViewById(R.id.webViewBackButton);
        webViewToolbarTitleTv = findViewById(R.id.webViewToolbarTitleTv);
        webViewToolbarContentFl = findViewById(R.id.webViewToolbarContentFl);
        webViewShareButton = findViewById(R.id.webViewShareButton);
        webViewProgressBar = findViewById(R.id.webViewProgressBar);

        webViewShareButton.setOnClickListener(this);
        webViewBackButton.setOnClickListener(this);

        // A colour of 0 is fully transparent ARGB, so the window background shows through while
        // the page draws.
        webView.setBackgroundColor(0);

        dismissNoNetWorkView();

        // initWebView must run first because initData calls into androidForJsInterface and loads
        // the URL, and both need the bridge and the clients in place. updateToolBar runs last so
        // it sees the URL chosen by initData.
        initWebView();
        initData();
        updateToolBar(currentTitle);

    }
    /**
     * The dialog is made non-cancelable, so back cannot dismiss it and the user must choose. OK
     * clears the first-run flag and loads currentUrl; the other button closes the activity.
     */
    private void requestCustomPermissions(){
        hintDialog=new AlertDialog.Builder(this).create();
        hintDialog.setCancelable(false);
        String msg =getString(R.string.permission_internet);
        hintDialog.setMessage(msg);
        // add OK button
        hintDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.permission_yes), (dialog, which) -> {
            if (sp!=null){
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(SP_TAG_FIRST_RUN,false);
                // commit writes synchronously, so the flag is stored before the page load starts.
                edit.commit();
            }
            loadUrl(currentUrl);
        });
        hintDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.permission_no), (dialog, which) -> {
            finish();
        });

        hintDialog.setOnShowListener(this);
        hintDialog.show();
    }



    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is nothing to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        // The share dialog is dismissed and the progress animation cancelled, so neither runs
        // while the activity is paused.
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        if (webViewProgressBarAni != null) {
            webViewProgressBarAni.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away so it is not left attached to a
        // destroyed activity.
        if (hintDialog != null && hintDialog.isShowing()){
            hintDialog.dismiss();
        }
        if (webView != null) {

            // The name must match the one registered in initWebView for the bridge to be removed
            // before the WebView is destroyed.
            webView.removeJavascriptInterface("AndroidForJsInterface");
            webView.clearHistory();
            webView.clearMatches();
            webView.clearFormData();

            // destroy drawing cache
            webView.destroyDrawingCache();
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item follows web history the same way the back key does, and super's
        // result is still returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    private void dismissNoNetWorkView() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the WebView and re-enables progress display so that a later reload shows its progress
     * again.
     */
    private void showNoNetWorkView(String string) {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        setShowProgress(true);
    }

    private void updateToolBar(String title) {
        // With no toolbar bound, nothing is changed.
        if (webViewToolbarContentFl==null){
            return;
        }
        // In light theme the window and toolbar are first made transparent; the branches below may
        // then repaint them with the main light colour.
        if (isLightTheme){
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getWindow().setStatusBarColor(ContextCompat.getColor(WebViewActivity.this, R
                    .color.color_main_light));
            webViewToolbarContentFl.setBackgroundColor(0);
            webViewToolbarTitleTv.setBackgroundColor(0);
        }
        if (StringUtils.isNotBlank(currentUrl)) {
            if (currentUrl.contains(END_FLAG_DETAIL_PAGE) ||
                    currentUrl.contains(END_FLAG_ARTICLE_PAGE)) {

                showToolBarHasShare(title);

            } else if (currentUrl.endsWith(END_FLAG_MAIN_PAGE)) {
                if (isLightTheme){
                    getWindow().setBackgroundDrawableResource(R.color.color_main_light);
                    getWindow().setStatusBarColor(ContextCompat.getColor(WebViewActivity.this, R
                            .color.color_main_light));
                    webViewToolbarContentFl.setBackgroundResource(R.color.color_main_light);
                    webViewToolbarTitleTv.setBackgroundResource(R.color.color_main_light);
                }
                showToolBarOfNormal(title);
            } else {
                if (isLightTheme){
                    getWindow().setBackgroundDrawableResource(R.color.color_main_light);
                    getWindow().setStatusBarColor(ContextCompat.getColor(WebViewActivity.this, R
                            .color.color_main_light));
                    webViewToolbarContentFl.setBackgroundResource(R.color.color_main_light);
                    webViewToolbarTitleTv.setBackgroundResource(R.color.color_main_light);
                }
                showToolBarHasDis(title);

            }
        }

    }

    private void showToolBarOfNormal(String title) {
        // The main-page bar shows currentTitle, not the title argument, so page titles never
        // replace it here. The text is bolded through the paint's fake-bold flag.
        webViewToolbarTitleTv.getPaint().setFakeBoldText(true);

        webViewToolbarTitleTv.setText(currentTitle);
        webViewToolbarTitleTv.setGravity(Gravity.CENTER);

        webViewBackButton.setVisibility(View.GONE);
        webViewShareButton.setVisibility(View.GONE);
    }

    private void showToolBarHasDis(String title) {
        webViewToolbarTitleTv.setText(title);

        webViewBackButton.setVisibility(View.VISIBLE);
        webViewShareButton.setVisibility(View.GONE);

    }

    private void showToolBarHasShare(String title) {
        webViewToolbarTitleTv.setText(title);
        // The share bar applies the main light colour to the window and status bar whatever the
        // theme.
        getWindow().setBackgroundDrawableResource(R.color.color_main_light);
        getWindow().setStatusBarColor(ContextCompat.getColor(WebViewActivity.this, R
                .color.color_main_light));

        webViewBackButton.setVisibility(View.VISIBLE);
        webViewShareButton.setVisibility(View.VISIBLE);

    }

    private void initData() {
        // Default address chosen by the build flag; getDataFromFront may then replace it.
        currentUrl = Build.IS_INTERNATIONAL_BUILD ? "https://playershandbook.example" : "https://rom-manual.example";
        currentTitle = getString(R.string.gamer_guide);
        getDataFromFront();
        if (androidForJsInterface != null) {
            androidForJsInterface.setLightTheme(isLightTheme);
        }


        if (sp==null){
            // getPreferences returns a preferences file private to this activity, created only
            // once here.
            sp=this.getPreferences(Context.MODE_PRIVATE);
        }
        loadUrl(currentUrl);

    }

    private final String EXTRA_URL  = "extra_url";
    private final String EXTRA_TITLE = "extra_title";

    private void getDataFromFront() {
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String extraUrl = bundle.getString(EXTRA_URL, null);
                String extraTitle = bundle.getString(EXTRA_TITLE, null);
                if (StringUtils.isNotBlank(extraUrl) && isWebUrl(extraUrl)) {
                    setCurrentUrl(extraUrl);
                }
                if (StringUtils.isNotBlank(extraTitle)) {
                    currentTitle = extraTitle;
                }
            }
        }
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url.trim()).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    public void loadUrl(String url) {
        // Blank URLs, and calls made before the WebView is bound, are ignored without error.
        if (StringUtils.isNotBlank(url)) {
            if (webView != null) {
                webView.loadUrl(url);
            }
        }
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();

        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setBlockNetworkImage(false);
        // An https page will not load http subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Pins page text to 100 percent zoom.
        webSettings.setTextZoom(100);


        mCustomWebViewClient = new CustomWebViewClient(this,webView);
        mCustomWebChromeClient = new CustomWebChromeClient();

        // Both clients report back to this activity, which is what routes their events into the
        // callbacks below.
        mCustomWebViewClient.setOnUrlLoadListener(this);
        mCustomWebChromeClient.setOnUrlLoadListener(this);

        webView.setWebViewClient(mCustomWebViewClient);
        webView.setWebChromeClient(mCustomWebChromeClient);

        androidForJsInterface = new AndroidForJsInterface();
        // Pages see the bridge under this name as a global JavaScript object.
        webView.addJavascriptInterface(androidForJsInterface, "AndroidForJsInterface");

    }

    //Setting progress bar
    public void setNewProgress(int progress) {
        newProgress = progress;
        if (webViewProgressBar != null && isShowProgress) {
            if (progress < 100 && progress > 0) {
                webViewProgressBar.setVisibility(View.VISIBLE);
                webViewProgressBar.setProgress(progress);
            } else {
                webViewProgressBar.setVisibility(View.GONE);
                newProgress = 0;
            }
        }
    }

    //Animation of setting progress bar
    private void setNewProgressAni(int progress) {
        // One animator is reused: it is cancelled and retargeted from the last applied value. At
        // 30, a report of 70 animates from 30 to 70 over 200 ms.
        if (webViewProgressBarAni != null) {
            webViewProgressBarAni.cancel();
            webViewProgressBarAni.setIntValues(newProgress, progress);
        } else {
            webViewProgressBarAni = ObjectAnimator.ofInt(this, "newProgress", newProgress, progress);
        }
        webViewProgressBarAni.setDuration(200);
        webViewProgressBarAni.setupEndValues();
        webViewProgressBarAni.start();
    }

    public void setShowProgress(boolean isShowProgress) {
        this.isShowProgress = isShowProgress;
        // Turning display off hides the bar at once. Turning it on shows nothing until the next
        // value between 1 and 99.
        if (!isShowProgress) {
            if (webViewProgressBar != null) {
                webViewProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 以下是接口回调
     */

    @Override
    public void onNoNetWork() {
        Log.d(TAG, "onNoNetWork: ");
        showNoNetWorkView(getString(R.string.no_network));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted: " + url);
        // The fixed currentTitle is passed, so a new page starts with the default title until
        // onReceivedTitle supplies one.
        setCurrentUrl(url);
        updateToolBar(currentTitle);
    }

    @Override
    public void onPageFinished(WebView view, String url, boolean isLoad) {
        Log.d(TAG, "onPageFinished: " + url+" "+isLoad);
        setCurrentUrl(url);
        updateToolBar(currentTitle);
        // Only a successful load restores the WebView and stops progress display.
        if (isLoad) {
            dismissNoNetWorkView();
            setShowProgress(false);
        }

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        Log.d(TAG, "onReceivedError: "+error.getDescription()+" errorCode-->"+error.getErrorCode());
        // A timeout shows the weak-network message, and a host lookup failure is treated as no
        // network. Any other code except ERROR_UNKNOWN shows the generic message with the
        // description and code, while ERROR_UNKNOWN is only logged.
        if (error.getErrorCode()==WebViewClient.ERROR_TIMEOUT){
            showNoNetWorkView(getString(R.string.network_weak));
        }else if (error.getErrorCode()==WebViewClient.ERROR_HOST_LOOKUP){
            onNoNetWork();
        }else {
            if (error.getErrorCode() != WebViewClient.ERROR_UNKNOWN){
                showNoNetWorkView(getString(R.string.web_load_error)+error.getDescription()+" "+error.getErrorCode());
            }

        }

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.d(TAG, "onReceivedSslError: "+error.toString());
        showNoNetWorkView(getString(R.string.web_load_error)+error.toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Log.d(TAG, "onReceivedHttpError: "+errorResponse.getStatusCode()+" "+request.getUrl());
        String reqUrl=null;
        if (request!=null && request.getUrl()!=null){
            reqUrl=String.valueOf(request.getUrl());
        }
        if (StringUtils.isNotBlank(reqUrl) && reqUrl.equals(currentUrl)){
            Log.i(TAG, "onReceivedHttpError");
            showNoNetWorkView(getString(R.string.web_load_error)+errorResponse.getStatusCode());
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        Log.d(TAG, "onProgressChanged: " + progress);
        // Progress goes through the animator rather than straight to the bar.
        setNewProgressAni(progress);
    }


    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.d(TAG, "onReceivedTitle: " + title);
        // The page title is applied only after the view client reports a successful load, so error
        // pages do not change the toolbar.
        if (mCustomWebViewClient !=null && mCustomWebViewClient.isLoadSuccess()){
            updateToolBar(title);
        }
    }

    @Override
    public void onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d(TAG, "onConsoleMessage: " + consoleMessage.message() + " " +
                consoleMessage.lineNumber() + " " + consoleMessage.messageLevel().name());
    }

    @Override
    public void onRefreshAndTryAgain(View view, String url) {
        Log.d(TAG, "onRefreshAndTryAgain: ");
        if (webView != null) {
            // Reloads whatever page the WebView currently holds.
            webView.reload();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == webViewShareButton) {
            // The share dialog is created once and reused; its URL, title and description are
            // refreshed on every click.
            if (shareDialog == null) {
                shareDialog = new ShareDialog(this);
            }
            shareDialog.setUrl(currentUrl);
            shareDialog.setTitle(getString(R.string.app_name)+":  "+currentTitle);
            shareDialog.setDesc(getString(R.string.share_desc));
            shareDialog.show();

        } else if (view == webViewBackButton) {
            onBackPressed();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    /**
     * Recolours the hint dialog's two buttons and message text. The null checks matter because the
     * dialog's buttons and message view exist only once it has been created.
     */
    private void dialogForMiui() {
        if (hintDialog != null) {
            View viewById = hintDialog.findViewById(android.R.id.message);
            Button alertDialogButton1 = hintDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button alertDialogButton2 = hintDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (alertDialogButton1 != null) {
                alertDialogButton1.setTextColor(ContextCompat.getColor(this, R.color
                        .text_color_alert_button));
            }

            if (alertDialogButton2 != null) {
                alertDialogButton2.setTextColor(ContextCompat.getColor(this, R.color
                        .text_color_alert_button));
            }

            if (viewById != null && viewById instanceof TextView) {
                ((TextView) viewById).setTextColor(ContextCompat.getColor(this, R.color
                        .text_color_alert_message));
            }
        }
    }

}
