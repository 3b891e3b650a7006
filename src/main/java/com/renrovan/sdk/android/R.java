package com.renrovan.sdk.android;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static final int profile_bottom_bar_in = 2130772008;
        public static final int profile_bottom_bar_out = 2130772009;
    }

    public static final class attr {
        private attr() {}

        public static final int civ_border_color = 2130968765;
        public static final int civ_border_overlay = 2130968766;
        public static final int civ_border_width = 2130968767;
        public static final int civ_fill_color = 2130968768;
        public static final int clipBorderWidth = 2130968770;
        public static final int clipType = 2130968771;
        public static final int mHorizontalPadding = 2130969285;
    }

    public static final class color {
        private color() {}

        public static final int album_transparent_full = 2131099675;
    }

    public static final class drawable {
        private drawable() {}

        public static final int btn_back_white = 2131230807;
        public static final int icon_close = 2131230956;
        public static final int icon_person = 2131230957;
        public static final int tgs_ad_permissions_button = 2131231001;
        public static final int tgs_ad_permissions_button_gray = 2131231002;
        public static final int tgs_ad_permissions_switch_selector = 2131231003;
        public static final int tgs_ad_permissions_view_bg = 2131231004;
    }

    public static final class id {
        private id() {}

        public static final int ADPersonalizationSwitch = 2131361792;
        public static final int ADUserDataSwitch = 2131361793;
        public static final int AnalyticsStorageSwitch = 2131361795;
        public static final int ad_manage_ad_storage_text_view = 2131361868;
        public static final int ad_manage_analytics_storage_view = 2131361869;
        public static final int ad_manage_dialog = 2131361870;
        public static final int ad_manage_line_view = 2131361871;
        public static final int ad_manage_personalization_view = 2131361872;
        public static final int ad_manage_title_text_view = 2131361873;
        public static final int ad_manage_user_data_view = 2131361874;
        public static final int ad_permissions_des_text_view = 2131361875;
        public static final int bottom = 2131361901;
        public static final int bt_ok = 2131361911;
        public static final int btn_camera = 2131361912;
        public static final int btn_cancel = 2131361913;
        public static final int btn_close = 2131361914;
        public static final int btn_photo = 2131361915;
        public static final int buttonAccept = 2131361918;
        public static final int buttonManage = 2131361919;
        public static final int buttonReject = 2131361921;
        public static final int buttonSave = 2131361922;
        public static final int circle = 2131361940;
        public static final int clipViewLayout1 = 2131361943;
        public static final int clipViewLayout2 = 2131361944;
        public static final int clip_image_activity_root_layout = 2131361946;
        public static final int display_title = 2131362011;
        public static final int iv_back = 2131362166;
        public static final int progress = 2131362340;
        public static final int rectangle = 2131362346;
        public static final int stock_name = 2131362426;
        public static final int tgs_webview = 2131362707;
        public static final int webView = 2131362767;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_album = 2131558428;
        public static final int activity_sdkfileserver_clip_image = 2131558429;
        public static final int activity_sdkfileserver_profile = 2131558430;
        public static final int camera_album_popupwindow = 2131558433;
        public static final int custom_land_dialog = 2131558440;
        public static final int tgs_ad_permissions_dialog = 2131558569;
        public static final int tgs_ad_permissions_manage_dialog = 2131558570;
        public static final int vk_webview_auth_dialog = 2131558673;
        public static final int webview_activity = 2131558674;
        public static final int webview_title_layout = 2131558675;
    }

    public static final class string {
        private string() {}

        public static final int tgs_ad_permission_accept = 2131820869;
        public static final int tgs_ad_permission_analytics = 2131820870;
        public static final int tgs_ad_permission_desc = 2131820871;
        public static final int tgs_ad_permission_encrypted = 2131820872;
        public static final int tgs_ad_permission_manage = 2131820873;
        public static final int tgs_ad_permission_necessary = 2131820874;
        public static final int tgs_ad_permission_personalized = 2131820875;
        public static final int tgs_ad_permission_privacy = 2131820876;
        public static final int tgs_ad_permission_reject = 2131820877;
        public static final int tgs_ad_permission_save = 2131820878;
        public static final int tgs_ad_permission_title = 2131820879;
        public static final int tgs_ad_permission_title2 = 2131820880;
        public static final int tgs_sdk_file_server_choose_album = 2131821035;
        public static final int tgs_sdk_file_server_choose_camera = 2131821036;
        public static final int tgs_sdk_file_server_title_clip_image = 2131821037;
        public static final int tgs_str_camera_permission_prompt = 2131821038;
        public static final int tgs_str_cancel = 2131821039;
        public static final int tgs_str_push_permission_request_msg = 2131821040;
        public static final int tgs_str_request_camera = 2131821041;
        public static final int tgs_str_request_confirm = 2131821042;
        public static final int tgs_str_request_permission = 2131821043;
        public static final int tgs_str_request_storage = 2131821044;
        public static final int tgs_str_retry_camera_prompt = 2131821045;
        public static final int tgs_str_retry_request_confirm = 2131821046;
        public static final int tgs_str_retry_storage_prompt = 2131821047;
        public static final int tgs_str_setting = 2131821048;
        public static final int tgs_str_storage_permission_prompt = 2131821049;
        public static final int tgs_str_sure = 2131821050;
    }

    public static final class style {
        private style() {}

        public static final int Album_Activity = 2131886080;
        public static final int Album_Activity_Translucent = 2131886081;
        public static final int Album_Bottom_Bar = 2131886082;
        public static final int AliPhoneActivity = 2131886085;
        public static final int NoTitleDialogTheme = 2131886418;
        public static final int SwitchStyle = 2131886501;
    }

    public static final class styleable {
        private styleable() {}

        public static final int Album_CircleImageView_civ_border_color = 0;
        public static final int Album_CircleImageView_civ_border_overlay = 1;
        public static final int Album_CircleImageView_civ_border_width = 2;
        public static final int Album_CircleImageView_civ_fill_color = 3;
        public static final int[] Album_CircleImageView = new int[] {
                2130968765, 2130968766, 2130968767, 2130968768
        };

        public static final int Album_ClipViewLayout_clipBorderWidth = 0;
        public static final int Album_ClipViewLayout_clipType = 1;
        public static final int Album_ClipViewLayout_mHorizontalPadding = 2;
        public static final int[] Album_ClipViewLayout = new int[] {
                2130968770, 2130968771, 2130969285
        };
    }

    public static final class xml {
        private xml() {}

        public static final int file_album = 2132017153;
        public static final int network_security_config = 2132017156;
    }
}
