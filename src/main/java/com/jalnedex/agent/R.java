package com.jalnedex.agent;

public final class R {
    public static final class attr {}
    public static final class drawable {
        public static final int bg_launch=0x7f020000;
        public static final int bg_splash=0x7f020001;
        public static final int ic_avatar=0x7f020002;
        public static final int ic_bg=0x7f020003;
        public static final int qr_dl=0x7f020004;
        public static final int splash_logo=0x7f020005;
    }
    public static final class color {
        public static final int bg=0x7f050004;
        public static final int brand=0x7f050000;
        public static final int brandDark=0x7f050001;
        public static final int brandViolet=0x7f050002;
        public static final int line=0x7f050005;
        public static final int white=0x7f050003;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
        public static final int SplashTheme=0x7f070001;
    }
    public static final class xml {
        public static final int network_security_config=0x7f040000;
    }
    public static final class mipmap {
        public static final int ic_fg=0x7f030000;
        public static final int ic_fg_mono=0x7f030001;
        public static final int ic_launcher=0x7f030002;
        public static final int ic_launcher_round=0x7f030003;
    }
}
