package com.daldavel.apponly_lib;

public final class R {
    public static final class drawable {
        public static final int flappyfish2 = 2130837539;
        public static final int goldminer = 2130837540;
        public static final int ic_launcher = 2130837541;
        public static final int linkdots = 2130837542;
        public static final int no = 2130837543;
        public static final int play = 2130837544;
        public static final int popstar = 2130837545;
        public static final int radicalfish = 2130837546;
        public static final int yes = 2130837553;
        public static final int yesorno = 2130837554;
    }
    public static final class id {
        public static final int adimage = 2131427332;
        public static final int button_no = 2131427333;
        public static final int button_play = 2131427334;
        public static final int button_yes = 2131427335;
    }
    public static final class layout {
        public static final int apogames = 2130903041;
    }
    public static final class string {
        public static final int app_no_update_desc = 2131034117;
        public static final int app_update_button_later = 2131034115;
        public static final int app_update_button_ok = 2131034116;
        public static final int app_update_button_update = 2131034114;
        public static final int app_update_desc = 2131034113;
        public static final int app_update_title = 2131034112;
    }
    public static final class style {
        public static final int APOGameListDialog = 2131099648;
    }
}
