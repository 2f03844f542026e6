package com.prirorio.xfiles;

public final class R {
    private R() {}

    public static final class anim {
        public static int bounce = 2130771980;
        public static int fade_in = 2130771997;
        public static int item_animation_fall_down = 2130771999;
        public static int layout_animation_bounce = 2130772000;
        public static int layout_animation_fade_in = 2130772001;
        public static int layout_animation_fall_down = 2130772002;
        public static int layout_animation_slide_left = 2130772003;
        public static int layout_animation_slide_right = 2130772004;
        public static int layout_animation_zoom_in = 2130772005;
        public static int slide_in_left = 2130772021;
        public static int slide_in_right = 2130772022;
        public static int slide_left = 2130772023;
        public static int slide_out_left = 2130772024;
        public static int slide_out_right = 2130772025;
        public static int slide_right = 2130772026;
        public static int zoom_in = 2130772027;

        private anim() {}
    }

    public static final class array {
        public static int animation_entries = 2130903040;
        public static int animation_values = 2130903041;
        public static int com_google_android_gms_fonts_certs = 2130903042;
        public static int com_google_android_gms_fonts_certs_dev = 2130903043;
        public static int com_google_android_gms_fonts_certs_prod = 2130903044;
        public static int grid_size_entries = 2130903046;
        public static int grid_size_values = 2130903047;
        public static int preloaded_fonts = 2130903048;
        public static int sort_by_entries = 2130903049;
        public static int sort_by_values = 2130903050;
        public static int sort_order_entries = 2130903051;
        public static int sort_order_values = 2130903052;
        public static int theme_entries = 2130903053;
        public static int theme_values = 2130903054;

        private array() {}
    }

    public static final class attr {
        public static int defaultTint = 2130968987;

        private attr() {}
    }

    public static final class color {
        public static int amberPrimary = 2131099675;
        public static int black = 2131099682;
        public static int bluePrimary = 2131099683;
        public static int colorPrimaryDefault = 2131099698;
        public static int deepPurplePrimary = 2131099711;
        public static int defaultTint = 2131099712;
        public static int defaultTint1 = 2131099713;
        public static int folderColor = 2131099766;
        public static int greenPrimary = 2131099769;
        public static int limePrimary = 2131099772;
        public static int menuItem = 2131100374;
        public static int menuText = 2131100375;
        public static int orangePrimary = 2131100434;
        public static int pinkPrimary = 2131100435;
        public static int primaryText = 2131100437;
        public static int purplePrimary = 2131100446;
        public static int recyclerViewBg = 2131100447;
        public static int redPrimary = 2131100448;
        public static int secondaryText = 2131100451;
        public static int tealPrimary = 2131100462;
        public static int viewLine = 2131100465;
        public static int white = 2131100466;

        private color() {}
    }

    public static final class dimen {
        public static int progress_bar_width = 2131166093;

        private dimen() {}
    }

