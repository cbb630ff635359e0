package com.jalnotro.app;

public final class R {
    private R() {}

    public static final class id {
        public static int offlineBody = 2130903043;
        public static int offlineHint = 2130903044;
        public static int offlineTitle = 2130903045;
        public static int offlineView = 2130903046;
        public static int retryButton = 2130903049;
        public static int splashAnimation = 2130903050;
        public static int splashView = 2130903051;
        public static int webView = 2130903052;
        public static int appTagline = 2130903040;
        public static int appTitle = 2130903041;
        public static int loadingMessage = 2130903042;
        public static int pageProgress = 2130903047;
        public static int progressLabel = 2130903048;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2130968576;

        private layout() {}
    }

    public static final class drawable {
        public static int offline_illustration = 2130837507;
        public static int school_emblem = 2130837508;
        public static int app_logo = 2130837504;
        public static int screen_gradient = 2130837509;
        public static int glass_panel = 2130837505;
        public static int ic_launcher_foreground = 2130837506;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131034112;
        public static int ic_launcher_round = 2131034113;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131099648;
        public static int school_emblem = 2131099649;

        private string() {}
    }

    public static final class color {
        public static int icon_background = 2131230720;
        public static int sky_accent = 2131230721;
        public static int sky_bg = 2131230722;
        public static int sky_deep = 2131230723;
        public static int sky_status = 2131230724;
        public static int sky_text = 2131230725;
        public static int sky_track = 2131230726;
        public static int white = 2131230727;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131165184;

        private style() {}
    }
}
