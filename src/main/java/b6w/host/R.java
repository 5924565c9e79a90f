package b6w.host;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }

    public static final class id {
        public static final int status_text = 0x7f070000;
        public static final int toggle_vpn = 0x7f070001;
        public static final int blocked_count = 0x7f070002;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
    }

    public static final class color {
        public static final int colorPrimary = 0x7f040000;
        public static final int colorPrimaryDark = 0x7f040001;
        public static final int colorAccent = 0x7f040002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

    public static final class attr {
    }
}
