package com.syneza.game;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int syneza_icon_background = 0x7f020000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 0x7f030000;
        public static int app_icon_round = 0x7f030001;
        public static int ic_launcher_background = 0x7f030002;
        public static int ic_launcher_foreground = 0x7f030003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f050005;

        private string() {
        }
    }
}
