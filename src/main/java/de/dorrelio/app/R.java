package de.dorrelio.app;

public final class R {
    private R() {}

    public static final class color {
        public static int bg_card = 0x7f050021;
        public static int bg_input = 0x7f050022;
        public static int bg_light = 0x7f050023;
        public static int border_light = 0x7f050024;
        public static int danger_bg = 0x7f050033;
        public static int danger_red = 0x7f050034;
        public static int nav_item_color = 0x7f0502f3;
        public static int primary_blue = 0x7f0502f6;
        public static int primary_blue_light = 0x7f0502f7;
        public static int primary_cyan = 0x7f0502f8;
        public static int primary_cyan_light = 0x7f0502f9;
        public static int primary_emerald = 0x7f0502fc;
        public static int primary_emerald_light = 0x7f0502fd;
        public static int purple_badge = 0x7f050304;
        public static int purple_badge_light = 0x7f050305;
        public static int text_dark = 0x7f050312;
        public static int text_muted = 0x7f050313;
        public static int text_secondary = 0x7f050314;
        public static int transparent = 0x7f050317;
        public static int warning_amber = 0x7f050318;
        public static int warning_amber_light = 0x7f050319;
        public static int white = 0x7f05031a;

        private color() {}
    }

    public static final class drawable {
        public static int ic_behoerde = 0x7f070087;
        public static int ic_logo = 0x7f070091;
        public static int ic_logout = 0x7f070092;
        public static int ic_praxis = 0x7f07009a;
        public static int ic_refresh = 0x7f07009b;
        public static int ic_search = 0x7f07009c;
        public static int ic_update = 0x7f07009e;

        private drawable() {}
    }

    public static final class id {
        public static int bottomNav = 0x7f080061;
        public static int btnBehoerdeBackToStep1 = 0x7f080066;
        public static int btnBehoerdeLogin = 0x7f080067;
        public static int btnBehoerdeVerifyTotp = 0x7f080068;
        public static int btnCheckUpdateLogin = 0x7f080069;
        public static int btnDemoGesundheitsamt = 0x7f08006a;
        public static int btnDemoJugendamt = 0x7f08006b;
        public static int btnDemoKrankenkasse = 0x7f08006c;
        public static int btnDemoPraxis = 0x7f08006d;
        public static int btnDemoSozialamt = 0x7f08006e;
        public static int btnLogoutBehoerde = 0x7f08006f;
        public static int btnLogoutPraxis = 0x7f080070;
        public static int btnPortalCsv = 0x7f080071;
        public static int btnPortalPrint = 0x7f080072;
        public static int btnPortalUpdate = 0x7f080073;
        public static int btnPraxisBackToStep1 = 0x7f080074;
        public static int btnPraxisLogin = 0x7f080075;
        public static int btnPraxisVerifyTotp = 0x7f080076;
        public static int btnRefreshPortal = 0x7f080077;
        public static int btnSaveCapacity = 0x7f080078;
        public static int btnSaveProfile = 0x7f080079;
        public static int btnSlotMinus = 0x7f08007a;
        public static int btnSlotPlus = 0x7f08007b;
        public static int btnUpdatePraxis = 0x7f08007c;
        public static int cardBehoerdeLogin = 0x7f080081;
        public static int cardPraxisLogin = 0x7f080082;
        public static int cbAcceptsPrivate = 0x7f080084;
        public static int cbAcceptsPublic = 0x7f080085;
        public static int etBehoerdeEmail = 0x7f0800d3;
        public static int etBehoerdePassword = 0x7f0800d4;
        public static int etBehoerdeTotp = 0x7f0800d5;
        public static int etPraxisEmail = 0x7f0800d6;
        public static int etPraxisPassword = 0x7f0800d7;
        public static int etPraxisTotp = 0x7f0800d8;
        public static int etProfileCity = 0x7f0800d9;
        public static int etProfileMobile = 0x7f0800da;
        public static int etProfileNotes = 0x7f0800db;
        public static int etProfilePhone = 0x7f0800dc;
        public static int etProfileStreet = 0x7f0800dd;
        public static int etProfileZip = 0x7f0800de;
        public static int layoutBehoerdeStep1 = 0x7f080115;
        public static int layoutBehoerdeStep2 = 0x7f080116;
        public static int layoutLoginContainer = 0x7f080117;
        public static int layoutPortalContainer = 0x7f080118;
        public static int layoutPraxisDashboard = 0x7f080119;
        public static int layoutPraxisStep1 = 0x7f08011a;
        public static int layoutPraxisStep2 = 0x7f08011b;
        public static int layoutSlotCounter = 0x7f08011c;
        public static int logoArea = 0x7f080125;
        public static int nav_behoerde = 0x7f080162;
        public static int nav_praxis = 0x7f080163;
        public static int progressBar = 0x7f080199;
        public static int splashProgress = 0x7f0801cf;
        public static int swipeRefresh = 0x7f0801e5;
        public static int switchHasCapacity = 0x7f0801e6;
        public static int switchOffersOnline = 0x7f0801e7;
        public static int switchOffersUrgent = 0x7f0801e8;
        public static int switchWheelchair = 0x7f0801e9;
        public static int tilBehoerdeEmail = 0x7f080208;
        public static int tilBehoerdePassword = 0x7f080209;
        public static int tilBehoerdeTotp = 0x7f08020a;
        public static int tilPraxisEmail = 0x7f08020b;
        public static int tilPraxisPassword = 0x7f08020c;
        public static int tilPraxisTotp = 0x7f08020d;
        public static int tvBehoerdeAgencyName = 0x7f080221;
        public static int tvBehoerdeError = 0x7f080222;
        public static int tvBehoerdeTotpError = 0x7f080223;
        public static int tvCapacityFeedback = 0x7f080224;
        public static int tvPortalTitle = 0x7f080225;
        public static int tvPraxisDashboardName = 0x7f080226;
        public static int tvPraxisError = 0x7f080227;
        public static int tvPraxisTotpError = 0x7f080228;
        public static int tvProfileFeedback = 0x7f080229;
        public static int tvSlotCount = 0x7f08022a;
        public static int webView = 0x7f08023a;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 0x7f0d0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int btn_retry = 0x7f100024;
        public static int nav_behoerde = 0x7f10009c;
        public static int nav_praxis = 0x7f10009d;
        public static int offline_message = 0x7f10009e;
        public static int offline_title = 0x7f10009f;
        public static int url_base = 0x7f1000ac;
        public static int url_behoerde_login = 0x7f1000ad;
        public static int url_behoerde_portal = 0x7f1000ae;
        public static int url_praxis_dashboard = 0x7f1000af;
        public static int url_praxis_login = 0x7f1000b0;

        private string() {}
    }

    public static final class style {
        public static int Theme_Splash = 0x7f110274;
        public static int Theme_DorrelioApp = 0x7f110275;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        public static int network_security_config = 0x7f130001;

        private xml() {}
    }
}