    public static final class drawable {
        public static int abc_textfield_search_material = 2131230837;
        public static int app_icon = 2131230839;
        public static int card_bg = 2131230850;
        public static int curved_drawer_background = 2131230870;
        public static int curved_overlay = 2131230871;
        public static int custom_progress_drawable = 2131230872;
        public static int googledrive = 2131230957;
        public static int ic_add = 2131230960;
        public static int ic_animations = 2131230961;
        public static int ic_apk_modern = 2131230962;
        public static int ic_audio_modern = 2131230965;
        public static int ic_cancel = 2131230972;
        public static int ic_check_circle = 2131230973;
        public static int ic_copy_modern = 2131230976;
        public static int ic_create_dir_modern = 2131230977;
        public static int ic_create_folder_modern = 2131230978;
        public static int ic_delete_modern = 2131230979;
        public static int ic_documents_modern = 2131230980;
        public static int ic_download_modern = 2131230981;
        public static int ic_duplicate_files = 2131230982;
        public static int ic_excel_modern = 2131230983;
        public static int ic_file = 2131230984;
        public static int ic_file_ops_menu = 2131230985;
        public static int ic_folder_2 = 2131230986;
        public static int ic_folder_modern = 2131230987;
        public static int ic_grid_modern = 2131230988;
        public static int ic_hide_modern = 2131230989;
        public static int ic_home_moder = 2131230990;
        public static int ic_image_modern = 2131230991;
        public static int ic_info = 2131230992;
        public static int ic_info_modern = 2131230993;
        public static int ic_large_files = 2131230995;
        public static int ic_launcher_background = 2131230996;
        public static int ic_launcher_foreground = 2131230997;
        public static int ic_list_modern = 2131230998;
        public static int ic_lock_moder = 2131230999;
        public static int ic_menu = 2131231003;
        public static int ic_more = 2131231004;
        public static int ic_move_modern = 2131231005;
        public static int ic_music_modern = 2131231010;
        public static int ic_next_modern = 2131231011;
        public static int ic_open = 2131231012;
        public static int ic_open_with = 2131231013;
        public static int ic_paste_modern = 2131231014;
        public static int ic_play = 2131231015;
        public static int ic_previous = 2131231016;
        public static int ic_rate = 2131231017;
        public static int ic_recent_modern = 2131231018;
        public static int ic_recycle_bin = 2131231019;
        public static int ic_rename_modern = 2131231020;
        public static int ic_rotate = 2131231021;
        public static int ic_scale = 2131231022;
        public static int ic_search_modern = 2131231024;
        public static int ic_secure_folder = 2131231025;
        public static int ic_select = 2131231026;
        public static int ic_select_all = 2131231027;
        public static int ic_settings_modern = 2131231028;
        public static int ic_share = 2131231029;
        public static int ic_share_modern = 2131231030;
        public static int ic_sort_moder = 2131231031;
        public static int ic_tag_moder = 2131231032;
        public static int ic_theme_modern = 2131231033;
        public static int ic_unused_apps = 2131231034;
        public static int ic_usb = 2131231035;
        public static int ic_videos_modern = 2131231036;
        public static int ic_zip_modern = 2131231037;
        public static int popup_menu_background = 2131231122;
        public static int progress_bar_storage = 2131231124;
        public static int progress_storage = 2131231125;
        public static int rounded_checkbox = 2131231126;
        public static int rounded_image = 2131231127;

        private drawable() {}
    }

    public static final class font {
        public static int inder = 2131296256;
        public static int roboto = 2131296257;

        private font() {}
    }

