package com.daldavel.oil;

public final class R {
    public static final class anim {
        public static final int slide_in_left = 2130968576;
        public static final int slide_in_right = 2130968577;
        public static final int slide_out_left = 2130968578;
        public static final int slide_out_right = 2130968579;
    }
    public static final class array {
        public static final int oil_type = 2131165184;
    }
    public static final class attr {
        public static final int actionSheetBackground = 2130771969;
        public static final int actionSheetPadding = 2130771977;
        public static final int actionSheetStyle = 2130771968;
        public static final int actionSheetTextSize = 2130771980;
        public static final int cancelButtonBackground = 2130771970;
        public static final int cancelButtonMarginTop = 2130771979;
        public static final int cancelButtonTextColor = 2130771975;
        public static final int otherButtonBottomBackground = 2130771973;
        public static final int otherButtonMiddleBackground = 2130771972;
        public static final int otherButtonSingleBackground = 2130771974;
        public static final int otherButtonSpacing = 2130771978;
        public static final int otherButtonTextColor = 2130771976;
        public static final int otherButtonTopBackground = 2130771971;
    }
    public static final class color {
        public static final int color_black = 2131230725;
        public static final int color_darkorange = 2131230722;
        public static final int color_dimgray = 2131230723;
        public static final int color_dodgerblue = 2131230724;
        public static final int color_gray = 2131230720;
        public static final int color_lightgray = 2131230721;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296267;
        public static final int line_height = 2131296261;
        public static final int list_padding = 2131296266;
        public static final int menu_space = 2131296256;
        public static final int space = 2131296257;
        public static final int text_size_large = 2131296265;
        public static final int text_size_medium = 2131296264;
        public static final int text_size_small = 2131296263;
        public static final int text_size_xsmall = 2131296262;
        public static final int title_bar_btn_size = 2131296260;
        public static final int title_bar_font_size = 2131296258;
        public static final int title_bar_height = 2131296259;
    }
    public static final class drawable {
        public static final int actionsheet_bottom_normal = 2130837504;
        public static final int actionsheet_bottom_pressed = 2130837505;
        public static final int actionsheet_middle_normal = 2130837506;
        public static final int actionsheet_middle_pressed = 2130837507;
        public static final int actionsheet_single_normal = 2130837508;
        public static final int actionsheet_single_pressed = 2130837509;
        public static final int actionsheet_top_normal = 2130837510;
        public static final int actionsheet_top_pressed = 2130837511;
        public static final int arrow = 2130837512;
        public static final int as_bg_ios6 = 2130837513;
        public static final int as_cancel_bt_bg = 2130837514;
        public static final int as_other_bt_bg = 2130837515;
        public static final int btn_action_nomal = 2130837516;
        public static final int btn_action_pressed = 2130837517;
        public static final int btn_action_style = 2130837518;
        public static final int btn_add_nomal = 2130837519;
        public static final int btn_add_pressed = 2130837520;
        public static final int btn_add_style = 2130837521;
        public static final int btn_cancel_nomal = 2130837522;
        public static final int btn_cancel_pressed = 2130837523;
        public static final int btn_cancel_style = 2130837524;
        public static final int btn_car_nomal = 2130837525;
        public static final int btn_car_pressed = 2130837526;
        public static final int btn_car_style = 2130837527;
        public static final int btn_cloud_nomal = 2130837528;
        public static final int btn_cloud_pressed = 2130837529;
        public static final int btn_cloud_style = 2130837530;
        public static final int btn_info = 2130837531;
        public static final int btn_save_nomal = 2130837532;
        public static final int btn_save_pressed = 2130837533;
        public static final int btn_save_style = 2130837534;
        public static final int btn_setting_nomal = 2130837535;
        public static final int btn_setting_pressed = 2130837536;
        public static final int btn_setting_style = 2130837537;
        public static final int edittext_bg = 2130837538;
        public static final int flappyfish2 = 2130837539;
        public static final int goldminer = 2130837540;
        public static final int ic_launcher = 2130837541;
        public static final int linkdots = 2130837542;
        public static final int no = 2130837543;
        public static final int play = 2130837544;
        public static final int popstar = 2130837545;
        public static final int radicalfish = 2130837546;
        public static final int slt_as_ios7_cancel_bt = 2130837547;
        public static final int slt_as_ios7_other_bt_bottom = 2130837548;
        public static final int slt_as_ios7_other_bt_middle = 2130837549;
        public static final int slt_as_ios7_other_bt_single = 2130837550;
        public static final int slt_as_ios7_other_bt_top = 2130837551;
        public static final int spinner_bg = 2130837552;
        public static final int yes = 2130837553;
        public static final int yesorno = 2130837554;
    }
    public static final class id {
        public static final int action_settings = 2131427391;
        public static final int adLayout = 2131427343;
        public static final int addmsg = 2131427342;
        public static final int adimage = 2131427332;
        public static final int btnAction = 2131427373;
        public static final int btnCloud = 2131427371;
        public static final int btn_left = 2131427328;
        public static final int btn_right = 2131427330;
        public static final int buttonCreatePwd = 2131427381;
        public static final int buttonDownloadAlldata = 2131427367;
        public static final int buttonForgetPwd = 2131427382;
        public static final int button_no = 2131427333;
        public static final int button_play = 2131427334;
        public static final int button_yes = 2131427335;
        public static final int container = 2131427331;
        public static final int editText1 = 2131427366;
        public static final int emailTitle = 2131427376;
        public static final int emptyTextView = 2131427380;
        public static final int etEmail = 2131427377;
        public static final int etPwd = 2131427379;
        public static final int fullGroup = 2131427357;
        public static final int full_tit = 2131427356;
        public static final int list_view = 2131427365;
        public static final int moneyCost = 2131427341;
        public static final int noDataDesc = 2131427364;
        public static final int odometerTitle = 2131427346;
        public static final int oilCost = 2131427339;
        public static final int oilTypeTit = 2131427348;
        public static final int price_tit = 2131427350;
        public static final int pwdTitle = 2131427378;
        public static final int radioIsfull = 2131427358;
        public static final int radioNotfull = 2131427359;
        public static final int refueling_tit = 2131427354;
        public static final int remark_tit = 2131427362;
        public static final int settings = 2131427375;
        public static final int spnOilType = 2131427349;
        public static final int station_tit = 2131427360;
        public static final int totalDays = 2131427338;
        public static final int totalMoney = 2131427340;
        public static final int total_tit = 2131427352;
        public static final int tvForgetPwd = 2131427383;
        public static final int tvMessage = 2131427390;
        public static final int txtCarName = 2131427336;
        public static final int txtCarNum = 2131427369;
        public static final int txtCarNumber = 2131427337;
        public static final int txtCarNumberTitle = 2131427368;
        public static final int txtCarTypeTitle = 2131427370;
        public static final int txtComment = 2131427363;
        public static final int txtDate = 2131427345;
        public static final int txtDateDay = 2131427384;
        public static final int txtDateTitle = 2131427344;
        public static final int txtDateYM = 2131427385;
        public static final int txtKM = 2131427386;
        public static final int txtMoney = 2131427387;
        public static final int txtMoneyPerKM = 2131427389;
        public static final int txtOdometer = 2131427347;
        public static final int txtOilPerKM = 2131427388;
        public static final int txtQuantity = 2131427355;
        public static final int txtStation = 2131427361;
        public static final int txtToolbar = 2131427372;
        public static final int txtTotalPrice = 2131427353;
        public static final int txtUnitPrice = 2131427351;
        public static final int txt_title = 2131427329;
        public static final int webView = 2131427374;
    }
    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int apogames = 2130903041;
        public static final int car_list_item = 2130903042;
        public static final int fragment_add = 2130903043;
        public static final int fragment_car_list = 2130903044;
        public static final int fragment_firstuse = 2130903045;
        public static final int fragment_new_car = 2130903046;
        public static final int fragment_oil_list = 2130903047;
        public static final int fragment_select_car = 2130903048;
        public static final int fragment_settings = 2130903049;
        public static final int fragment_web = 2130903050;
        public static final int oil_list_blank_item = 2130903051;
        public static final int oil_list_car_item = 2130903052;
        public static final int oil_list_item = 2130903053;
        public static final int progress_dialog = 2130903054;
    }
    public static final class menu {
        public static final int main = 2131361792;
    }
    public static final class string {
        public static final int action_about = 2131034128;
        public static final int action_add = 2131034124;
        public static final int action_cancel = 2131034133;
        public static final int action_download = 2131034127;
        public static final int action_save = 2131034132;
        public static final int action_settings = 2131034125;
        public static final int action_upload = 2131034126;
        public static final int add_tit = 2131034143;
        public static final int app_name = 2131034118;
        public static final int app_no_update_desc = 2131034117;
        public static final int app_update_button_later = 2131034115;
        public static final int app_update_button_ok = 2131034116;
        public static final int app_update_button_update = 2131034114;
        public static final int app_update_desc = 2131034113;
        public static final int app_update_title = 2131034112;
        public static final int btn_cancel_tit = 2131034156;
        public static final int btn_ok_tit = 2131034157;
        public static final int btn_save_tit = 2131034155;
        public static final int cancel = 2131034135;
        public static final int cancel_tit = 2131034136;
        public static final int carnumber = 2131034158;
        public static final int cartype = 2131034159;
        public static final int create_pwd = 2131034166;
        public static final int date = 2131034144;
        public static final int delete = 2131034139;
        public static final int dialog_tit = 2131034140;
        public static final int email = 2131034164;
        public static final int forget_pwd = 2131034167;
        public static final int full = 2131034150;
        public static final int img_desc = 2131034160;
        public static final int input_email = 2131034162;
        public static final int is_full = 2131034151;
        public static final int navigation_drawer_close = 2131034123;
        public static final int navigation_drawer_open = 2131034122;
        public static final int next_step = 2131034163;
        public static final int no = 2131034138;
        public static final int no_car_desc = 2131034142;
        public static final int no_data_desc = 2131034141;
        public static final int not_full = 2131034152;
        public static final int odometer = 2131034145;
        public static final int oil_list_title1 = 2131034129;
        public static final int oil_list_title2 = 2131034130;
        public static final int oil_list_title3 = 2131034131;
        public static final int oil_type = 2131034146;
        public static final int price = 2131034147;
        public static final int pwd = 2131034165;
        public static final int refueling = 2131034149;
        public static final int remark = 2131034154;
        public static final int save = 2131034134;
        public static final int settings_desc = 2131034168;
        public static final int settings_findpwd = 2131034170;
        public static final int settings_pwd_desc = 2131034169;
        public static final int station = 2131034153;
        public static final int title_section1 = 2131034119;
        public static final int title_section2 = 2131034120;
        public static final int title_section3 = 2131034121;
        public static final int total = 2131034148;
        public static final int welcome_text = 2131034161;
        public static final int yes = 2131034137;
    }
    public static final class style {
        public static final int APOGameListDialog = 2131099648;
        public static final int ActionSheetStyleIOS6 = 2131099649;
        public static final int ActionSheetStyleIOS7 = 2131099650;
        public static final int AppBaseTheme = 2131099651;
        public static final int AppTheme = 2131099652;
        public static final int LodingDialog = 2131099653;
    }
    public static final class styleable {
        public static final int[] ActionSheet = { 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980 };
        public static final int ActionSheet_actionSheetBackground = 0;
        public static final int ActionSheet_actionSheetPadding = 8;
        public static final int ActionSheet_actionSheetTextSize = 11;
        public static final int ActionSheet_cancelButtonBackground = 1;
        public static final int ActionSheet_cancelButtonMarginTop = 10;
        public static final int ActionSheet_cancelButtonTextColor = 6;
        public static final int ActionSheet_otherButtonBottomBackground = 4;
        public static final int ActionSheet_otherButtonMiddleBackground = 3;
        public static final int ActionSheet_otherButtonSingleBackground = 5;
        public static final int ActionSheet_otherButtonSpacing = 9;
        public static final int ActionSheet_otherButtonTextColor = 7;
        public static final int ActionSheet_otherButtonTopBackground = 2;
        public static final int[] ActionSheets = { 2130771968 };
        public static final int ActionSheets_actionSheetStyle = 0;
    }
}
