package com.branovex.campo;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int dialog_surface = 2130968595;
        public static int ic_app = 2130968598;
        public static int ic_notification = 2130968599;
    }

    public static final class style {
        private style() {}

        public static int AppDialog = 2131361792;
        public static int AppDialogButton = 2131361793;
        public static int AppTheme = 2131361794;
    }
}