    public static final class id {
        public static int action_copy = 2131361854;
        public static int action_create_directory = 2131361855;
        public static int action_create_zip = 2131361856;
        public static int action_delete = 2131361857;
        public static int action_info = 2131361860;
        public static int action_lock = 2131361861;
        public static int action_move = 2131361867;
        public static int action_open_with = 2131361868;
        public static int action_paste = 2131361869;
        public static int action_rename = 2131361870;
        public static int action_select = 2131361871;
        public static int action_select_All = 2131361872;
        public static int action_select_all = 2131361873;
        public static int action_share = 2131361874;
        public static int action_show_details = 2131361875;
        public static int action_tag = 2131361876;
        public static int apkIcon = 2131361893;
        public static int apks = 2131361894;
        public static int appsProgressBar = 2131361895;
        public static int bottomLayout = 2131361911;
        public static int btnDelete = 2131361917;
        public static int btnInfo = 2131361918;
        public static int btnRotate = 2131361919;
        public static int btnScaleType = 2131361920;
        public static int btnSelect = 2131361921;
        public static int btnShare = 2131361922;
        public static int btn_not_now = 2131361923;
        public static int btn_review_old_files = 2131361924;
        public static int buttonLayout = 2131361925;
        public static int cacheCard = 2131361927;
        public static int categoryText = 2131361933;
        public static int cleanCacheButton = 2131361946;
        public static int cleanDuplicatesButton = 2131361947;
        public static int cleanJunkButton = 2131361948;
        public static int cleanLargeFilesButton = 2131361949;
        public static int cleanerProgressBar = 2131361950;
        public static int compressed_files_info = 2131361958;
        public static int cpbInternalStorage = 2131361969;
        public static int currentDirectoryText = 2131361971;
        public static int currentSearchedDirectory = 2131361972;
        public static int customProgressBar = 2131361976;
        public static int custom_checkbox = 2131361977;
        public static int detailFileDate = 2131361992;
        public static int detailFileIcon = 2131361993;
        public static int detailFileName = 2131361994;
        public static int detailFileSize = 2131361995;
        public static int documents = 2131362004;
        public static int documentsProgressBar = 2131362005;
        public static int duplicate_files_icon = 2131362015;
        public static int duplicate_files_section = 2131362016;
        public static int duplicate_files_text = 2131362017;
        public static int duplicatesCard = 2131362018;
        public static int endpoint_recycler_view = 2131362031;
        public static int externalStorage = 2131362087;
        public static int fabAdd = 2131362088;
        public static int fabRateUs = 2131362089;
        public static int fabSearch = 2131362090;
        public static int fabSetting = 2131362091;
        public static int fabShare = 2131362092;
        public static int fileDate = 2131362096;
        public static int fileExtensionTextView = 2131362097;
        public static int fileIcon = 2131362098;
        public static int fileName = 2131362099;
        public static int fileNameTextView = 2131362100;
        public static int fileOpsMenu = 2131362101;
        public static int fileProgressList = 2131362102;
        public static int fileRecyclerView = 2131362103;
        public static int fileSize = 2131362104;
        public static int fileSizeTextView = 2131362105;
        public static int file_date = 2131362106;
        public static int file_icon = 2131362107;
        public static int file_name = 2131362108;
        public static int file_size = 2131362109;
        public static int floatButtonLayout = 2131362124;
        public static int fragment_container = 2131362127;
        public static int gridListView = 2131362137;
        public static int header_title = 2131362141;
        public static int homeMenu = 2131362146;
        public static int iconDocuments = 2131362150;
        public static int iconVideos = 2131362151;
        public static int imageIcon = 2131362159;
        public static int imageProgressBar = 2131362160;
        public static int imageView = 2131362161;
        public static int images = 2131362162;
        public static int images_info = 2131362163;
        public static int installation_files_info = 2131362168;
        public static int internalStorage = 2131362169;
        public static int junkCard = 2131362177;
        public static int largeFilesCard = 2131362179;
        public static int large_files_icon = 2131362180;
        public static int large_files_section = 2131362181;
        public static int large_files_text = 2131362182;
        public static int lessThanHundred = 2131362188;
        public static int linearLayoutExternalStorageDetails = 2131362193;
        public static int linearLayoutInternalStorageDetails = 2131362194;
        public static int linearLayoutMain = 2131362195;
        public static int linearLayoutUSBDetails = 2131362196;
        public static int linearLayoutUSBDetails1 = 2131362197;
        public static int linearLayoutUSBDetails2 = 2131362198;
        public static int linearLayoutUSBDetails3 = 2131362199;
        public static int linearLayoutUSBDetails4 = 2131362200;
        public static int loadingMessage = 2131362203;
        public static int main = 2131362207;
        public static int menu_search = 2131362288;
        public static int menu_settings = 2131362289;
        public static int modification_date = 2131362293;
        public static int moreThanHundred = 2131362300;
        public static int nav_gallery = 2131362326;
        public static int nav_header_image = 2131362327;
        public static int nav_home = 2131362328;
        public static int nav_slideshow = 2131362329;
        public static int nextPageButton = 2131362340;
        public static int noOfFilesText = 2131362341;
        public static int pageInfo = 2131362372;
        public static int parentLayout = 2131362375;
        public static int pb_external_storage = 2131362382;
        public static int pb_internal_storage = 2131362383;
        public static int pdfImageView = 2131362384;
        public static int playIcon = 2131362388;
        public static int playerView = 2131362389;
        public static int prevPageButton = 2131362397;
        public static int progressBar = 2131362398;
        public static int receive = 2131362403;
        public static int recycle_bin_icon = 2131362405;
        public static int recycle_bin_section = 2131362406;
        public static int recycle_bin_text = 2131362407;
        public static int recyclerView = 2131362408;
        public static int recyclerViewBG = 2131362409;
        public static int recyclerViewFiles = 2131362410;
        public static int recycler_view_secure_folder = 2131362412;
        public static int scrollView = 2131362431;
        public static int sdcardstorageprogress = 2131362433;
        public static int searchButton = 2131362434;
        public static int searchEditText = 2131362435;
        public static int searchFiles = 2131362436;
        public static int searchStorage = 2131362437;
        public static int secureFolder = 2131362448;
        public static int settingsIcon = 2131362454;
        public static int size = 2131362462;
        public static int snackbar_cancel = 2131362467;
        public static int snackbar_text = 2131362468;
        public static int sortMenu = 2131362471;
        public static int sort_by_date_asc = 2131362472;
        public static int sort_by_date_desc = 2131362473;
        public static int sort_by_extension_asc = 2131362474;
        public static int sort_by_extension_desc = 2131362475;
        public static int sort_by_name_asc = 2131362476;
        public static int sort_by_name_desc = 2131362477;
        public static int sort_by_size_asc = 2131362478;
        public static int sort_by_size_desc = 2131362479;
        public static int sort_by_type_asc = 2131362480;
        public static int sort_by_type_desc = 2131362481;
        public static int storage_bar = 2131362505;
        public static int storage_used_percentage = 2131362506;
        public static int storage_used_value = 2131362507;
        public static int suggestion_text = 2131362511;
        public static int systemUsed = 2131362515;
        public static int tabs = 2131362517;
        public static int textApks = 2131362533;
        public static int textDocuments = 2131362534;
        public static int textImages = 2131362536;
        public static int textRemaining = 2131362537;
        public static int textSystem = 2131362541;
        public static int textVideos = 2131362543;
        public static int textView = 2131362544;
        public static int toolbar = 2131362562;
        public static int topLayout = 2131362564;
        public static int totalCacheSize = 2131362567;
        public static int totalDuplicatesSize = 2131362568;
        public static int totalJunkSize = 2131362569;
        public static int totalLargeFilesSize = 2131362570;
        public static int totalStorageText = 2131362571;
        public static int tvAppsLayout = 2131362584;
        public static int tvCategories = 2131362585;
        public static int tvCompletionPercentage = 2131362586;
        public static int tvDocumentsFilter = 2131362587;
        public static int tvDocumentsLayout = 2131362588;
        public static int tvExternalStorageLabel = 2131362589;
        public static int tvExternalStoragePath = 2131362590;
        public static int tvExternalStorageUsage = 2131362591;
        public static int tvFileName = 2131362592;
        public static int tvFilePath = 2131362593;
        public static int tvFileSize = 2131362594;
        public static int tvFileStatus = 2131362595;
        public static int tvFromDate = 2131362596;
        public static int tvImagesFilter = 2131362597;
        public static int tvImagesLayout = 2131362598;
        public static int tvInternalStorageLabel = 2131362599;
        public static int tvInternalStoragePath = 2131362600;
        public static int tvInternalStorageUsage = 2131362601;
        public static int tvNoOfApps = 2131362602;
        public static int tvNoOfDocuments = 2131362603;
        public static int tvNoOfImages = 2131362604;
        public static int tvNoOfVideos = 2131362605;
        public static int tvOperationType = 2131362606;
        public static int tvPath = 2131362607;
        public static int tvPercentage = 2131362608;
        public static int tvPercentageSDCard = 2131362609;
        public static int tvPercentageUSB = 2131362610;
        public static int tvPercentageUSB1 = 2131362611;
        public static int tvPercentageUSB2 = 2131362612;
        public static int tvPercentageUSB3 = 2131362613;
        public static int tvPercentageUSB4 = 2131362614;
        public static int tvProgressPercent = 2131362615;
        public static int tvRecentLayout = 2131362616;
        public static int tvSizeOfApps = 2131362617;
        public static int tvSizeOfDocuments = 2131362618;
        public static int tvSizeOfImages = 2131362619;
        public static int tvSizeOfVideos = 2131362620;
        public static int tvToDate = 2131362621;
        public static int tvUSBLabel = 2131362622;
        public static int tvUSBLabel1 = 2131362623;
        public static int tvUSBLabel2 = 2131362624;
        public static int tvUSBLabel3 = 2131362625;
        public static int tvUSBLabel4 = 2131362626;
        public static int tvUSBStoragePath = 2131362627;
        public static int tvUSBStoragePath1 = 2131362628;
        public static int tvUSBStoragePath2 = 2131362629;
        public static int tvUSBStoragePath3 = 2131362630;
        public static int tvUSBStoragePath4 = 2131362631;
        public static int tvUSBStorageUsage = 2131362632;
        public static int tvUSBStorageUsage1 = 2131362633;
        public static int tvUSBStorageUsage2 = 2131362634;
        public static int tvUSBStorageUsage3 = 2131362635;
        public static int tvUSBStorageUsage4 = 2131362636;
        public static int tvVideosFilter = 2131362637;
        public static int tvVideosLayout = 2131362638;
        public static int tv_external_storage_label = 2131362639;
        public static int tv_external_storage_usage = 2131362640;
        public static int tv_internal_storage_label = 2131362641;
        public static int tv_internal_storage_usage = 2131362642;
        public static int unused_apps_icon = 2131362646;
        public static int unused_apps_section = 2131362647;
        public static int unused_apps_text = 2131362648;
        public static int usbStorage = 2131362650;
        public static int usbStorage1 = 2131362651;
        public static int usbStorage2 = 2131362652;
        public static int usbStorage3 = 2131362653;
        public static int usbStorage4 = 2131362654;
        public static int usbStorageProgress = 2131362655;
        public static int usbStorageProgress1 = 2131362656;
        public static int usbStorageProgress2 = 2131362657;
        public static int usbStorageProgress3 = 2131362658;
        public static int usbStorageProgress4 = 2131362659;
        public static int videoDuration = 2131362662;
        public static int videoProgressBar = 2131362663;
        public static int videos = 2131362665;
        public static int videos_info = 2131362666;
        public static int viewPager = 2131362667;
        public static int wantToShowHideWithScroll = 2131362676;

