package com.dalralor.andbna;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg_window = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_back_hand_24 = 0x7f040000;
        public static int ic_blur_on_24 = 0x7f040001;
        public static int ic_color_lens_24 = 0x7f040002;
        public static int ic_dock_to_right_24 = 0x7f040003;
        public static int ic_fit_screen_24 = 0x7f040004;
        public static int ic_format_paint_24 = 0x7f040005;
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_palette_24 = 0x7f040007;
        public static int ic_style_24 = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}

        public static int Theme_AndbnA = 0x7f0a0009;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090003;
        public static int back = 0x7f090000;
        public static int color_amber = 0x7f09000d;
        public static int color_blue = 0x7f09000e;
        public static int color_blue_grey = 0x7f09000f;
        public static int color_brown = 0x7f090010;
        public static int color_cyan = 0x7f090011;
        public static int color_deep_purple = 0x7f090012;
        public static int color_green = 0x7f090013;
        public static int color_indigo = 0x7f090014;
        public static int color_orange = 0x7f090015;
        public static int color_pink = 0x7f090016;
        public static int color_purple = 0x7f090017;
        public static int color_red = 0x7f090018;
        public static int color_sakura = 0x7f090019;
        public static int color_teal = 0x7f09001a;
        public static int color_yellow = 0x7f09001b;
        public static int nav_bot = 0x7f09006a;
        public static int nav_memory = 0x7f09006b;
        public static int nav_settings = 0x7f09006c;
        public static int nav_status = 0x7f09006d;
        public static int settings_color_spec = 0x7f090073;
        public static int settings_color_style = 0x7f090074;
        public static int settings_enable_blur = 0x7f090075;
        public static int settings_enable_blur_summary = 0x7f090076;
        public static int settings_enable_glass = 0x7f090077;
        public static int settings_enable_glass_summary = 0x7f090078;
        public static int settings_enable_predictive_back = 0x7f090079;
        public static int settings_enable_predictive_back_summary = 0x7f09007a;
        public static int settings_floating_bottom_bar = 0x7f09007b;
        public static int settings_floating_bottom_bar_summary = 0x7f09007c;
        public static int settings_key_color = 0x7f09007d;
        public static int settings_key_color_default = 0x7f09007e;
        public static int settings_monet = 0x7f09007f;
        public static int settings_page_scale = 0x7f090080;
        public static int settings_page_scale_summary = 0x7f090081;
        public static int settings_theme = 0x7f090082;
        public static int settings_theme_mode_dark = 0x7f090083;
        public static int settings_theme_mode_light = 0x7f090084;
        public static int settings_theme_mode_system = 0x7f090085;
    }
}
