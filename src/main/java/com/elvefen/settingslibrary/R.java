package com.elvefen.settingslibrary;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f060030;

        public static int colorPrimary = 0x7f060035;

        public static int colorPrimaryDark = 0x7f060036;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f070053;

        public static int activity_vertical_margin = 0x7f070054;

        private dimen() {}
    }

    public static final class drawable {
        public static int settings_item_group_divider = 0x7f08011f;

        public static int settings_item_pressed_background = 0x7f080120;

        public static int settings_item_state = 0x7f080121;

        private drawable() {}
    }

    public static final class id {
        public static int setting_item_sum = 0x7f090202;

        public static int setting_item_switch = 0x7f090203;

        public static int setting_item_title = 0x7f090204;

        public static int setting_switch_layout = 0x7f090205;

        public static int setting_text_layout = 0x7f090206;

        public static int settings_list = 0x7f090208;

        private id() {}
    }

    public static final class layout {
        public static int settings_comment_item = 0x7f0c0095;

        public static int settings_group_header_item = 0x7f0c0096;

        public static int settings_screen_item = 0x7f0c0097;

        public static int settings_switch_item = 0x7f0c0098;

        public static int settings_text_item = 0x7f0c0099;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f12002e;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f130012;

        public static int AppTheme_SettingsItemSummary = 0x7f130024;

        public static int AppTheme_SettingsItemTitle = 0x7f130025;

        private style() {}
    }
}
