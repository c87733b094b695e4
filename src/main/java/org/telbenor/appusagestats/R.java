package org.telbenor.appusagestats;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int colorPrimaryDark = 2131034160;
        public static int grey = 2131034207;
        public static int purple_200 = 2131035045;
        public static int purple_500 = 2131035046;
        public static int purple_700 = 2131035047;
        public static int teal_200 = 2131035060;
        public static int teal_700 = 2131035061;
        public static int white = 2131035064;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_usage_stats_background = 2131165304;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;

        private drawable() {
        }
    }

    public static final class id {
        public static int about = 2131230734;
        public static int aggregatedSwitch = 2131230793;
        public static int app_data = 2131230803;
        public static int app_icon = 2131230804;
        public static int app_name = 2131230805;
        public static int linearLayout = 2131230968;
        public static int okButton = 2131231052;
        public static int options = 2131231071;
        public static int recycler_view = 2131231095;
        public static int resetButton = 2131231097;
        public static int setup = 2131231129;
        public static int startupScreenTextView = 2131231162;
        public static int swipe_dismiss_root = 2131231170;
        public static int threeHoursSwitch = 2131231201;
        public static int twentyFourHoursSwitch = 2131231222;
        public static int video_install = 2131231229;
        public static int video_use = 2131231230;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int item_usage_row = 2131427375;
        public static int options_layout = 2131427435;
        public static int startup_screen_layout = 2131427439;
        public static int user_information_layout = 2131427441;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int app_usage_stats = 2131623936;
        public static int app_usage_stats_foreground = 2131623937;
        public static int app_usage_stats_round = 2131623938;
        public static int ic_launcher = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int CustomAlertDialog = 2131820837;
        public static int Theme_AppUsageStats = 2131821158;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    private R() {
    }
}
