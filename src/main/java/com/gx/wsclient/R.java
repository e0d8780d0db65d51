package com.gx.wsclient;

public final class R {

    private R() {}

    public static final class layout {
        public static int activity_pcd_viewer = 2131427356;

        private layout() {}
    }

    public static final class drawable {
        public static int btn_icon_bg = 2131165309;
        public static int ic_axes = 2131165320;
        public static int ic_color = 2131165329;
        public static int ic_export = 2131165330;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_open_file = 2131165341;
        public static int ic_open_url = 2131165342;
        public static int ic_reset = 2131165343;
        public static int ic_screenshot = 2131165344;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int apply_map = 2131689502;
        public static int arm_state = 2131689503;
        public static int armed = 2131689504;
        public static int assigned_ssh_port = 2131689505;
        public static int assigned_ws_port = 2131689506;
        public static int auto = 2131689507;
        public static int auto_remote_port = 2131689508;
        public static int auto_send_timer = 2131689509;
        public static int auto_start = 2131689510;
        public static int back_to_connect = 2131689511;
        public static int battery = 2131689512;
        public static int cancel = 2131689530;
        public static int caution = 2131689531;
        public static int chinese = 2131689535;
        public static int clear = 2131689536;
        public static int cmd = 2131689540;
        public static int confirm_overwrite_map = 2131689542;
        public static int confirm_reboot = 2131689543;
        public static int connect = 2131689544;
        public static int connected_not_logged = 2131689545;
        public static int connecting = 2131689546;
        public static int connection_lost = 2131689547;
        public static int continue_retry = 2131689548;
        public static int continue_scan = 2131689549;
        public static int copied = 2131689550;
        public static int copy_last = 2131689551;
        public static int current_map_path = 2131689552;
        public static int delete = 2131689586;
        public static int delete_map = 2131689587;
        public static int delete_short = 2131689588;
        public static int device_abi = 2131689589;
        public static int disarmed = 2131689591;
        public static int disconnect = 2131689592;
        public static int disconnected = 2131689593;
        public static int display_mode = 2131689594;
        public static int download_progress = 2131689595;
        public static int download_progress_unknown = 2131689596;
        public static int drone_status = 2131689597;
        public static int english = 2131689599;
        public static int enter_url = 2131689600;
        public static int error_loading = 2131689603;
        public static int error_prefix = 2131689604;
        public static int export = 2131689606;
        public static int export_failed = 2131689607;
        public static int export_format = 2131689608;
        public static int export_success = 2131689609;
        public static int extract_failed = 2131689611;
        public static int extract_from_apk = 2131689612;
        public static int file_label = 2131689615;
        public static int flight_state = 2131689616;
        public static int found = 2131689617;
        public static int found_server_at = 2131689618;
        public static int frp_notif_title = 2131689619;
        public static int frp_running = 2131689620;
        public static int frp_service_channel = 2131689621;
        public static int frp_service_desc = 2131689622;
        public static int frp_tunnel = 2131689623;
        public static int frpc_abi_list = 2131689624;
        public static int frpc_not_found = 2131689625;
        public static int frpc_place_hint = 2131689626;
        public static int frpc_update_available = 2131689627;
        public static int frpc_update_hint = 2131689628;
        public static int frps_server_addr = 2131689629;
        public static int frps_server_port = 2131689630;
        public static int history = 2131689632;
        public static int hostname = 2131689633;
        public static int http_error = 2131689634;
        public static int landscape = 2131689639;
        public static int language = 2131689640;
        public static int live_pc_frames = 2131689641;
        public static int live_pc_points = 2131689642;
        public static int live_pc_status = 2131689643;
        public static int local_ws_port = 2131689644;
        public static int locate_mode = 2131689645;
        public static int logged_in = 2131689646;
        public static int login_failed = 2131689647;
        public static int logs = 2131689648;
        public static int manual_command = 2131689666;
        public static int map_mode = 2131689667;
        public static int map_name_path = 2131689668;
        public static int map_path = 2131689669;
        public static int mapping = 2131689670;
        public static int mapping_relocalization = 2131689671;
        public static int messages = 2131689694;
        public static int nav_connect = 2131689757;
        public static int nav_debug = 2131689758;
        public static int nav_frp = 2131689759;
        public static int nav_pointcloud = 2131689760;
        public static int nav_state = 2131689761;
        public static int network_scan = 2131689763;
        public static int no_history = 2131689764;
        public static int no_logs = 2131689765;
        public static int no_points = 2131689766;
        public static int no_saved_maps = 2131689767;
        public static int node = 2131689768;
        public static int not_allowed = 2131689769;
        public static int notif_permission = 2131689771;
        public static int notif_permission_msg = 2131689772;
        public static int ok = 2131689774;
        public static int open_file = 2131689776;
        public static int open_pcd_viewer = 2131689777;
        public static int open_settings = 2131689778;
        public static int open_url = 2131689779;
        public static int overwrite = 2131689780;
        public static int overwrite_map_msg = 2131689781;
        public static int password = 2131689782;
        public static int pcd_preview = 2131689788;
        public static int pcd_url = 2131689789;
        public static int pcd_viewer_title = 2131689790;
        public static int points_label = 2131689791;
        public static int port = 2131689792;
        public static int portrait = 2131689793;
        public static int preview = 2131689794;
        public static int preview_in_pcd_viewer = 2131689795;
        public static int quick_commands = 2131689796;
        public static int range_label = 2131689798;
        public static int reboot = 2131689800;
        public static int reboot_armed_msg = 2131689801;
        public static int reboot_confirm_msg = 2131689802;
        public static int reboot_node = 2131689803;
        public static int reconnect_failed_msg = 2131689804;
        public static int reconnecting = 2131689805;
        public static int refresh = 2131689806;
        public static int refresh_params = 2131689807;
        public static int relocalization = 2131689808;
        public static int reset_defaults = 2131689809;
        public static int reset_view = 2131689810;
        public static int retry_login = 2131689811;
        public static int running = 2131689812;
        public static int russian = 2131689813;
        public static int save = 2131689814;
        public static int save_config = 2131689815;
        public static int save_map = 2131689816;
        public static int save_parameters = 2131689817;
        public static int saved_maps = 2131689818;
        public static int scan = 2131689819;
        public static int scanned_format = 2131689820;
        public static int screenshot = 2131689821;
        public static int screenshot_failed = 2131689822;
        public static int sec = 2131689828;
        public static int select_map = 2131689829;
        public static int select_map_hint = 2131689830;
        public static int send = 2131689832;
        public static int server_found = 2131689833;
        public static int server_url = 2131689834;
        public static int set = 2131689835;
        public static int share_screenshot = 2131689836;
        public static int show_axes = 2131689837;
        public static int ssh_remote_port = 2131689841;
        public static int start = 2131689842;
        public static int status = 2131689843;
        public static int stop = 2131689845;
        public static int stopped = 2131689846;
        public static int subnet = 2131689847;
        public static int switch_to_mapping = 2131689850;
        public static int switch_to_relocalization = 2131689851;
        public static int time = 2131689854;
        public static int toggle_color = 2131689867;
        public static int token = 2131689868;
        public static int unknown = 2131689871;
        public static int update_extract_failed = 2131689872;
        public static int update_now = 2131689873;
        public static int waiting_for_assignment = 2131689874;
        public static int ws_remote_port = 2131689875;

        private string() {}
    }

    public static final class style {
        public static int Theme_GXWSClient = 2131755562;
        public static int Theme_GXWSClient_AppCompat = 2131755563;

        private style() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int purple_200 = 2131034870;
        public static int purple_500 = 2131034871;
        public static int purple_700 = 2131034872;
        public static int teal_200 = 2131034885;
        public static int teal_700 = 2131034886;
        public static int white = 2131034891;

        private color() {}
    }

    public static final class id {
        public static int bottomBar = 2131230815;
        public static int btnAxes = 2131230820;
        public static int btnBack = 2131230821;
        public static int btnColor = 2131230822;
        public static int btnExport = 2131230823;
        public static int btnOpenFile = 2131230824;
        public static int btnOpenUrl = 2131230825;
        public static int btnReset = 2131230826;
        public static int btnScreenshot = 2131230827;
        public static int infoText = 2131230957;
        public static int pointCloudView = 2131231087;
        public static int progressBar = 2131231092;
        public static int toolbar = 2131231202;

        private id() {}
    }
}
