package com.rentatro.kms.compliance;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099680;
        public static int purple_200 = 2131099856;
        public static int purple_500 = 2131099857;
        public static int purple_700 = 2131099858;
        public static int teal_200 = 2131099872;
        public static int teal_700 = 2131099873;
        public static int white = 2131099907;

        private color() {
        }
    }

    public static final class drawable {
        public static int node_modules_reactnavigationstack_lib_module_vendor_views_assets_backicon = 2131231137;
        public static int node_modules_reactnavigationstack_lib_module_vendor_views_assets_backiconmask = 2131231138;
        public static int src_img_compliance_agree = 2131231155;
        public static int src_img_compliance_back_2 = 2131231156;
        public static int src_img_compliance_bg = 2131231157;
        public static int src_img_compliance_btn_bg = 2131231158;
        public static int src_img_compliance_btn_bg_blue = 2131231159;
        public static int src_img_compliance_btn_bg_blue_2 = 2131231160;
        public static int src_img_compliance_close = 2131231161;
        public static int src_img_compliance_loading = 2131231162;
        public static int src_img_compliance_radiobutton = 2131231163;
        public static int src_img_compliance_refuse = 2131231164;
        public static int src_img_compliance_refuse_2 = 2131231165;
        public static int src_img_compliance_tip_border = 2131231166;
        public static int src_img_compliance_title = 2131231167;
        public static int src_img_compliance_title_2 = 2131231168;
        public static int src_img_compliance_title_bg = 2131231169;
        public static int src_img_permission_prm_applist = 2131231188;
        public static int src_img_permission_prm_notify = 2131231189;
        public static int src_img_permission_prm_state = 2131231190;
        public static int src_img_permission_prm_wr = 2131231191;

        private drawable() {
        }
    }

    public static final class layout {
        public static int compliance_activity = 2131492893;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_Compliance = 2131820968;
        public static int Theme_Compliance_app = 2131820969;

        private style() {
        }
    }
}
