package com.valsalia.app.simuligter;

public final class R {

    public static final class array {
        public static final int sensitivity = 2131099650;
        public static final int sensitivity_values = 2131099651;
        public static final int sparks = 2131099648;
        public static final int sparks_values = 2131099649;
    }

    public static final class attr {
        public static final int backgroundColor = 2130771968;
        public static final int backgroundTransparent = 2130771970;
        public static final int textColor = 2130771969;
    }

    public static final class drawable {
        public static final int black = 2130837504;
        public static final int flame = 2130837505;
        public static final int icon = 2130837506;
        public static final int lighterbody1 = 2130837507;
        public static final int lighterbody2 = 2130837508;
        public static final int lighterbody3 = 2130837509;
        public static final int lighterbody4 = 2130837527;
        public static final int lighterbody5 = 2130837528;
        public static final int lighterbody6 = 2130837529;
        public static final int lighterfull1 = 2130837510;
        public static final int lighterfull2 = 2130837511;
        public static final int lighterfull3 = 2130837512;
        public static final int lighterfull4 = 2130837533;
        public static final int lighterfull5 = 2130837534;
        public static final int lighterfull6 = 2130837535;
        public static final int lighterlid1 = 2130837513;
        public static final int lighterlid2 = 2130837514;
        public static final int lighterlid3 = 2130837515;
        public static final int lighterlid4 = 2130837530;
        public static final int lighterlid5 = 2130837531;
        public static final int lighterlid6 = 2130837532;
        public static final int menu_cases = 2130837516;
        public static final int menu_settings = 2130837517;
        public static final int notification_icon = 2130837518;
        public static final int plain = 2130837519;
        public static final int spark = 2130837520;
        public static final int sparker = 2130837521;
        public static final int sparkerhighlight = 2130837522;
        public static final int splash = 2130837523;
        public static final int spring = 2130837524;
        public static final int status_bar = 2130837525;
        public static final int uber_logo = 2130837526;
    }

    public static final class id {
        public static final int about_image = 2131296264;
        public static final int about_text = 2131296265;
        public static final int ad = 2131296258;
        public static final int fpsTextView = 2131296261;
        public static final int frameLayout = 2131296259;
        public static final int gallery = 2131296257;
        public static final int gallery_layout = 2131296256;
        public static final int glSurfaceView = 2131296260;
        public static final int microphone_sensitivity_seekbar = 2131296263;
        public static final int microphone_sensitivity_text = 2131296262;
        public static final int splash_image = 2131296266;
        public static final int surface = 2131296267;
    }

    public static final class layout {
        public static final int ads = 2130903047;
        public static final int gallery = 2130903040;
        public static final int main = 2130903041;
        public static final int microphone_sensitivity_dialog = 2130903042;
        public static final int pref_about = 2130903043;
        public static final int settings_with_ads = 2130903044;
        public static final int splash = 2130903045;
        public static final int title_video = 2130903046;
    }

    public static final class raw {
        public static final int lidclosefull = 2131034112;
        public static final int lidclosehalf = 2131034113;
        public static final int lidopenfull = 2131034114;
        public static final int lidopenhalfbegin = 2131034115;
        public static final int lidopenhalfend = 2131034116;
        public static final int sparker = 2131034117;
    }

    public static final class string {
        public static final int about_text = 2131165201;
        public static final int app_name = 2131165184;
        public static final int cancel = 2131165206;
        public static final int cases = 2131165187;
        public static final int check_case_updates = 2131165192;
        public static final int check_case_updates_summary = 2131165193;
        public static final int checking = 2131165211;
        public static final int config_about = 2131165224;
        public static final int config_pref = 2131165222;
        public static final int config_version = 2131165223;
        public static final int done = 2131165207;
        public static final int error = 2131165210;
        public static final int exit = 2131165186;
        public static final int information = 2131165209;
        public static final int install = 2131165208;
        public static final int menuitem_settings = 2131165185;
        public static final int microphone = 2131165198;
        public static final int microphone_description = 2131165200;
        public static final int microphone_summary = 2131165199;
        public static final int network_error = 2131165215;
        public static final int new_cases_notify = 2131165194;
        public static final int new_cases_notify_summary = 2131165195;
        public static final int notification_summary = 2131165204;
        public static final int ok = 2131165205;
        public static final int open_market = 2131165221;
        public static final int sdcard_required = 2131165218;
        public static final int sensitivity = 2131165196;
        public static final int sensitivity_summary = 2131165197;
        public static final int sounds_effects = 2131165190;
        public static final int sounds_effects_summary = 2131165191;
        public static final int spark_chance = 2131165188;
        public static final int spark_chance_summary = 2131165189;
        public static final int unlicensed_dialog_body = 2131165220;
        public static final int unlicensed_dialog_title = 2131165219;
        public static final int update_bg = 2131165214;
        public static final int update_inprogress = 2131165216;
        public static final int updates_available = 2131165212;
        public static final int updates_not_available = 2131165213;
        public static final int upgrade = 2131165202;
        public static final int upgrade_required = 2131165217;
        public static final int upgrade_summary = 2131165203;
    }

    public static final class style {
        public static final int Theme_NoBackground = 2131230720;
        public static final int Theme_NoBackground_Fullscreen = 2131230721;
    }

    public static final class xml {
        public static final int lighter_pack_default = 2130968576;
        public static final int preferences = 2130968577;
    }

    public static final class styleable {
        public static final int[] net_youmi_android_AdView = {2130771968, 2130771969, 2130771970};
        public static final int net_youmi_android_AdView_backgroundColor = 0;
        public static final int net_youmi_android_AdView_textColor = 1;
        public static final int net_youmi_android_AdView_backgroundTransparent = 2;
    }
}
