package com.prinodex.app;

/**
 * Stand-in for the app's generated R class, holding the resource ids referenced directly.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_bg     = 0x7f07006c;
        public static int ic_chat   = 0x7f07006d;
        public static int ic_close  = 0x7f07006e;
        public static int ic_fg     = 0x7f07006f;
        public static int ic_phone  = 0x7f070070;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
}
