package com.zaldetia.asis;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;

        public static int blue = 2131034146;

        public static int cancelled = 2131034161;

        public static int gray_bg = 2131034225;

        public static int gray_dark = 2131034226;

        public static int gray_midle = 2131034227;

        public static int gray_tab = 2131034228;

        public static int gray_text = 2131034229;

        public static int green = 2131034230;

        public static int green_light = 2131034231;

        public static int orange = 2131034895;

        public static int primary = 2131034919;

        public static int primary_light = 2131034922;

        public static int purple_200 = 2131034929;

        public static int purple_500 = 2131034930;

        public static int purple_700 = 2131034931;

        public static int red = 2131035275;

        public static int request_cancel = 2131035276;

        public static int selector_date_text_color = 2131035283;

        public static int teal_200 = 2131035291;

        public static int teal_700 = 2131035292;

        public static int white = 2131035297;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int margin_horizontal = 2131100955;

        public static int margin_horizontal_body = 2131100956;

        public static int margin_vertical = 2131100957;

        public static int rounded_form = 2131101232;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_header = 2131165320;

        public static int bg_notif = 2131165321;

        public static int bg_splash_blue_left = 2131165322;

        public static int bg_splash_blue_right = 2131165323;

        public static int bg_splash_white = 2131165324;

        public static int btn_gray = 2131165329;

        public static int btn_green = 2131165330;

        public static int btn_outlined = 2131165331;

        public static int btn_outlined_black = 2131165332;

        public static int btn_primary = 2131165333;

        public static int btn_primary_circle = 2131165334;

        public static int btn_red = 2131165339;

        public static int circle_gray = 2131165340;

        public static int circle_red = 2131165341;

        public static int cirle_primary = 2131165342;

        public static int i_add = 2131165369;

        public static int i_add_black = 2131165370;

        public static int i_burger_menu = 2131165371;

        public static int i_camera = 2131165372;

        public static int i_camera_blue = 2131165373;

        public static int i_camera_small = 2131165374;

        public static int i_cancel_red = 2131165375;

        public static int i_category = 2131165376;

        public static int i_checked = 2131165377;

        public static int i_close = 2131165378;

        public static int i_close_white = 2131165379;

        public static int i_date_finish = 2131165380;

        public static int i_delete = 2131165381;

        public static int i_down = 2131165382;

        public static int i_edit = 2131165383;

        public static int i_filter_detail_white = 2131165384;

        public static int i_form_bottom = 2131165385;

        public static int i_gallery_blue = 2131165386;

        public static int i_hospital = 2131165387;

        public static int i_image_white = 2131165388;

        public static int i_item_sn = 2131165389;

        public static int i_map = 2131165390;

        public static int i_menu_customer = 2131165391;

        public static int i_menu_handle_request = 2131165392;

        public static int i_menu_home = 2131165393;

        public static int i_menu_logout = 2131165394;

        public static int i_menu_my_account = 2131165395;

        public static int i_menu_sparepart = 2131165396;

        public static int i_menu_unit_request = 2131165397;

        public static int i_navigate = 2131165398;

        public static int i_new_notif = 2131165399;

        public static int i_next = 2131165400;

        public static int i_next_gray = 2131165401;

        public static int i_notif = 2131165402;

        public static int i_prev = 2131165403;

        public static int i_question_white = 2131165404;

        public static int i_reschedule = 2131165405;

        public static int i_scan_qr = 2131165406;

        public static int i_sea = 2131165407;

        public static int i_search = 2131165408;

        public static int i_search_text = 2131165409;

        public static int i_sort_asc = 2131165410;

        public static int i_sort_desc = 2131165411;

        public static int i_teknisi = 2131165412;

        public static int i_up = 2131165413;

        public static int ic_back = 2131165415;

        public static int ic_comment_gray = 2131165426;

        public static int ic_confirm = 2131165427;

        public static int ic_date = 2131165428;

        public static int ic_date_install = 2131165429;

        public static int ic_launcher_background = 2131165433;

        public static int ic_launcher_foreground = 2131165434;

        public static int ic_no_data = 2131165442;

        public static int image_loading = 2131165445;

        public static int img = 2131165446;

        public static int img_vector3 = 2131165447;

        public static int preloader = 2131165531;

        public static int rounded_bottom_dialog = 2131165536;

        public static int rounded_calendar = 2131165537;

        public static int rounded_menu = 2131165538;

        public static int rounded_text = 2131165539;

        public static int rounded_white_bg = 2131165540;

        public static int rounded_white_border = 2131165541;

        public static int tab_selected = 2131165542;

        public static int tab_unselected = 2131165543;
    }

    public static final class font {
        private font() {
        }

        public static int gothamblack = 2131230720;

        public static int gothambold = 2131230721;

        public static int gothambookitalic = 2131230722;

        public static int gothamlight = 2131230723;

        public static int gothamroundedbold = 2131230724;

        public static int gothamroundedlight = 2131230725;

        public static int gothamroundedlightitalic = 2131230726;

        public static int gothamroundedmedium = 2131230727;

        public static int gothamroundedmediumitalic = 2131230728;

        public static int gothamthin = 2131230729;

        public static int gothamthinitalic = 2131230730;

        public static int gothamultraitalic = 2131230731;

        public static int gothamxlight = 2131230732;

        public static int gothamxlightitalic = 2131230733;

        public static int poppins = 2131230734;

        public static int poppins_bold = 2131230735;
    }

    public static final class id {
        private id() {
        }

        public static int agenda_no_image = 2131296330;

        public static int app_bar = 2131296341;

        public static int barcode_view = 2131296349;

        public static int btn_action = 2131296366;

        public static int btn_add = 2131296367;

        public static int btn_add_other = 2131296368;

        public static int btn_add_photo = 2131296369;

        public static int btn_back = 2131296370;

        public static int btn_camera = 2131296371;

        public static int btn_cancel = 2131296372;

        public static int btn_cancel_ticket = 2131296373;

        public static int btn_clear_pad = 2131296374;

        public static int btn_close = 2131296375;

        public static int btn_close_ticket = 2131296376;

        public static int btn_delete = 2131296377;

        public static int btn_edit_action = 2131296378;

        public static int btn_edit_error = 2131296379;

        public static int btn_error_message = 2131296380;

        public static int btn_expendable = 2131296381;

        public static int btn_filter = 2131296382;

        public static int btn_filter_status = 2131296383;

        public static int btn_foto_pelatihan = 2131296384;

        public static int btn_galery = 2131296385;

        public static int btn_info = 2131296386;

        public static int btn_jadwal = 2131296387;

        public static int btn_list = 2131296388;

        public static int btn_list_action = 2131296389;

        public static int btn_list_error = 2131296390;

        public static int btn_login = 2131296391;

        public static int btn_menu = 2131296392;

        public static int btn_min = 2131296393;

        public static int btn_month = 2131296394;

        public static int btn_navigate = 2131296395;

        public static int btn_next = 2131296396;

        public static int btn_no = 2131296397;

        public static int btn_notif = 2131296398;

        public static int btn_other = 2131296399;

        public static int btn_plus = 2131296400;

        public static int btn_prev = 2131296401;

        public static int btn_reopen_ticket = 2131296402;

        public static int btn_report_pdf = 2131296403;

        public static int btn_reschedule = 2131296404;

        public static int btn_reset = 2131296405;

        public static int btn_save = 2131296406;

        public static int btn_scan = 2131296407;

        public static int btn_search = 2131296408;

        public static int btn_send = 2131296409;

        public static int btn_service = 2131296410;

        public static int btn_sort = 2131296411;

        public static int btn_sparepart = 2131296412;

        public static int btn_submit = 2131296413;

        public static int btn_take_photo = 2131296414;

        public static int btn_test_count = 2131296415;

        public static int btn_toogle = 2131296416;

        public static int btn_view_photo = 2131296417;

        public static int btn_year = 2131296418;

        public static int btn_yes = 2131296419;

        public static int card_no_comment = 2131296425;

        public static int card_parent = 2131296426;

        public static int card_status = 2131296427;

        public static int category_name = 2131296429;

        public static int check_data = 2131296438;

        public static int description = 2131296476;

        public static int drawerLayout = 2131296498;

        public static int expandable_layout = 2131296517;

        public static int filter_text = 2131296524;

        public static int filter_text_status = 2131296525;

        public static int i_checking1 = 2131296561;

        public static int i_checking2 = 2131296562;

        public static int ic_new_notif = 2131296564;

        public static int ic_type = 2131296565;

        public static int icon = 2131296566;

        public static int image = 2131296572;

        public static int image_foto_agenda = 2131296573;

        public static int img_no_data = 2131296574;

        public static int img_notif = 2131296575;

        public static int item_name = 2131296583;

        public static int item_photo = 2131296584;

        public static int item_sn = 2131296585;

        public static int layNegative = 2131296590;

        public static int layPositive = 2131296591;

        public static int layout_confirm = 2131296593;

        public static int list_action = 2131296602;

        public static int list_customer = 2131296603;

        public static int list_equpiment = 2131296604;

        public static int list_error_message = 2131296605;

        public static int list_handle_request = 2131296606;

        public static int list_jadwal = 2131296608;

        public static int list_month = 2131296609;

        public static int list_notif = 2131296610;

        public static int list_other = 2131296611;

        public static int list_photo = 2131296612;

        public static int list_remote = 2131296613;

        public static int list_service = 2131296614;

        public static int list_sparepart = 2131296615;

        public static int list_unit_request = 2131296616;

        public static int logo = 2131296618;

        public static int lyt1 = 2131296619;

        public static int lyt_action = 2131296620;

        public static int lyt_approve = 2131296621;

        public static int lyt_category = 2131296622;

        public static int lyt_date_delay = 2131296623;

        public static int lyt_delay = 2131296624;

        public static int lyt_error_message = 2131296625;

        public static int lyt_finish = 2131296626;

        public static int lyt_header = 2131296627;

        public static int lyt_image = 2131296628;

        public static int lyt_no_data = 2131296629;

        public static int lyt_notif = 2131296630;

        public static int lyt_other = 2131296631;

        public static int lyt_priority = 2131296632;

        public static int lyt_schedule_type = 2131296633;

        public static int lyt_spinner_category = 2131296634;

        public static int lyt_spinner_customer = 2131296635;

        public static int lyt_teknisi = 2131296636;

        public static int lyt_time = 2131296637;

        public static int lyt_title = 2131296638;

        public static int lyt_top = 2131296639;

        public static int main = 2131296641;

        public static int map = 2131296642;

        public static int materialCalendarView = 2131296647;

        public static int month_text = 2131296682;

        public static int nav_host_fragment = 2131296710;

        public static int nav_menu_teknisi = 2131296712;

        public static int navigationView = 2131296713;

        public static int navigation_handle_request = 2131296720;

        public static int navigation_home = 2131296722;

        public static int navigation_logout = 2131296723;

        public static int navigation_map = 2131296724;

        public static int navigation_my_account = 2131296725;

        public static int navigation_sparepart = 2131296726;

        public static int navigation_unit_request = 2131296727;

        public static int profile_image = 2131296807;

        public static int progress_calendar = 2131296808;

        public static int progress_list = 2131296811;

        public static int radio_all = 2131296813;

        public static int radio_customer = 2131296814;

        public static int radio_teknisi = 2131296815;

        public static int ripple_layout = 2131296825;

        public static int signature_pad = 2131296859;

        public static int spinnerItem = 2131296871;

        public static int spinner_category = 2131296872;

        public static int spinner_priority = 2131296873;

        public static int spinner_schedule_type = 2131296874;

        public static int spinner_status = 2131296875;

        public static int spinner_teknisi = 2131296876;

        public static int tab_icon = 2131296901;

        public static int tab_layout = 2131296902;

        public static int tab_title = 2131296903;

        public static int title = 2131296936;

        public static int txt1 = 2131296958;

        public static int txtNegative = 2131296959;

        public static int txtPositive = 2131296960;

        public static int txt_1 = 2131296961;

        public static int txt_2 = 2131296962;

        public static int txt_action = 2131296963;

        public static int txt_action_name = 2131296964;

        public static int txt_approve_date = 2131296965;

        public static int txt_approve_name = 2131296966;

        public static int txt_confirm1 = 2131296967;

        public static int txt_confirm2 = 2131296968;

        public static int txt_count_1 = 2131296969;

        public static int txt_count_2 = 2131296970;

        public static int txt_created_date_from = 2131296971;

        public static int txt_created_date_to = 2131296972;

        public static int txt_customer = 2131296973;

        public static int txt_date = 2131296974;

        public static int txt_date_delay = 2131296975;

        public static int txt_date_finish = 2131296976;

        public static int txt_date_install = 2131296977;

        public static int txt_desc = 2131296978;

        public static int txt_email = 2131296979;

        public static int txt_equipment_name = 2131296980;

        public static int txt_error_code = 2131296981;

        public static int txt_error_desc = 2131296982;

        public static int txt_error_message = 2131296983;

        public static int txt_error_name = 2131296984;

        public static int txt_finish_date_from = 2131296985;

        public static int txt_finish_date_to = 2131296986;

        public static int txt_forgot = 2131296987;

        public static int txt_installation_date = 2131296988;

        public static int txt_item = 2131296989;

        public static int txt_item_name = 2131296990;

        public static int txt_item_sn = 2131296991;

        public static int txt_jabatan = 2131296992;

        public static int txt_message = 2131296993;

        public static int txt_month_name = 2131296994;

        public static int txt_nama = 2131296995;

        public static int txt_name = 2131296996;

        public static int txt_name1 = 2131296997;

        public static int txt_name2 = 2131296998;

        public static int txt_other_name = 2131296999;

        public static int txt_password = 2131297000;

        public static int txt_pelapor = 2131297001;

        public static int txt_pic_name = 2131297002;

        public static int txt_priority = 2131297003;

        public static int txt_qty = 2131297004;

        public static int txt_reason = 2131297005;

        public static int txt_request_date = 2131297006;

        public static int txt_request_name = 2131297007;

        public static int txt_reschedule_date = 2131297008;

        public static int txt_schedule_date = 2131297009;

        public static int txt_schedule_date_from = 2131297010;

        public static int txt_schedule_date_to = 2131297011;

        public static int txt_search = 2131297012;

        public static int txt_sparepart = 2131297013;

        public static int txt_sparepart_desc = 2131297014;

        public static int txt_sparepart_name = 2131297015;

        public static int txt_status = 2131297016;

        public static int txt_teknisi = 2131297017;

        public static int txt_test_count = 2131297018;

        public static int txt_ticket = 2131297019;

        public static int txt_time = 2131297020;

        public static int txt_title = 2131297021;

        public static int txt_title_approve_date = 2131297022;

        public static int txt_title_approve_name = 2131297023;

        public static int txt_toogle = 2131297024;

        public static int txt_version = 2131297025;

        public static int view_pager = 2131297034;

        public static int year_text = 2131297056;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_detail_unit_request = 2131492892;

        public static int activity_forgot_password = 2131492893;

        public static int activity_forgot_success = 2131492894;

        public static int activity_form_add_remote = 2131492895;

        public static int activity_form_remote = 2131492896;

        public static int activity_form_schedule = 2131492897;

        public static int activity_form_service = 2131492898;

        public static int activity_form_unit_request = 2131492899;

        public static int activity_login = 2131492900;

        public static int activity_main = 2131492901;

        public static int activity_notification = 2131492902;

        public static int activity_scan = 2131492903;

        public static int activity_splash_screen = 2131492904;

        public static int custom_tab = 2131492911;

        public static int dialog_add_sparepart = 2131492927;

        public static int dialog_choice_customer = 2131492928;

        public static int dialog_choice_item = 2131492929;

        public static int dialog_choice_month = 2131492930;

        public static int dialog_confirm = 2131492931;

        public static int dialog_edit_error_action = 2131492932;

        public static int dialog_filter_onthespot = 2131492933;

        public static int dialog_info_schedule = 2131492934;

        public static int dialog_loading = 2131492935;

        public static int dialog_photo = 2131492936;

        public static int dialog_reschedule = 2131492937;

        public static int dialog_schedule_status = 2131492938;

        public static int dialog_schedule_type = 2131492939;

        public static int dialog_signature = 2131492940;

        public static int dialog_teknisi = 2131492941;

        public static int dialog_update = 2131492942;

        public static int dialog_update_stock_sparepart = 2131492943;

        public static int dialog_year = 2131492944;

        public static int fragment_bottom_action = 2131492946;

        public static int fragment_bottom_detail_unit_request = 2131492947;

        public static int fragment_bottom_error_message = 2131492948;

        public static int fragment_bottom_filter_on_the_spot = 2131492949;

        public static int fragment_bottom_filter_remote = 2131492950;

        public static int fragment_bottom_filter_unit_request = 2131492951;

        public static int fragment_bottom_form_service = 2131492952;

        public static int fragment_bottom_home = 2131492953;

        public static int fragment_bottom_service = 2131492954;

        public static int fragment_bottom_sparepart = 2131492955;

        public static int fragment_handle_request = 2131492956;

        public static int fragment_home = 2131492957;

        public static int fragment_map = 2131492958;

        public static int fragment_my_account = 2131492959;

        public static int fragment_sparepart = 2131492960;

        public static int fragment_tab_handle_request = 2131492961;

        public static int fragment_tab_remote = 2131492962;

        public static int fragment_unit_request = 2131492963;

        public static int item_action = 2131492966;

        public static int item_add_sparepart = 2131492967;

        public static int item_choice_customer = 2131492968;

        public static int item_choice_item = 2131492969;

        public static int item_error_message = 2131492970;

        public static int item_handle_request = 2131492971;

        public static int item_jadwal = 2131492972;

        public static int item_list_notification = 2131492973;

        public static int item_list_sparepart = 2131492974;

        public static int item_month = 2131492975;

        public static int item_other_checking = 2131492976;

        public static int item_photo = 2131492977;

        public static int item_remote = 2131492978;

        public static int item_service = 2131492979;

        public static int item_sparepart = 2131492980;

        public static int item_unit_request = 2131492981;

        public static int layout_no_data = 2131492982;

        public static int layout_no_data_notification = 2131492983;

        public static int lyt_marker = 2131492984;

        public static int lyt_marker_customer = 2131492985;

        public static int nav_footer = 2131493037;

        public static int nav_header = 2131493038;

        public static int nav_menu_item = 2131493039;

        public static int select_text = 2131493074;
    }

    public static final class menu {
        private menu() {
        }

        public static int menu_teknisi = 2131623936;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int i_forgot_success = 2131689472;

        public static int i_install = 2131689473;

        public static int i_kalibrasi = 2131689474;

        public static int i_maintenance = 2131689475;

        public static int i_no_data = 2131689476;

        public static int i_trouble = 2131689477;

        public static int ic_launcher = 2131689478;

        public static int ic_launcher_round = 2131689479;

        public static int launcher_asis_new = 2131689480;

        public static int logo_btn_asis = 2131689481;

        public static int logo_tap = 2131689482;

        public static int logo_tap_asis = 2131689483;

        public static int sample_alat = 2131689484;

        public static int sample_logo = 2131689485;
    }

    public static final class navigation {
        private navigation() {
        }

        public static int nav_menu_teknisi = 2131755008;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131951644;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951665;

        public static int gcm_defaultSenderId = 2131951696;

        public static int google_api_key = 2131951697;

        public static int google_app_id = 2131951698;

        public static int google_crash_reporting_api_key = 2131951699;

        public static int google_storage_bucket = 2131951700;

        public static int hello_blank_fragment = 2131951701;

        public static int msg_no_internet = 2131951765;

        public static int msg_server_error = 2131951766;

        public static int msg_try_again = 2131951767;

        public static int project_id = 2131951854;
    }

    public static final class style {
        private style() {
        }

        public static int AlertDialogCustom = 2132017154;

        public static int CalendarDateText = 2132017440;

        public static int CalendarWeekText = 2132017441;

        public static int CustomBottomSheetDialogTheme = 2132017445;

        public static int CustomBottomSheetStyle = 2132017446;

        public static int HiddenHeaderText = 2132017447;

        public static int MyRadioButton = 2132017468;

        public static int NavigationTheme = 2132017469;

        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2132017718;

        public static int Theme_Tap_asis = 2132017803;

        public static int form = 2132018305;

        public static int spinner = 2132018306;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132148224;

        public static int data_extraction_rules = 2132148225;
    }
}
