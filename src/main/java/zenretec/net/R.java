package zenretec.net;

public final class R {

    private R() { }

    public static final class color {

        private color() { }

        public static int launcher_background = 0x7f020001;
    }

    public static final class drawable {

        private drawable() { }

        public static int launcher_foreground = 0x7f040000;

        public static int launcher_foreground_safe = 0x7f040001;

        public static int my_zenretec_banner = 0x7f040002;

        public static int tv_banner = 0x7f04000f;

        public static int tv_icon = 0x7f040010;
    }

    public static final class mipmap {

        private mipmap() { }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class raw {

        private raw() { }

        public static int demo = 0x7f090000;

        public static int demo_b = 0x7f090001;

        public static int demo_c = 0x7f090002;
    }

    public static final class style {

        private style() { }

        public static int MyZenretecTheme = 0x7f0b0000;
    }
}