        private id() {}
    }

    public static final class layout {
        public static int activity_file_chooser = 2131558428;
        public static int activity_image_viewer = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_pdf_viewer = 2131558431;
        public static int activity_receive = 2131558432;
        public static int activity_send = 2131558433;
        public static int activity_storage_info = 2131558434;
        public static int activity_video_player = 2131558435;
        public static int bottom_sheet_layout_move_copy = 2131558436;
        public static int custom_progress_dialog = 2131558438;
        public static int dialog_file_progress = 2131558454;
        public static int file_item = 2131558467;
        public static int file_item_layout = 2131558468;
        public static int file_progress_item = 2131558469;
        public static int fragment_apk = 2131558470;
        public static int fragment_categories = 2131558471;
        public static int fragment_cleaner = 2131558472;
        public static int fragment_file_category = 2131558473;
        public static int fragment_file_list = 2131558474;
        public static int fragment_file_viewer = 2131558475;
        public static int fragment_installed_apps = 2131558476;
        public static int fragment_search = 2131558477;
        public static int fragment_secure_folder = 2131558478;
        public static int fragment_storage_usage = 2131558479;
        public static int fragment_system_apps = 2131558480;
        public static int item_file = 2131558484;
        public static int item_file_detail = 2131558485;
        public static int item_file_metadata = 2131558486;
        public static int item_file_metadata_grid = 2131558487;
        public static int item_file_metadata_grid_2 = 2131558488;
        public static int item_file_metadata_grid_3 = 2131558489;
        public static int item_file_metadata_grid_4 = 2131558490;
        public static int item_file_metadata_grid_main = 2131558491;
        public static int item_loading = 2131558492;
        public static int item_recent_file = 2131558493;
        public static int nav_header = 2131558566;
        public static int snackbar_file_operation = 2131558601;
        public static int storage_info_fragment = 2131558602;

