package me.zaza.reader;

public final class R {

    public static final class string {

        public static final int app_name = 0x7f070000;
        public static final int update_title = 0x7f07004b;
        public static final int update_settings = 0x7f070045;
        public static final int update_channel = 0x7f07000d;
        public static final int update_channel_stable = 0x7f070012;
        public static final int update_channel_public = 0x7f070011;
        public static final int update_channel_preview = 0x7f07000e;
        public static final int update_channel_private = 0x7f07000f;
        public static final int update_channel_private_test = 0x7f070010;
        public static final int update_auto_check = 0x7f070004;
        public static final int update_auto_download = 0x7f070005;
        public static final int update_auto_prompt = 0x7f070006;
        public static final int update_allow_install = 0x7f070002;
        public static final int update_allow_install_help = 0x7f070003;
        public static final int update_open_settings = 0x7f07003d;
        public static final int update_gallery = 0x7f070022;
        public static final int update_close = 0x7f070015;
        public static final int update_gallery_previous = 0x7f070026;
        public static final int update_gallery_next = 0x7f070025;
        public static final int update_gallery_item = 0x7f070023;
        public static final int update_gallery_locale_missing = 0x7f070024;
        public static final int update_history = 0x7f070028;
        public static final int update_history_more = 0x7f07002a;
        public static final int update_history_refresh = 0x7f07002c;
        public static final int update_history_offline = 0x7f07002b;
        public static final int update_history_empty = 0x7f070029;
        public static final int update_release_changes = 0x7f07003e;
        public static final int update_release_new = 0x7f070042;
        public static final int update_release_improved = 0x7f070041;
        public static final int update_release_fixed = 0x7f07003f;
        public static final int update_release_important = 0x7f070040;
        public static final int update_show_details = 0x7f070046;
        public static final int update_hide_details = 0x7f070027;
        public static final int update_managed_channel = 0x7f070035;
        public static final int update_rollout_pending = 0x7f070043;
        public static final int update_install_ready = 0x7f070030;
        public static final int update_install_success = 0x7f070031;
        public static final int update_install_waiting = 0x7f070032;
        public static final int update_install_incomplete = 0x7f07002f;
        public static final int update_error_history = 0x7f07001d;
        public static final int update_version_label = 0x7f07004c;
        public static final int update_no_release = 0x7f070037;
        public static final int update_no_newer = 0x7f070036;
        public static final int update_external_install = 0x7f070021;
        public static final int update_external_dispatched = 0x7f070020;
        public static final int update_notes_missing = 0x7f07003a;
        public static final int update_check = 0x7f070013;
        public static final int update_cancel = 0x7f07000b;
        public static final int update_incompatible = 0x7f07002d;
        public static final int update_notification_channel = 0x7f07003b;
        public static final int update_download = 0x7f07001a;
        public static final int update_cancel_download = 0x7f07000c;
        public static final int update_install = 0x7f07002e;
        public static final int update_automation_help = 0x7f070007;
        public static final int update_error_screenshot = 0x7f07001e;
        public static final int update_error_cancelled = 0x7f07001b;
        public static final int update_notification_ready = 0x7f07003c;
        public static final int update_error_failed = 0x7f07001c;
        public static final int update_status_checking = 0x7f070047;
        public static final int update_status_downloading = 0x7f070048;
        public static final int update_status_verifying = 0x7f070049;
        public static final int update_available = 0x7f070008;
        public static final int update_current = 0x7f070017;
        public static final int update_latest = 0x7f070034;
        public static final int update_runtime = 0x7f070044;
        public static final int update_date_missing = 0x7f070018;
        public static final int update_details = 0x7f070019;
        public static final int update_support = 0x7f07004a;
        public static final int update_back = 0x7f070009;
        public static final int update_access_unavailable = 0x7f070001;
        public static final int update_notes = 0x7f070039;
        public static final int update_export = 0x7f07001f;
        public static final int update_copy_node = 0x7f070016;
        public static final int update_busy = 0x7f07000a;
        public static final int update_checked = 0x7f070014;
        public static final int update_installed = 0x7f070033;
        public static final int update_node_id = 0x7f070038;
    }

    public static final class style {

        public static final int SkazkaTheme = 0x7f080000;
        public static final int SkazkaThemeLight = 0x7f080002;
        public static final int SkazkaThemeOled = 0x7f080003;
        public static final int SkazkaThemeDark = 0x7f080001;
    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_classic = 0x7f040001;
    }

