/*
 * A bottom-sheet dialog that copies a link or shares it to one of two apps, identified by the
 * package names it holds. The setters supply the url, title and description. startCheckShowType
 * reveals the share buttons only for apps found installed, and each click runs its action and then
 * closes the dialog. createAndStartShareIntent chooses the share route. It starts an activity with
 * a custom action and rich extras when the build type is user and a system flag is set. Otherwise
 * it falls back to the plain-text system chooser.
 */
package com.mivarex.gswellness.ring.userguide.view;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarex.gswellness.ring.R;
import com.mivarex.gswellness.ring.userguide.utils.PhoneUtils;
import com.mivarex.gswellness.ring.userguide.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import calroro.sdk.core.core.util.SystemProperties;

/**
 * 分享Dialog
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Package names that startCheckShowType looks for among installed packages to decide which
     * share buttons appear.
     */
    private final String PACKAGE_NAME_WX = "com.tencent.mm";
    private final String PACKAGE_NAME_QQ = "com.tencent.mobileqq";

    /**
     * Type codes passed to createAndStartShareIntent. WX and WX_MO map to the same action and
     * differ only in the zs_isFriendGroup extra.
     */
    public final int SHARE_TYPE_QQ = 0;
    public final int SHARE_TYPE_WX = 1;
    public final int SHARE_TYPE_WX_MO = 2;

    private TextView shareToWxMoButton;
    private TextView shareToWxButton;
    private TextView shareToQqButton;

    private TextView copyLinkButton;

    private Button shareCancelButton;

    private Toast mToast;

    private View contentView;

    private Context mContext;

    private static final String WCShare_APPID = "WECHAT_APP_ID_PLACEHOLDER";

    private String QQShare_APPID = "QQ_APP_ID_PLACEHOLDER";

    public ShareDialog(Context context) {
        super(context);
        mContext = context;

        initPopupWindow();
    }

    /**
     * Wires all five buttons to this listener. The three share buttons start hidden, so none
     * appears for an app not yet found installed.
     */
    private void initPopupWindow() {
        contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_share, null);
        setContentView(contentView);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        shareToQqButton = findViewById(R.id.shareToQqButton);
        shareToWxMoButton = findViewById(R.id.shareToWxMoButton);
        shareToWxButton = findViewById(R.id.shareToWxButton);
        copyLinkButton = findViewById(R.id.copyLinkButton);
        shareCancelButton = findViewById(R.id.shareCancelButton);

        shareToQqButton.setOnClickListener(this);
        shareToWxMoButton.setOnClickListener(this);
        shareToWxButton.setOnClickListener(this);
        copyLinkButton.setOnClickListener(this);
        shareCancelButton.setOnClickListener(this);

        // A single toast is reused for copy results, so a later message replaces the text instead
        // of stacking another toast.
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        shareToQqButton.setVisibility(View.GONE);
        shareToWxMoButton.setVisibility(View.GONE);
        shareToWxButton.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        // Window gravity, width, animation and background are set just before showing, so the
        // dialog appears as a full-width sheet anchored to the screen bottom.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
        getWindow().setWindowAnimations(R.style.shareDialogAnim);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_share_dialog);
        super.show();
    }


    /**
     * 将Bitmap 转换成字节数组
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        // Compresses to PNG in memory. With needRecycle true the bitmap is recycled right after
        // compression, so the caller must not draw or reuse it afterwards.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Every button closes the dialog; the copy and share buttons do their work first.
     */
    @Override
    public void onClick(View v) {
        // The cancel button matches no branch and only reaches dismiss.
        if (v.getId() == R.id.copyLinkButton) {
            copyLink();
        } else if (v.getId() == R.id.shareToQqButton) {
            shareToQq();
        } else if (v.getId() == R.id.shareToWxButton) {
            shareToWx();
        } else if (v.getId() == R.id.shareToWxMoButton) {
            shareToWxMo();
        }
        dismiss();
    }

    public void startCheckShowType() {
        // The package scan runs on a background thread, and the visibility changes are posted to
        // contentView so they run on the UI thread. Both WX buttons follow the single hasWx
        // result.
        new Thread() {
            @Override
            public void run() {
                boolean hasWx = PhoneUtils.isInstallApk(mContext, PACKAGE_NAME_WX);
                boolean hasQQ = PhoneUtils.isInstallApk(mContext, PACKAGE_NAME_QQ);
                if (contentView != null) {
                    contentView.post(() -> {
                        if (hasWx) {
                            if (shareToWxMoButton != null) {
                                shareToWxMoButton.setVisibility(View.VISIBLE);
                                shareToWxButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shareToWxMoButton != null) {
                                shareToWxMoButton.setVisibility(View.GONE);
                                shareToWxButton.setVisibility(View.GONE);
                            }
                        }

                        if (hasQQ) {
                            if (shareToQqButton != null) {
                                shareToQqButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shareToQqButton != null) {
                                shareToQqButton.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void copyLink() {
        // Copies the url last passed to setUrl.
        cp2Clip(url);
    }

    private void shareToWx() {
        createAndStartShareIntent(SHARE_TYPE_WX);
    }

    private void shareToWxMo() {
        createAndStartShareIntent(SHARE_TYPE_WX_MO);
    }

    private void shareToQq() {
        createAndStartShareIntent(SHARE_TYPE_QQ);
    }

    private void cp2Clip(String clipStr) {
        if (mContext != null && mToast != null) {
            // A blank string shows the copy_fail message and leaves the clipboard untouched.
            // Otherwise the text is stored under the label content_url and the copied message is
            // shown.
            if (StringUtils.isBlank(clipStr)) {
                mToast.setText(R.string.copy_fail);
                mToast.show();
                return;
            }
            ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData mClipData = ClipData.newPlainText("content_url", clipStr);
            cmb.setPrimaryClip(mClipData);
            mToast.setText(R.string.copied);
            mToast.show();
        }
    }

    private String url;
    private String title;
    private String desc;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    private Intent createAndStartShareIntent(int type) {
        Intent intent = new Intent();
        // Both checks must pass. For example, on a user build with the flag unset, SHARE_TYPE_WX
        // takes the else branch and shares only the url through the chooser.
        if (isUserType() && isMivarexSdkShareEnabled()) {
            switch (type) {
                case SHARE_TYPE_QQ: {
                    intent.setAction("journeyui.share_to_qq");
                    intent.putExtra("zs_shared_to_which", 1);
                }
                break;
                case SHARE_TYPE_WX: {
                    intent.setAction("journeyui.share_to_wechat");
                    intent.putExtra("zs_isFriendGroup", false);
                    intent.putExtra("zs_shared_to_which", 2);
                }
                break;
                case SHARE_TYPE_WX_MO: {
                    intent.setAction("journeyui.share_to_wechat");
                    intent.putExtra("zs_isFriendGroup", true);
                    intent.putExtra("zs_shared_to_which", 2);
                }
                break;
            }
            // For every share type on this route, the data type, title, description, url and
            // decoded launcher icon are attached. The icon travels as a Parcelable bitmap.
            intent.putExtra("zs_dataType", 3);
            intent.putExtra("zs_title", title);
            intent.putExtra("zs_description", desc);
            intent.putExtra("zs_webUrl", url);
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
            intent.putExtra("zs_bitmap", bmp);
        } else {
            // The fallback shares only the url as plain text, in an untitled system chooser where
            // the user picks the target app.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            intent = Intent.createChooser(shareIntent, null);
        }
        // The new-task flag is required because mContext need not be an activity, and starting an
        // activity from a non-activity context without it fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return intent;
    }

    public static String isUserBuild() {
        // Returns the raw vendor build type property, or an empty string when it is unset.
        return SystemProperties.get("ro.vendor.build.type", "");
    }

    private boolean isUserType() {
        // True only on an exact match with user.
        return isUserBuild().equals("user") ? true : false;
    }

    /**
     * 判断是否有 SDK 分享权限
     */
    private boolean isMivarexSdkShareEnabled() {
        String flag = "";
        try {
            // Calls the hidden two-argument get with an empty default. Any reflection failure is
            // logged and treated as disabled, and any non-empty value enables the custom share
            // route.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getDeclaredMethod("get", String.class, String.class);
            get.setAccessible(true);
            flag = (String) get.invoke(null, "ro.mivarex.sdkshare", "");

        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
        return !TextUtils.isEmpty(flag) ? true : false;
    }
}
