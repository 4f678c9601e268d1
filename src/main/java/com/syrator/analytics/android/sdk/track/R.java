package com.syrator.analytics.android.sdk.track;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int syrator_analytics_debug_mode_cancel = 2131362081;
        public static final int syrator_analytics_debug_mode_message = 2131362082;
        public static final int syrator_analytics_debug_mode_only = 2131362083;
        public static final int syrator_analytics_debug_mode_title = 2131362084;
        public static final int syrator_analytics_debug_mode_track = 2131362085;
        public static final int syrator_analytics_loading = 2131362086;
        public static final int syrator_analytics_pairing_code = 2131362087;
        public static final int syrator_analytics_rotate_layout = 2131362088;
        public static final int syrator_analytics_tag_view_activity = 2131362089;
        public static final int syrator_analytics_tag_view_fragment_name = 2131362090;
        public static final int syrator_analytics_tag_view_fragment_name2 = 2131362091;
        public static final int syrator_analytics_tag_view_id = 2131362092;
        public static final int syrator_analytics_tag_view_ignored = 2131362093;
        public static final int syrator_analytics_tag_view_keyboard = 2131362094;
        public static final int syrator_analytics_tag_view_onclick_timestamp = 2131362095;
        public static final int syrator_analytics_tag_view_properties = 2131362096;
        public static final int syrator_analytics_tag_view_rn_key = 2131362097;
        public static final int syrator_analytics_tag_view_value = 2131362098;
        public static final int syrator_analytics_tag_view_webview = 2131362099;
        public static final int syrator_analytics_tag_view_webview_visual = 2131362100;
        public static final int syrator_analytics_verification_code_title = 2131362101;
        public static final int sensorsdata_analytics_loading_image1 = 2131362370;
        public static final int sensorsdata_analytics_loading_image2 = 2131362371;
        public static final int sensorsdata_analytics_loading_image3 = 2131362372;
        public static final int sensorsdata_analytics_loading_image4 = 2131362373;

        private id() {
        }
    }

    public static final class layout {
        public static final int syrator_analytics_debug_mode_dialog_content = 2131558457;
        public static final int syrator_analytics_dialog_loading = 2131558458;
        public static final int syrator_analytics_verification_code = 2131558459;

        private layout() {
        }
    }

    public static final class string {
        public static final int syrator_analytics_ad_channel = 2131886312;
        public static final int syrator_analytics_ad_create_link_callback_missing = 2131886313;
        public static final int syrator_analytics_ad_create_link_channel_name_missing = 2131886314;
        public static final int syrator_analytics_ad_create_link_common_redirect_url_missing = 2131886315;
        public static final int syrator_analytics_ad_create_link_custom_url_error = 2131886316;
        public static final int syrator_analytics_ad_create_link_no_network = 2131886317;
        public static final int syrator_analytics_ad_create_link_response_data_error = 2131886318;
        public static final int syrator_analytics_ad_create_link_success = 2131886319;
        public static final int syrator_analytics_ad_create_link_template_id_missing = 2131886320;
        public static final int syrator_analytics_ad_create_link_token_missing = 2131886321;
        public static final int syrator_analytics_ad_dialog_activate = 2131886322;
        public static final int syrator_analytics_ad_dialog_cancel = 2131886323;
        public static final int syrator_analytics_ad_dialog_content = 2131886324;
        public static final int syrator_analytics_ad_dialog_ok = 2131886325;
        public static final int syrator_analytics_ad_dialog_starting = 2131886326;
        public static final int syrator_analytics_ad_dialog_title = 2131886327;
        public static final int syrator_analytics_ad_error_debug_fail_content = 2131886328;
        public static final int syrator_analytics_ad_error_debug_fail_title = 2131886329;
        public static final int syrator_analytics_ad_error_network = 2131886330;
        public static final int syrator_analytics_ad_error_project = 2131886331;
        public static final int syrator_analytics_ad_error_request = 2131886332;
        public static final int syrator_analytics_ad_error_retry = 2131886333;
        public static final int syrator_analytics_ad_error_url = 2131886334;
        public static final int syrator_analytics_ad_error_whitelist = 2131886335;
        public static final int syrator_analytics_ad_listener = 2131886336;
        public static final int syrator_analytics_ad_whitelist_platform_error = 2131886337;
        public static final int syrator_analytics_ad_whitelist_project_error = 2131886338;
        public static final int syrator_analytics_ad_whitelist_request_falied = 2131886339;
        public static final int syrator_analytics_ad_whitelist_request_success = 2131886340;
        public static final int syrator_analytics_carrier = 2131886341;
        public static final int syrator_analytics_carrier1 = 2131886342;
        public static final int syrator_analytics_carrier2 = 2131886343;
        public static final int syrator_analytics_carrier_mobile = 2131886344;
        public static final int syrator_analytics_carrier_satellite = 2131886345;
        public static final int syrator_analytics_carrier_telecom = 2131886346;
        public static final int syrator_analytics_carrier_tietong = 2131886347;
        public static final int syrator_analytics_carrier_unicom = 2131886348;
        public static final int syrator_analytics_carrier_unknown = 2131886349;
        public static final int syrator_analytics_common_cancel = 2131886350;
        public static final int syrator_analytics_common_continue = 2131886351;
        public static final int syrator_analytics_common_no = 2131886352;
        public static final int syrator_analytics_common_ok = 2131886353;
        public static final int syrator_analytics_common_title = 2131886354;
        public static final int syrator_analytics_debug_and_track = 2131886355;
        public static final int syrator_analytics_debug_name_default = 2131886356;
        public static final int syrator_analytics_debug_name_only = 2131886357;
        public static final int syrator_analytics_debug_name_track = 2131886358;
        public static final int syrator_analytics_debug_only = 2131886359;
        public static final int syrator_analytics_debug_tip_off = 2131886360;
        public static final int syrator_analytics_debug_tip_only = 2131886361;
        public static final int syrator_analytics_debug_tip_track = 2131886362;
        public static final int syrator_analytics_debug_view_title = 2131886363;
        public static final int syrator_analytics_encrypt_disable = 2131886364;
        public static final int syrator_analytics_encrypt_fail = 2131886365;
        public static final int syrator_analytics_encrypt_key_null = 2131886366;
        public static final int syrator_analytics_encrypt_pass = 2131886367;
        public static final int syrator_analytics_encrypt_verify_fail_type = 2131886368;
        public static final int syrator_analytics_encrypt_verify_fail_version = 2131886369;
        public static final int syrator_analytics_heatmap = 2131886370;
        public static final int syrator_analytics_heatmap_dialog_error = 2131886371;
        public static final int syrator_analytics_heatmap_mobile_name = 2131886372;
        public static final int syrator_analytics_heatmap_network_fail = 2131886373;
        public static final int syrator_analytics_heatmap_sdk_fail = 2131886374;
        public static final int syrator_analytics_heatmap_wifi_name = 2131886375;
        public static final int syrator_analytics_popwindow_fail = 2131886376;
        public static final int syrator_analytics_remote_config = 2131886377;
        public static final int syrator_analytics_remote_fail = 2131886378;
        public static final int syrator_analytics_remote_other_error = 2131886379;
        public static final int syrator_analytics_remote_succeed = 2131886380;
        public static final int syrator_analytics_remote_tip_error_appid = 2131886381;
        public static final int syrator_analytics_remote_tip_error_disable_network = 2131886382;
        public static final int syrator_analytics_remote_tip_error_disable_remote = 2131886383;
        public static final int syrator_analytics_remote_tip_error_network = 2131886384;
        public static final int syrator_analytics_remote_tip_error_os = 2131886385;
        public static final int syrator_analytics_remote_tip_error_project = 2131886386;
        public static final int syrator_analytics_remote_tip_error_qrcode = 2131886387;
        public static final int syrator_analytics_remote_version_error = 2131886388;
        public static final int syrator_analytics_remote_version_tip = 2131886389;
        public static final int syrator_analytics_visual = 2131886390;
        public static final int syrator_analytics_visual_appid_error = 2131886391;
        public static final int syrator_analytics_visual_cache_error = 2131886392;
        public static final int syrator_analytics_visual_cache_no_property_error = 2131886393;
        public static final int syrator_analytics_visual_code_loading = 2131886394;
        public static final int syrator_analytics_visual_code_title = 2131886395;
        public static final int syrator_analytics_visual_config_error = 2131886396;
        public static final int syrator_analytics_visual_dialog_error = 2131886397;
        public static final int syrator_analytics_visual_event_error = 2131886398;
        public static final int syrator_analytics_visual_getProperty_error = 2131886399;
        public static final int syrator_analytics_visual_mobile_name = 2131886400;
        public static final int syrator_analytics_visual_network_fail = 2131886401;
        public static final int syrator_analytics_visual_other_error = 2131886402;
        public static final int syrator_analytics_visual_parseProperty_error = 2131886403;
        public static final int syrator_analytics_visual_property_error = 2131886404;
        public static final int syrator_analytics_visual_property_switch_error = 2131886405;
        public static final int syrator_analytics_visual_regex_error = 2131886406;
        public static final int syrator_analytics_visual_sa_flutter_error = 2131886407;
        public static final int syrator_analytics_visual_sa_h5 = 2131886408;
        public static final int syrator_analytics_visual_sa_h5_error = 2131886409;
        public static final int syrator_analytics_visual_sa_h5_error_link = 2131886410;
        public static final int syrator_analytics_visual_sdk_fail = 2131886411;
        public static final int syrator_analytics_visual_switch_error = 2131886412;
        public static final int syrator_analytics_visual_wifi_name = 2131886413;

        private string() {
        }
    }
}
