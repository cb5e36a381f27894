package com.ixmefen.lsmj;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099766;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230849;

        private drawable() {}
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;
        public static int app_icon_round = 2131558401;
        public static int ic_launcher = 2131558402;
        public static int ic_launcher_background = 2131558403;
        public static int ic_launcher_foreground = 2131558404;
        public static int ic_launcher_round = 2131558405;
        public static int icon = 2131558406;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755058;
        public static int game_view_content_description = 2131755115;

        private string() {}
    }

    public static final class style {
        public static int BaseUnityTheme = 2131820770;
        public static int UnityThemeSelector = 2131821078;
        public static int UnityThemeSelector_Translucent = 2131821079;

        private style() {}
    }

    public static final class xml {
        public static int filepaths = 2131951617;
        public static int network_security_config = 2131951619;

        private xml() {}
    }
}
