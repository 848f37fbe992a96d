package com.syvora.game;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int splash_icon = 0x7f08008f;
    }

    public static final class string {
        private string() {}
        public static int godot_project_name_string = 0x7f0f004a;
    }

    public static final class style {
        private style() {}
        public static int GodotAppMainTheme = 0x7f1000a8;
        public static int GodotAppSplashTheme = 0x7f1000a9;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int icon = 0x7f0d0000;
        public static int icon_foreground = 0x7f0d0002;
    }
}