    public static final class id {

        public static final int theme_binding = 0x7f030018;
        public static final int skazka_update_action_back = 0x7f030000;
        public static final int skazka_update_action_cancel = 0x7f030001;
        public static final int skazka_update_action_check = 0x7f030002;
        public static final int skazka_update_action_details = 0x7f030003;
        public static final int skazka_update_action_download = 0x7f030004;
        public static final int skazka_update_action_export = 0x7f030005;
        public static final int skazka_update_action_history = 0x7f030006;
        public static final int skazka_update_action_history_more = 0x7f030007;
        public static final int skazka_update_action_install = 0x7f030008;
        public static final int skazka_update_action_notes_details = 0x7f030009;
        public static final int skazka_update_action_preferences = 0x7f03000a;
        public static final int skazka_update_action_refresh = 0x7f03000b;
        public static final int skazka_update_action_support = 0x7f03000c;
        public static final int skazka_update_auto_check = 0x7f03000d;
        public static final int skazka_update_auto_download = 0x7f03000e;
        public static final int skazka_update_auto_prompt = 0x7f03000f;
        public static final int skazka_update_gallery_close = 0x7f030010;
        public static final int skazka_update_gallery_counter = 0x7f030011;
        public static final int skazka_update_gallery_image = 0x7f030012;
        public static final int skazka_update_gallery_next = 0x7f030013;
        public static final int skazka_update_gallery_previous = 0x7f030014;
        public static final int skazka_update_history_notes_0 = 0x7f030015;
        public static final int skazka_update_history_release_0 = 0x7f030016;
        public static final int skazka_update_title = 0x7f030017;
    }

    public static final class xml {

        public static final int locales_config = 0x7f090000;
    }

    public static final class color {

        public static final int launcher_background = 0x7f010000;
        public static final int launcher_hub_background = 0x7f010001;
    }

    public static final class plurals {
        public static final int hub_download_jobs_count = 0x7f050000;
        public static final int hub_download_jobs_in_queue = 0x7f050001;
        public static final int hub_downloaded_count = 0x7f050002;
    }

    public static final class drawable {
        public static final int hub_polka_back = 0x7f020000;
        public static final int hub_polka_bell = 0x7f020001;
        public static final int hub_polka_bookmark = 0x7f020002;
        public static final int hub_polka_chapters = 0x7f020003;
        public static final int hub_polka_check = 0x7f020004;
        public static final int hub_polka_clock = 0x7f020005;
        public static final int hub_polka_close = 0x7f020006;
        public static final int hub_polka_controls = 0x7f020007;
        public static final int hub_polka_cover = 0x7f020008;
        public static final int hub_polka_download = 0x7f020009;
        public static final int hub_polka_filter = 0x7f02000a;
        public static final int hub_polka_folder = 0x7f02000b;
        public static final int hub_polka_grid = 0x7f02000c;
        public static final int hub_polka_info = 0x7f02000d;
        public static final int hub_polka_library = 0x7f02000e;
        public static final int hub_polka_link = 0x7f02000f;
        public static final int hub_polka_list = 0x7f020010;
        public static final int hub_polka_lock = 0x7f020011;
        public static final int hub_polka_menu = 0x7f020012;
        public static final int hub_polka_more = 0x7f020013;
        public static final int hub_polka_network = 0x7f020014;
        public static final int hub_polka_new = 0x7f020015;
        public static final int hub_polka_next = 0x7f020016;
        public static final int hub_polka_paused = 0x7f020017;
        public static final int hub_polka_people = 0x7f020018;
        public static final int hub_polka_play = 0x7f020019;
        public static final int hub_polka_prev = 0x7f02001a;
        public static final int hub_polka_retry = 0x7f02001b;
        public static final int hub_polka_search = 0x7f02001c;
        public static final int hub_polka_send = 0x7f02001d;
        public static final int hub_polka_trash = 0x7f02001e;
        public static final int hub_polka_user = 0x7f02001f;
        public static final int hub_polka_warning = 0x7f020020;
        public static final int hub_work_copy = 0x7f020021;
        public static final int ic_github = 0x7f020022;
        public static final int ic_hub_foreground = 0x7f020023;
        public static final int ic_hub_monochrome = 0x7f020024;
        public static final int ic_reader = 0x7f020025;
        public static final int ic_reader_monochrome = 0x7f020026;
    }

    public static final class raw {
        public static final int skazka_intro = 0x7f060000;
    }
}
