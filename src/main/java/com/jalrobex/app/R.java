package com.jalrobex.app;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int alpha = 2130903084;
        public static int font = 2130903521;
        public static int fontProviderAuthority = 2130903523;
        public static int fontProviderCerts = 2130903524;
        public static int fontProviderFetchStrategy = 2130903525;
        public static int fontProviderFetchTimeout = 2130903526;
        public static int fontProviderPackage = 2130903527;
        public static int fontProviderQuery = 2130903528;
        public static int fontProviderSystemFontFamily = 2130903529;
        public static int fontStyle = 2130903530;
        public static int fontVariationSettings = 2130903531;
        public static int fontWeight = 2130903532;
        public static int lStar = 2130903661;
        public static int ttcIndex = 2130904166;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int layout_offline = 2131427376;
    }

    public static final class id {
        private id() {}
        public static int webView = 2131231170;
        public static int swipeRefreshLayout = 2131231111;
        public static int progressBar = 2131231040;
        public static int offlineLayout = 2131231007;
        public static int btnRetry = 2131230808;
        public static int splashLogo = 2131231090;
        public static int splashProgressBar = 2131231091;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int permission_camera_storage = 2131689636;
        public static int web_url = 2131689646;
        public static int no_internet_title = 2131689630;
        public static int no_internet_message = 2131689629;
        public static int retry = 2131689638;
        public static int loading = 2131689528;
        public static int press_again_to_exit = 2131689637;
        public static int choose_file = 2131689518;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_no_internet = 2131165336;
        public static int button_gold_gradient = 2131165313;
        public static int progress_bar_gold = 2131165411;
        public static int logo_app = 2131165338;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class color {
        private color() {}
        public static int gold = 2131034207;
        public static int gold_dark = 2131034209;
        public static int gold_light = 2131034210;
        public static int gold_bright = 2131034208;
        public static int bg_dark = 2131034145;
        public static int bg_surface = 2131034146;
        public static int teal = 2131034889;
        public static int text_muted = 2131034890;
        public static int green = 2131034211;
        public static int red = 2131034876;
        public static int white = 2131034893;
        public static int primary_blue = 2131034867;
    }

    public static final class style {
        private style() {}
        public static int Theme_JalroBexDZ = 2131755633;
        public static int Theme_JalroBexDZ_Splash = 2131755634;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
