package rw.cozypalace.app;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f10001c;
        public static int package_name = 0x7f1000c1;
        public static int custom_url_scheme = 0x7f100041;
        public static int title_activity_main = 0x7f1000cf;
        public static int scan_prompt = 0x7f1000c7;
    }

    public static final class color {
        private color() {
        }

        public static int cozy_navy = 0x7f05003e;
        public static int cozy_gold = 0x7f05003d;
        public static int colorPrimary = 0x7f050030;
        public static int colorPrimaryDark = 0x7f050031;
        public static int colorAccent = 0x7f05002f;
        public static int ic_launcher_background = 0x7f05006f;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130002;
        public static int data_extraction_rules = 0x7f130001;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001e;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int splash = 0x7f0700ff;
        public static int ic_launcher_foreground = 0x7f0700ab;
        public static int ic_launcher_background = 0x7f0700aa;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0003;
        public static int ic_launcher_foreground = 0x7f0d0002;
    }
}
