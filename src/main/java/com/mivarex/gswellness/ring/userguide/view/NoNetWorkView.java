/*
 * A FrameLayout that inflates an error panel with an icon, title, description and one button, and
 * changes their content to match the error message it is given. setErrorMessage picks one of three
 * layouts: the no-network string, the weak-network string, or any other text, which is shown as
 * the description. A button click passes the view and the last stored message to the registered
 * listener, so the caller can decide how to retry based on which error was shown.
 */
package com.mivarex.gswellness.ring.userguide.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarex.gswellness.ring.R;
import com.mivarex.gswellness.ring.userguide.utils.StringUtils;

public class NoNetWorkView extends FrameLayout implements View.OnClickListener {

    private TextView refreshAndTryAgainButton;

    private ImageView noNetWorkIcIv;
    private TextView noNetWorkTitleTv;
    private TextView noNetWorkDescTv;

    private String errorMessage;

    public NoNetWorkView(Context context) {
        this(context, null);
    }

    public NoNetWorkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the layout is inflated and the views are bound however the
     * view is created.
     */
    public NoNetWorkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_no_net_work, this);
        refreshAndTryAgainButton = findViewById(R.id.refreshAndTryAgainButton);
        noNetWorkIcIv = findViewById(R.id.noNetWorkIcIv);
        noNetWorkTitleTv = findViewById(R.id.noNetWorkTitleTv);
        noNetWorkDescTv = findViewById(R.id.noNetWorkDescTv);

        refreshAndTryAgainButton.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View view) {
        // Without a listener the click is dropped; only the retry button's view fires the
        // callback.
        if (onRefreshAndTryAgainClickListener != null) {
            if (view == refreshAndTryAgainButton) {
                onRefreshAndTryAgainClickListener.onRefreshAndTryAgain(view, errorMessage);
            }
        }
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        // The message is stored before this guard, so onClick still reports it even if the method
        // returns early here.
        if (noNetWorkIcIv == null) {
            return;
        }
        // Matching uses exact equality with the localized no-network string; a null or blank
        // message goes straight to the else branch.
        if (StringUtils.isNotBlank(errorMessage) && getResources().getString(R.string.no_network).equals(errorMessage)) {//无网络
            noNetWorkIcIv.setImageResource(R.mipmap.icon_wifi_broken);
            noNetWorkTitleTv.setText(getResources().getString(R.string.no_network));
            noNetWorkDescTv.setText(getResources().getString(R.string.no_network_desc));
            refreshAndTryAgainButton.setText(getResources().getString(R.string.try_again));
        } else {
            noNetWorkIcIv.setImageResource(R.mipmap.icon_wifi_weak);

            // Example: the weak-network string becomes the title and gets its own description,
            // while any other text clears the title and shows as the description; both cases use
            // the weak icon and the refresh label.
            if (getResources().getString(R.string.network_weak).equals(errorMessage)) {
                noNetWorkDescTv.setText(getResources().getString(R.string.network_weak_desc));
                noNetWorkTitleTv.setText(errorMessage);
            } else {
                noNetWorkTitleTv.setText(null);
                noNetWorkDescTv.setText(errorMessage);
            }

            refreshAndTryAgainButton.setText(getResources().getString(R.string.to_refresh));
        }

    }

    /**
     * Null until setOnRefreshAndTryAgainClickListener is called, and it can be replaced at any
     * time.
     */
    private OnRefreshAndTryAgainClickListener onRefreshAndTryAgainClickListener;

    public void setOnRefreshAndTryAgainClickListener(OnRefreshAndTryAgainClickListener onRefreshAndTryAgainClickListener) {
        this.onRefreshAndTryAgainClickListener = onRefreshAndTryAgainClickListener;
    }

    public interface OnRefreshAndTryAgainClickListener {
        void onRefreshAndTryAgain(View view, String errorMessage);
    }
}
