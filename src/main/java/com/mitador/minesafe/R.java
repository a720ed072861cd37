package com.mitador.minesafe;

/** Static resource ids. */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f030000;
        public static final int AppTheme_Dark = 0x7f030001;
        public static final int SheetTheme = 0x7f030002;
    }
    public static final class drawable {
        public static final int ic_back = 0x7f010000;
        public static final int ic_cam = 0x7f010001;
        public static final int ic_chev = 0x7f010002;
        public static final int ic_close = 0x7f010003;
        public static final int ic_cloud = 0x7f010004;
        public static final int ic_launcher = 0x7f010005;
        public static final int ic_ledger = 0x7f010006;
        public static final int ic_save = 0x7f010007;
        public static final int ic_search = 0x7f010008;
        public static final int ic_server = 0x7f010009;
        public static final int ic_set = 0x7f01000a;
        public static final int ic_shield = 0x7f01000b;
    }
}
