package com.quadaren.emptylayout;

public final class R {
    public static final class drawable {
        public static final int ic_empty = 2130837823;
        public static final int ic_error = 2130837824;
        public static final int ic_launcher = 2130837836;
        public static final int ic_loading = 2130837837;
    }

    public static final class layout {
        public static final int view_empty = 2130903294;
        public static final int view_error = 2130903295;
        public static final int view_loading = 2130903297;
    }

    public static final class id {
        public static final int buttonEmpty = 2131690307;
        public static final int buttonError = 2131690308;
        public static final int buttonLoading = 2131690312;
        public static final int imageViewLoading = 2131690311;
        public static final int textViewMessage = 2131690306;
    }

    public static final class string {
        public static final int action_settings = 2131230819;
        public static final int app_name = 2131230840;
        public static final int empty_button = 2131230967;
        public static final int empty_message = 2131230968;
        public static final int error_button = 2131230980;
        public static final int error_message = 2131230983;
        public static final int loading_button = 2131231058;
        public static final int loading_message = 2131231059;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361804;
        public static final int AppTheme = 2131361960;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296274;
        public static final int activity_vertical_margin = 2131296275;
    }
}
