package app.pelvarix;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int avatar_ring_spin = 0x7f020000;
        public static int island_in = 0x7f020007;
        public static int island_out = 0x7f020008;

        private animator() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060044;

        private color() {
        }
    }

    public static final class drawable {
        public static int avatar_ring = 0x7f080054;
        public static int avatar_ring_shape = 0x7f080055;
        public static int ic_launcher_background = 0x7f080080;
        public static int ic_launcher_foreground = 0x7f080081;
        public static int ic_stat_pelvarix = 0x7f080082;
        public static int island_bg = 0x7f080084;
        public static int island_bg_clip = 0x7f080085;
        public static int island_bg_pill = 0x7f080086;
        public static int island_count_bg = 0x7f080087;
        public static int island_line_bg = 0x7f080088;
        public static int splash = 0x7f080096;
        public static int widget_row = 0x7f08009a;

        private drawable() {
        }
    }

    public static final class id {
        public static int agent_list = 0x7f09003d;
        public static int cancel = 0x7f09004a;
        public static int check = 0x7f09004e;
        public static int empty = 0x7f090063;
        public static int icon = 0x7f09007c;
        public static int island_flipper = 0x7f090084;
        public static int island_idle = 0x7f090085;
        public static int island_root = 0x7f090086;
        public static int line1 = 0x7f09008a;
        public static int line1_avatar = 0x7f09008b;
        public static int line1_count = 0x7f09008c;
        public static int line1_name = 0x7f09008d;
        public static int line1_ring = 0x7f09008e;
        public static int line1_text = 0x7f09008f;
        public static int line2 = 0x7f090090;
        public static int line2_avatar = 0x7f090091;
        public static int line2_count = 0x7f090092;
        public static int line2_name = 0x7f090093;
        public static int line2_ring = 0x7f090094;
        public static int line2_text = 0x7f090095;
        public static int name = 0x7f09009e;
        public static int open_app = 0x7f0900a7;
        public static int widget_icon = 0x7f0900f8;
        public static int widget_label = 0x7f0900f9;
        public static int widget_ring = 0x7f0900fa;
        public static int widget_root = 0x7f0900fb;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int activity_widget_configure = 0x7f0c001d;
        public static int island_page_1 = 0x7f0c0023;
        public static int island_page_2 = 0x7f0c0024;
        public static int item_widget_agent = 0x7f0c0025;
        public static int widget_agent = 0x7f0c0032;
        public static int widget_agent_preview = 0x7f0c0033;
        public static int widget_island = 0x7f0c0034;
        public static int widget_island_preview_1 = 0x7f0c0035;
        public static int widget_island_preview_2 = 0x7f0c0036;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_allow = 0x7f0f001b;
        public static int action_always = 0x7f0f001c;
        public static int action_deny = 0x7f0f001d;
        public static int agent = 0x7f0f001e;
        public static int an_agent = 0x7f0f001f;
        public static int answer_failed = 0x7f0f0023;
        public static int app_name = 0x7f0f0024;
        public static int channel_updates = 0x7f0f002d;
        public static int channel_updates_desc = 0x7f0f002e;
        public static int channel_urgent = 0x7f0f002f;
        public static int channel_urgent_desc = 0x7f0f0030;
        public static int custom_url_scheme = 0x7f0f0046;
        public static int failed = 0x7f0f004b;
        public static int gcm_defaultSenderId = 0x7f0f0054;
        public static int google_api_key = 0x7f0f0058;
        public static int google_app_id = 0x7f0f0059;
        public static int google_crash_reporting_api_key = 0x7f0f005a;
        public static int google_storage_bucket = 0x7f0f005b;
        public static int island_description_1 = 0x7f0f005e;
        public static int island_description_2 = 0x7f0f005f;
        public static int island_finished = 0x7f0f0060;
        public static int island_finished_with = 0x7f0f0061;
        public static int island_idle = 0x7f0f0062;
        public static int island_label_1 = 0x7f0f0063;
        public static int island_label_2 = 0x7f0f0064;
        public static int island_needs_you = 0x7f0f0065;
        public static int island_preview_name = 0x7f0f0066;
        public static int island_preview_name2 = 0x7f0f0067;
        public static int island_preview_text = 0x7f0f0068;
        public static int island_preview_text2 = 0x7f0f0069;
        public static int island_working = 0x7f0f006a;
        public static int needs_permission = 0x7f0f00ae;
        public static int open_to_see = 0x7f0f00b1;
        public static int package_name = 0x7f0f00b2;
        public static int project_id = 0x7f0f00b3;
        public static int reminder_title = 0x7f0f00b6;
        public static int share_label = 0x7f0f00b9;
        public static int test_body = 0x7f0f00c2;
        public static int thread = 0x7f0f00c3;
        public static int title_activity_main = 0x7f0f00c4;
        public static int turn_failed = 0x7f0f00c7;
        public static int turn_finished = 0x7f0f00c8;
        public static int widget_description = 0x7f0f00c9;
        public static int widget_label = 0x7f0f00ca;
        public static int widget_no_agents = 0x7f0f00cb;
        public static int widget_open = 0x7f0f00cc;
        public static int widget_open_app = 0x7f0f00cd;
        public static int widget_pick_hint = 0x7f0f00ce;
        public static int widget_pick_title = 0x7f0f00cf;
        public static int widget_working = 0x7f0f00d0;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;

        private style() {
        }
    }

    public static final class xml {
        public static int agent_widget = 0x7f120000;
        public static int config = 0x7f120001;
        public static int file_paths = 0x7f120002;
        public static int island_widget_large = 0x7f120003;
        public static int island_widget_small = 0x7f120004;

        private xml() {
        }
    }
}
