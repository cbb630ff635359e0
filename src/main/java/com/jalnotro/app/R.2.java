package com.jalnotro.app;

public final class R {

    private R() {
    }

    public static final class id {
        public static int splashView = 0x7F03000B;
        public static int offlineView = 0x7F030006;
        public static int webView = 0x7F03000C;
        public static int pageProgress = 0x7F030007;
        public static int progressLabel = 0x7F030008;
        public static int appTitle = 0x7F030001;
        public static int appTagline = 0x7F030000;
        public static int loadingMessage = 0x7F030002;
        public static int offlineTitle = 0x7F030005;
        public static int offlineBody = 0x7F030003;
        public static int offlineHint = 0x7F030004;
        public static int retryButton = 0x7F030009;
        public static int splashAnimation = 0x7F03000A;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7F040000;

        private layout() {
        }
    }

    public static final class drawable {
        public static int screen_gradient = 0x7F020005;
        public static int glass_panel = 0x7F020001;
        public static int app_logo = 0x7F020000;
        public static int ic_launcher_foreground = 0x7F020002;
        public static int offline_illustration = 0x7F020003;
        public static int school_emblem = 0x7F020004;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F060000;
        public static int school_emblem = 0x7F060001;

        private string() {
        }
    }

    public static final class color {
        public static int sky_bg = 0x7F010002;
        public static int sky_deep = 0x7F010003;
        public static int sky_accent = 0x7F010001;
        public static int sky_track = 0x7F010006;
        public static int white = 0x7F010007;
        public static int sky_text = 0x7F010005;
        public static int sky_status = 0x7F010004;
        public static int icon_background = 0x7F010000;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7F070000;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F050000;
        public static int ic_launcher_round = 0x7F050001;

        private mipmap() {
        }
    }
}
