/*
 * Exposes native helpers to page JavaScript in a WebView: theme colours, device model, system
 * property values, an installed-package check, and a launcher that builds an Intent from a JSON
 * description. The only state is the theme flag. The host sets it through setLightTheme before the
 * page calls getThemeColor; until then it is false, which means dark. openOtherApp parses the JSON
 * into OpenOtherParams with Gson and copies its fields onto an Intent. It adds the typed extras
 * through the two format helpers and starts the Intent from the application instance. Each handled
 * outcome goes back to JavaScript as a plain status string.
 */
package com.mivarex.gswellness.ring.userguide.web;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.mivarex.gswellness.ring.GsWellnessApplication;
import com.mivarex.gswellness.ring.userguide.utils.PhoneUtils;
import com.mivarex.gswellness.ring.userguide.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import calroro.sdk.core.core.util.SystemProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidForJsInterface {
    /**
     * 是否为浅色主题
     */
    private boolean isLightTheme;

    private static final String PROPERTY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";

    private static final String PROPERTY_JOYUI_VERSION_CODE = "ro.joyui.ui.version.code";

    public void setLightTheme(boolean themeType) {
        this.isLightTheme = themeType;
    }

    /**
     * 获取主题色的颜色信息
     */
    @JavascriptInterface
    public String getThemeColor() {
        String color;
        String tonal;
        // Dark theme yields {"color":"#000000","tonal":"dark"}, and light theme yields
        // {"color":"#F7F7F7","tonal":"light"}.
        if (!isLightTheme) {
            color = "#000000";
            tonal = "dark";
        } else {
            color = "#F7F7F7";
            tonal = "light";
        }

        JSONObject dataBean = new JSONObject();
        // If a put fails, the exception is only printed, and the partly filled object is still
        // returned as a string.
        try {
            dataBean.put("color", color);
            dataBean.put("tonal", tonal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataBean.toString();
    }

    /**
     * 获取机型
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        JSONObject dataBean = new JSONObject();
        try {
            // The page receives a JSON string such as {"model":"..."}, or {} if the put fails.
            dataBean.put("model", PhoneUtils.getSystemModel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataBean.toString();
    }

    /**
     * 打开其他APP
     */
    @JavascriptInterface
    public String openOtherApp(String params) {
        // Null or blank input returns an error message here and never reaches Gson.
        if (StringUtils.isBlank(params)) {
            return "OpenOtherApp parameter cannot be null!";
        }
        Gson gson = new Gson();
        Log.d("openOtherApp", "openOtherApp: " + params);
        OpenOtherParams openOtherParams;
        try {
            // JSON keys must match the OpenOtherParams field names, for example
            // {"packageName":"p","cls":"p.Main","flag":0}. Gson ignores unknown keys and leaves
            // missing ones null or 0.
            openOtherParams = gson.fromJson(params, OpenOtherParams.class);
        } catch (JsonSyntaxException e) {
            return "JsonSyntaxException " + e.toString();
        }

        // Gson returns null for the JSON literal null. In that case no Intent is built or started,
        // yet the success message at the end is still returned.
        if (openOtherParams != null) {
            Intent intent = new Intent();
            intent.setPackage(openOtherParams.getPackageName());
            intent.setAction(openOtherParams.getAction());
            if (StringUtils.isNotBlank(openOtherParams.getCls())) {
                // An explicit component is set only when a class name is given, and it reuses the
                // same package name passed to setPackage.
                intent.setComponent(new ComponentName(openOtherParams.getPackageName(), openOtherParams.getCls()));
            }
            // An absent flag stays 0 after parsing, and 0 adds nothing here.
            if (openOtherParams.getFlag() != 0) {
                intent.addFlags(openOtherParams.getFlag());
            }
            // setType clears any data URI. When a URL follows, setDataAndType sets both together
            // so the type is kept.
            intent.setType(openOtherParams.getType());
            if (StringUtils.isNotBlank(openOtherParams.getCategory())) {
                intent.addCategory(openOtherParams.getCategory());
            }
            if (StringUtils.isNotBlank(openOtherParams.getUrl())) {
                intent.setDataAndType(Uri.parse(openOtherParams.getUrl()), openOtherParams.getType());
            }

            // A value that does not fit its declared type, such as type 1 with "5.5", throws
            // NumberFormatException. That aborts the launch and returns the message instead.
            try {
                List<OpenOtherParams.ExtraBean> extraBeanList = openOtherParams.getExtraBeans();
                if (extraBeanList != null) {
                    for (OpenOtherParams.ExtraBean extraBean : extraBeanList) {
                        formatValueIntent(extraBean, intent);
                    }
                }
                List<OpenOtherParams.ExtraBean> extraBundleList = openOtherParams.getBundleBean();
                if (extraBundleList != null) {
                    // Entries from bundleBean are collected into one Bundle and merged after the
                    // direct extras, so a bundle entry with the same name replaces a direct one.
                    Bundle bundle = new Bundle();
                    for (OpenOtherParams.ExtraBean extraBean : extraBundleList) {
                        formatValueBundle(extraBean, bundle);
                    }
                    intent.putExtras(bundle);
                }
            } catch (NumberFormatException e) {
                return "NumberFormatException " + e.toString();

            }
            if (GsWellnessApplication.Companion.getInstance() == null) {
                return "Applications are recycled by the system!";
            } else {
                try {
                    // The application instance is not an Activity, and starting an activity from a
                    // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    GsWellnessApplication.Companion.getInstance().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return "ActivityNotFoundException " + e.toString();
                }
            }


        }
        return "Open another application successfully!";
    }

    /**
     * Gson target for the JSON passed to openOtherApp; its getters are read once to build the
     * Intent.
     */
    public static class OpenOtherParams {
        private String packageName;

        private String cls;

        private String url;

        private String action;

        private String category;

        private int flag;

        private String type;

        private List<ExtraBean> bundleBean;

        private List<ExtraBean> extraBeans;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getCls() {
            return cls;
        }

        public void setCls(String cls) {
            this.cls = cls;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<ExtraBean> getBundleBean() {
            return bundleBean;
        }

        public void setBundleBean(List<ExtraBean> bundleBean) {
            this.bundleBean = bundleBean;
        }

        public List<ExtraBean> getExtraBeans() {
            return extraBeans;
        }

        public void setExtraBeans(List<ExtraBean> extraBeans) {
            this.extraBeans = extraBeans;
        }

        /**
         * One named extra. Type 1 parses the value as int, 2 as double and 3 as float; any other
         * number keeps it as a String.
         */
        private static class ExtraBean {
            private int type;

            private String name;

            private String value;

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }


    /**
     * 获取系统版本号码
     */
    @JavascriptInterface
    public String getSystemVersionCode() {
        // Reads a system property through SystemProperties and falls back to the empty default
        // when it is unset.
        return SystemProperties.get(PROPERTY_MIUI_VERSION_CODE, "");
    }

    /**
     * 获取系统版本号码
     */
    @JavascriptInterface
    public String getJoyuiVersionCode() {
        // Same lookup for a second property key, but it falls back to "11" when the property is
        // unset.
        return SystemProperties.get(PROPERTY_JOYUI_VERSION_CODE, "11");
    }

    /**
     * 判断包名是否存在
     *
     * @param packageName 包名
     */
    @JavascriptInterface
    public boolean checkPackageExist(String packageName) {
        // Delegates the installed-package lookup to PhoneUtils, passing the application instance
        // and the name as given by the page.
        return PhoneUtils.isInstallApk(GsWellnessApplication.Companion.getInstance(), packageName);
    }

    /**
     * Bundle counterpart of formatValueIntent with the same type codes. A null entry is skipped,
     * and parse errors propagate to the catch in openOtherApp.
     */
    private void formatValueBundle(OpenOtherParams.ExtraBean bundleBean, Bundle bundle) {
        if (bundleBean == null) {
            return;
        }
        if (bundle != null) {
            // Example: {"type":2,"name":"w","value":"1.5"} stores the double 1.5 under "w"; with
            // type 7 the raw string "1.5" is stored instead.
            switch (bundleBean.getType()) {
                case 1:
                    bundle.putInt(bundleBean.getName(), Integer.parseInt(bundleBean.getValue()));
                    break;
                case 2:
                    bundle.putDouble(bundleBean.getName(), Double.parseDouble(bundleBean.getValue()));
                    break;
                case 3:
                    bundle.putFloat(bundleBean.getName(), Float.parseFloat(bundleBean.getValue()));
                    break;
                default:
                    bundle.putString(bundleBean.getName(), bundleBean.getValue());
                    break;
            }
        }
    }

    /**
     * The putExtra overload chosen here fixes the extra's runtime type, so the receiving app must
     * read it with the matching getter, such as getIntExtra for type 1.
     */
    private void formatValueIntent(OpenOtherParams.ExtraBean extraBean, Intent intent) {
        if (extraBean == null) {
            return;
        }
        if (intent != null) {
            switch (extraBean.getType()) {
                case 1:
                    intent.putExtra(extraBean.getName(), Integer.parseInt((extraBean.getValue())));
                    break;
                case 2:
                    intent.putExtra(extraBean.getName(), Double.parseDouble(extraBean.getValue()));
                    break;
                case 3:
                    intent.putExtra(extraBean.getName(), Float.parseFloat(extraBean.getValue()));
                    break;
                default:
                    intent.putExtra(extraBean.getName(), extraBean.getValue());
                    break;
            }
        }
    }
}
