package com.renrovan.framework.channel.global;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int tgs_x1_loginItem_pressed = 0x7f060292;
        public static final int loginPlatformItemsBg = 0x7f060093;
        public static final int loginName = 0x7f060092;
        public static final int loginSelectTitleBg = 0x7f060094;
        public static final int tgs_x1_loginName = 0x7f060293;
        public static final int tgs_x1_login_email = 0x7f060294;
        public static final int tgs_x3_login_email = 0x7f060295;

        private color() {
        }
    }

    public static final class dimen {
        public static final int loginSelectItemBgRadius = 0x7f0700dc;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int tgs_icon_account_bind = 0x7f08016e;
        public static final int tgs_icon_facebook = 0x7f08016f;
        public static final int tgs_icon_google_play_game = 0x7f080170;
        public static final int tgs_icon_googleplay = 0x7f080171;
        public static final int tgs_icon_huawei = 0x7f080172;
        public static final int tgs_icon_vk = 0x7f080173;
        public static final int tgs_bg_icon1 = 0x7f08016b;
        public static final int tgs_bg_icon2 = 0x7f08016c;
        public static final int tgs_bg_icon3 = 0x7f08016d;
        public static final int tgs_login_dialog_bg = 0x7f080174;
        public static final int tgs_login_dialog_bg_a2 = 0x7f080175;
        public static final int tgs_login_dialog_title_bg_a2 = 0x7f080176;
        public static final int tgs_sdk_login_close = 0x7f080177;
        public static final int tgs_sdk_login_close_a2 = 0x7f080178;
        public static final int tgs_sdk_login_top_bg = 0x7f080179;
        public static final int tgs_selector_text = 0x7f08017a;
        public static final int tgs_x1_email_login_bg = 0x7f08017b;
        public static final int tgs_x1_get_code_bg = 0x7f08017c;
        public static final int tgs_x1_ic_close = 0x7f08017d;
        public static final int tgs_x1_ic_email = 0x7f08017e;
        public static final int tgs_x1_ic_facebook = 0x7f08017f;
        public static final int tgs_x1_ic_google = 0x7f080180;
        public static final int tgs_x1_input_style = 0x7f080181;
        public static final int tgs_x1_login_bg = 0x7f080182;
        public static final int tgs_x1_login_content_inner_bg = 0x7f080183;
        public static final int tgs_x1_login_item_bg = 0x7f080184;
        public static final int tgs_x1_login_item_cover = 0x7f080185;
        public static final int tgs_x1_login_item_cover_drawable = 0x7f080186;
        public static final int tgs_x1_login_title_bg = 0x7f080187;
        public static final int tgs_x3_bg_login_item_drawable = 0x7f080188;
        public static final int tgs_x3_ic_account_bind = 0x7f080189;
        public static final int tgs_x3_ic_close = 0x7f08018a;
        public static final int tgs_x3_ic_google_disable = 0x7f08018b;
        public static final int tgs_x3_ic_google_normal = 0x7f08018c;
        public static final int tgs_x3_ic_google_selector = 0x7f08018d;
        public static final int tgs_x3_login_bg = 0x7f08018e;
        public static final int tgs_x3_login_item_bg_disable = 0x7f08018f;
        public static final int tgs_x3_login_item_bg_normal = 0x7f080190;
        public static final int tgs_x3_login_title_bg = 0x7f080191;

        private drawable() {
        }
    }

    public static final class id {
        public static final int email_login_dialog_close_back = 0x7f0a00ee;
        public static final int email_login_dialog_rootFL = 0x7f0a00ef;
        public static final int email_login_dialog_titleTV = 0x7f0a00f0;
        public static final int itemLogin_Email = 0x7f0a016d;
        public static final int itemLogin_bindIconIV = 0x7f0a016e;
        public static final int itemLogin_cover = 0x7f0a016f;
        public static final int itemLogin_iconIV = 0x7f0a0170;
        public static final int itemLogin_itemLL = 0x7f0a0171;
        public static final int itemLogin_nameTV = 0x7f0a0172;
        public static final int loginDialogContainer = 0x7f0a018c;
        public static final int login_dialog_closeIV = 0x7f0a018d;
        public static final int login_dialog_rootFL = 0x7f0a018e;
        public static final int login_dialog_titleTV = 0x7f0a018f;

        public static final int tgs_clear_phone_no_btn = 0x7f0a0386;
        public static final int tgs_email_code_et = 0x7f0a038c;
        public static final int tgs_email_et = 0x7f0a038d;
        public static final int tgs_email_login_btn = 0x7f0a038e;
        public static final int tgs_get_email_code_btn = 0x7f0a038f;
        public static final int tgs_getting_code_tips = 0x7f0a0390;

        private id() {
        }
    }

    public static final class layout {
        public static final int tgs_email_login_dialog_x1 = 0x7f0d0109;
        public static final int tgs_item_login = 0x7f0d010a;
        public static final int tgs_item_login_x1 = 0x7f0d010b;
        public static final int tgs_item_login_x3 = 0x7f0d010c;
        public static final int tgs_login_dialog = 0x7f0d010d;
        public static final int tgs_login_dialog_a2 = 0x7f0d010e;
        public static final int tgs_login_dialog_x1 = 0x7f0d010f;
        public static final int tgs_login_dialog_x3 = 0x7f0d0110;

        private layout() {
        }
    }

    public static final class string {
        public static final int anonymous = 0x7f110024;
        public static final int bind = 0x7f110027;
        public static final int email = 0x7f11005d;
        public static final int facebook = 0x7f110099;
        public static final int get_code_after_seconds = 0x7f1100a1;
        public static final int googlePlay = 0x7f1100a2;
        public static final int googlePlayGames = 0x7f1100a3;
        public static final int HuaweiHms = 0x7f110005;
        public static final int login = 0x7f1100ac;
        public static final int loginFailed = 0x7f1100ad;
        public static final int switchAccount = 0x7f110144;
        public static final int vk = 0x7f1101fc;

        public static final int email_input_code_hint = 0x7f11005e;
        public static final int email_input_hint = 0x7f11005f;
        public static final int get_code = 0x7f1100a0;
        public static final int login_label = 0x7f1100ae;
        public static final int tgs_get_code_fail = 0x7f1101e9;
        public static final int tgs_get_code_success = 0x7f1101ea;
        public static final int tgs_switch_account = 0x7f1101fb;

        private string() {
        }
    }
}
