package com.galtavex.eu.ukiosk;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2130968576;
        public static final int activity_vertical_margin = 2130968577;
    }

    public static final class drawable {
        public static final int done = 2130837504;
        public static final int done2 = 2130837505;
        public static final int homescreenbar = 2130837506;
        public static final int homescreenbar2 = 2130837507;
        public static final int ic_launcher = 2130837508;
        public static final int launcherdefault = 2130837509;
        public static final int launcherdefault2 = 2130837510;
        public static final int settingsdefault = 2130837511;
        public static final int settingsdefault2 = 2130837512;
        public static final int u12manage = 2130837513;
    }

    public static final class id {
        public static final int Button01 = 2131165186;
        public static final int Button02 = 2131165191;
        public static final int EditText01 = 2131165190;
        public static final int EditText02 = 2131165193;
        public static final int Image01 = 2131165187;
        public static final int ListView01 = 2131165188;
        public static final int TextView01 = 2131165185;
        public static final int TextView02 = 2131165192;
        public static final int TextView03 = 2131165194;
        public static final int TextViewStepNr = 2131165184;
        public static final int image = 2131165195;
        public static final int text = 2131165196;
        public static final int LinearLayout01 = 2131165189;
    }

    public static final class layout {
        public static final int activity_install = 2130903040;
        public static final int list_item = 2130903041;
    }

    public static final class string {
        public static final int action_settings = 2131034118;
        public static final int app_name = 2131034115;
        public static final int arrow = 2131034114;
        public static final int check_installation = 2131034122;
        public static final int default_pincode = 2131034124;
        public static final int default_wallpaper = 2131034123;
        public static final int download_and_install = 2131034117;
        public static final int ellipsis = 2131034113;
        public static final int empty = 2131034112;
        public static final int enter_pincode = 2131034121;
        public static final int enter_wallpaper = 2131034120;
        public static final int icon = 2131034119;
        public static final int start = 2131034116;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131099648;
        public static final int AppTheme = 2131099649;
    }
}
