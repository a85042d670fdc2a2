package com.velrinia.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int brand_wordmark = 2131099648;
        public static int ic_launcher = 2131099676;
        public static int ic_launcher_foreground = 2131099677;
        public static int ic_notification = 2131099678;
        public static int velrinia_dialog_background = 2131099692;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
        private mipmap() {}
    }

    public static final class font {
        public static int nunito_bold = 2131165184;
        public static int nunito_sans = 2131165185;
        private font() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;
        public static int file_paths = 2131755009;
        private xml() {}
    }

    public static final class color {
        public static int brand_cream = 2130968578;
        public static int brand_dark = 2130968579;
        public static int brand_orange = 2130968580;
        public static int brand_slate = 2130968581;
        public static int brand_teal = 2130968582;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131623936;
        public static int VelriNiaAlertDialog = 2131623937;
        private style() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131558427;
        public static int google_api_key = 2131558428;
        public static int google_app_id = 2131558429;
        public static int project_id = 2131558431;
        private string() {}
    }
}