        private layout() {}
    }

    public static final class menu {
        public static int drawer_menu = 2131689472;
        public static int file_options_menu = 2131689473;
        public static int home_menu = 2131689474;
        public static int sort_menu = 2131689475;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131951644;
        public static int close = 2131951663;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951664;
        public static int gcm_defaultSenderId = 2131951746;
        public static int google_api_key = 2131951747;
        public static int google_app_id = 2131951748;
        public static int google_crash_reporting_api_key = 2131951749;
        public static int google_storage_bucket = 2131951750;
        public static int open = 2131951882;
        public static int project_id = 2131951889;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_XFiles = 2132017272;
        public static int CustomPopupMenu = 2132017445;
        public static int Theme_XFiles_Amber = 2132017853;
        public static int Theme_XFiles_Blue = 2132017854;
        public static int Theme_XFiles_DeepPurple = 2132017855;
        public static int Theme_XFiles_Green = 2132017856;
        public static int Theme_XFiles_Lime = 2132017857;
        public static int Theme_XFiles_Orange = 2132017858;
        public static int Theme_XFiles_Pink = 2132017859;
        public static int Theme_XFiles_Purple = 2132017860;
        public static int Theme_XFiles_Red = 2132017861;
        public static int Theme_XFiles_Teal = 2132017862;

        private style() {}
    }

    public static final class styleable {
        public static int YourCustomView_defaultTint = 0;
        public static int[] YourCustomView = {2130968987};

        private styleable() {}
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int file_paths = 2132148226;
        public static int root_preferences = 2132148228;
        public static int subscaleview_file_paths = 2132148229;

        private xml() {}
    }
}
