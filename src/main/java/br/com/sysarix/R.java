package br.com.sysarix;

public final class R {
  private R() {}

  public static final class color {
    public static int accent_blue = 0x7f060019;
    public static int black = 0x7f060022;
    public static int focus_border = 0x7f06005a;
    public static int line_soft = 0x7f060094;
    public static int navy_card = 0x7f0600b2;
    public static int navy_deep = 0x7f0600b3;
    public static int navy_focus = 0x7f0600b4;
    public static int navy_panel = 0x7f0600b5;
    public static int scrim_clear = 0x7f0600c3;
    public static int scrim_dark = 0x7f0600c4;
    public static int text_primary = 0x7f0600cf;
    public static int text_secondary = 0x7f0600d0;
    public static int white = 0x7f0600d3;

    private color() {}
  }

  public static final class drawable {
    public static int bg_button = 0x7f08004f;
    public static int bg_button_primary = 0x7f080050;
    public static int bg_card = 0x7f080051;
    public static int bg_epg_strip = 0x7f080052;
    public static int bg_hero_scrim = 0x7f080053;
    public static int bg_home = 0x7f080054;
    public static int bg_home_live = 0x7f080055;
    public static int bg_home_movies = 0x7f080056;
    public static int bg_home_series = 0x7f080057;
    public static int bg_input = 0x7f080058;
    public static int bg_menu_active = 0x7f080059;
    public static int bg_menu_item = 0x7f08005a;
    public static int bg_panel = 0x7f08005b;
    public static int bg_pill = 0x7f08005c;
    public static int bg_qr = 0x7f08005d;
    public static int ic_home_live = 0x7f08012f;
    public static int ic_home_movies = 0x7f080130;
    public static int ic_home_series = 0x7f080131;
    public static int ic_launcher_foreground = 0x7f080132;
    public static int ic_remote_tv = 0x7f0801ba;
    public static int playdeck_mark = 0x7f08021f;
    public static int tv_banner = 0x7f08024c;

    private drawable() {}
  }

  public static final class id {
    public static int brand = 0x7f0b007d;
    public static int cardImage = 0x7f0b0092;
    public static int cardInitials = 0x7f0b0093;
    public static int cardList = 0x7f0b0094;
    public static int cardProgress = 0x7f0b0095;
    public static int cardRoot = 0x7f0b0096;
    public static int cardTitle = 0x7f0b0097;
    public static int catalogArtwork = 0x7f0b00b1;
    public static int catalogNext = 0x7f0b00b2;
    public static int catalogPage = 0x7f0b00b3;
    public static int catalogPrevious = 0x7f0b00b4;
    public static int catalogTotal = 0x7f0b00b5;
    public static int checkButton = 0x7f0b00bc;
    public static int deviceCode = 0x7f0b00f0;
    public static int emptyAction = 0x7f0b0108;
    public static int emptyMessage = 0x7f0b0109;
    public static int emptyState = 0x7f0b010a;
    public static int emptyTitle = 0x7f0b010b;
    public static int epgChannel = 0x7f0b0110;
    public static int epgClose = 0x7f0b0111;
    public static int epgDay = 0x7f0b0112;
    public static int epgDescription = 0x7f0b0113;
    public static int epgImage = 0x7f0b0114;
    public static int epgNext = 0x7f0b0115;
    public static int epgNow = 0x7f0b0116;
    public static int epgOpen = 0x7f0b0117;
    public static int epgOverlay = 0x7f0b0118;
    public static int epgPanel = 0x7f0b0119;
    public static int epgProgress = 0x7f0b011a;
    public static int formContainer = 0x7f0b015e;
    public static int formUrl = 0x7f0b015f;
    public static int formXtream = 0x7f0b0160;
    public static int groupCount = 0x7f0b0167;
    public static int groupDot = 0x7f0b0168;
    public static int groupLabel = 0x7f0b0169;
    public static int heroContainer = 0x7f0b0186;
    public static int heroGroup = 0x7f0b0187;
    public static int heroImage = 0x7f0b0188;
    public static int heroScrim = 0x7f0b0189;
    public static int heroSubtitle = 0x7f0b018a;
    public static int heroTitle = 0x7f0b018b;
    public static int homeLists = 0x7f0b018f;
    public static int homeLive = 0x7f0b0190;
    public static int homeMovies = 0x7f0b0191;
    public static int homeSeries = 0x7f0b0192;
    public static int homeStatus = 0x7f0b0193;
    public static int homeTrial = 0x7f0b0194;
    public static int inputEpg = 0x7f0b01a8;
    public static int inputListName = 0x7f0b01a9;
    public static int inputPassword = 0x7f0b01aa;
    public static int inputServer = 0x7f0b01ab;
    public static int inputUrl = 0x7f0b01ac;
    public static int inputUser = 0x7f0b01ad;
    public static int liveBrowserStub = 0x7f0b01de;
    public static int liveChannelList = 0x7f0b01df;
    public static int liveFullscreen = 0x7f0b01e0;
    public static int livePreview = 0x7f0b01e1;
    public static int livePreviewStatus = 0x7f0b01e2;
    public static int livePreviewTitle = 0x7f0b01e3;
    public static int loadingState = 0x7f0b01e7;
    public static int manualHint = 0x7f0b01ee;
    public static int menu = 0x7f0b01fd;
    public static int menuIcon = 0x7f0b01fe;
    public static int menuItemRoot = 0x7f0b01ff;
    public static int menuLabel = 0x7f0b0200;
    public static int menuList = 0x7f0b0201;
    public static int movieBack = 0x7f0b0206;
    public static int movieCover = 0x7f0b0207;
    public static int moviePlay = 0x7f0b0208;
    public static int movieSynopsis = 0x7f0b0209;
    public static int movieTitle = 0x7f0b020a;
    public static int noticeAction = 0x7f0b0249;
    public static int noticeBar = 0x7f0b024a;
    public static int noticeText = 0x7f0b024b;
    public static int optionRow = 0x7f0b0254;
    public static int optionUrl = 0x7f0b0255;
    public static int optionXtream = 0x7f0b0256;
    public static int playerCast = 0x7f0b0267;
    public static int playerCastControls = 0x7f0b0268;
    public static int playerCastStatus = 0x7f0b0269;
    public static int playerError = 0x7f0b026a;
    public static int playerErrorMessage = 0x7f0b026b;
    public static int playerErrorTitle = 0x7f0b026c;
    public static int playerLoading = 0x7f0b026d;
    public static int playerLoadingText = 0x7f0b026e;
    public static int playerRemoteRoute = 0x7f0b026f;
    public static int playerRetry = 0x7f0b0270;
    public static int playerReturn = 0x7f0b0271;
    public static int playerTitle = 0x7f0b0272;
    public static int playerView = 0x7f0b0273;
    public static int qrImage = 0x7f0b027b;
    public static int qrProgress = 0x7f0b027c;
    public static int remaining = 0x7f0b0280;
    public static int seriesBack = 0x7f0b02a1;
    public static int seriesCover = 0x7f0b02a2;
    public static int seriesEpisodes = 0x7f0b02a3;
    public static int seriesResume = 0x7f0b02a4;
    public static int seriesSeasons = 0x7f0b02a5;
    public static int seriesStatus = 0x7f0b02a6;
    public static int seriesSynopsis = 0x7f0b02a7;
    public static int seriesTitle = 0x7f0b02a8;
    public static int setupActions = 0x7f0b02a9;
    public static int setupBack = 0x7f0b02aa;
    public static int setupImport = 0x7f0b02ab;
    public static int setupProgress = 0x7f0b02ac;
    public static int setupStatus = 0x7f0b02ad;
    public static int setupSubtitle = 0x7f0b02ae;
    public static int setupTitle = 0x7f0b02af;
    public static int sourceLabel = 0x7f0b02b8;
    public static int status = 0x7f0b02ce;
    public static int statusBadge = 0x7f0b02cf;
    public static int whatsappButton = 0x7f0b0314;

    private id() {}
  }

  public static final class layout {
    public static int activity_activation = 0x7f0e001c;
    public static int activity_home = 0x7f0e001d;
    public static int activity_list_setup = 0x7f0e001e;
    public static int activity_main = 0x7f0e001f;
    public static int activity_movie_detail = 0x7f0e0020;
    public static int activity_player = 0x7f0e0021;
    public static int activity_series_detail = 0x7f0e0022;
    public static int item_card = 0x7f0e0037;
    public static int item_catalog_pager = 0x7f0e0038;
    public static int item_group = 0x7f0e0039;
    public static int item_live_channel = 0x7f0e003a;
    public static int item_menu = 0x7f0e003b;
    public static int item_series_cover = 0x7f0e003c;
    public static int live_channel_browser = 0x7f0e0078;
    public static int live_programme_overlay = 0x7f0e0079;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    private mipmap() {}
  }

  public static final class plurals {
    public static int catalog_movie_count = 0x7f100000;
    public static int catalog_series_count = 0x7f100001;

    private plurals() {}
  }

  public static final class string {
    public static int activation_active = 0x7f12001b;
    public static int activation_blocked = 0x7f12001c;
    public static int activation_check = 0x7f12001d;
    public static int activation_checking = 0x7f12001e;
    public static int activation_code_label = 0x7f12001f;
    public static int activation_contact = 0x7f120020;
    public static int activation_expired = 0x7f120021;
    public static int activation_manual_hint = 0x7f120022;
    public static int activation_qr_label = 0x7f120023;
    public static int activation_reconnect_required = 0x7f120024;
    public static int activation_released_trial = 0x7f120025;
    public static int activation_request_message = 0x7f120026;
    public static int activation_retry_connection = 0x7f120027;
    public static int activation_subtitle = 0x7f120028;
    public static int activation_title = 0x7f120029;
    public static int activation_trial_expired_at = 0x7f12002a;
    public static int activation_trial_remaining = 0x7f12002b;
    public static int activation_waiting = 0x7f12002c;
    public static int app_name = 0x7f12002e;
    public static int catalog_next = 0x7f12006a;
    public static int catalog_page = 0x7f12006b;
    public static int catalog_previous = 0x7f12006c;
    public static int common_cancel = 0x7f12006d;
    public static int common_close = 0x7f12006e;
    public static int common_loading = 0x7f12007e;
    public static int common_ok = 0x7f12007f;
    public static int common_unknown = 0x7f120083;
    public static int epg_close = 0x7f120084;
    public static int epg_empty = 0x7f120085;
    public static int epg_failed = 0x7f120086;
    public static int epg_loading = 0x7f120087;
    public static int epg_missing = 0x7f120088;
    public static int epg_next = 0x7f120089;
    public static int epg_now = 0x7f12008a;
    public static int epg_open = 0x7f12008b;
    public static int favorite_removed = 0x7f1200c0;
    public static int favorite_saved = 0x7f1200c1;
    public static int groups_all = 0x7f1200c2;
    public static int groups_empty = 0x7f1200c3;
    public static int home_add_first = 0x7f1200c4;
    public static int home_lists = 0x7f1200c5;
    public static int home_live = 0x7f1200c6;
    public static int home_movies = 0x7f1200c7;
    public static int home_series = 0x7f1200c8;
    public static int home_trial_until = 0x7f1200c9;
    public static int list_address = 0x7f1200f0;
    public static int list_back = 0x7f1200f1;
    public static int list_choose_file = 0x7f1200f2;
    public static int list_empty = 0x7f1200f3;
    public static int list_error = 0x7f1200f4;
    public static int list_import = 0x7f1200f5;
    public static int list_importing = 0x7f1200f6;
    public static int list_invalid_url = 0x7f1200f7;
    public static int list_invalid_xtream = 0x7f1200f8;
    public static int list_loading = 0x7f1200f9;
    public static int list_name = 0x7f1200fa;
    public static int list_no_picker = 0x7f1200fb;
    public static int list_option_file = 0x7f1200fc;
    public static int list_option_file_hint = 0x7f1200fd;
    public static int list_option_url = 0x7f1200fe;
    public static int list_option_url_hint = 0x7f1200ff;
    public static int list_option_xtream = 0x7f120100;
    public static int list_option_xtream_hint = 0x7f120101;
    public static int list_password = 0x7f120102;
    public static int list_previous_kept = 0x7f120103;
    public static int list_required_fields = 0x7f120104;
    public static int list_retry = 0x7f120105;
    public static int list_saved = 0x7f120106;
    public static int list_title = 0x7f120107;
    public static int list_url = 0x7f120108;
    public static int list_username = 0x7f120109;
    public static int live_fullscreen = 0x7f12010a;
    public static int live_preview_error = 0x7f12010b;
    public static int live_preview_select = 0x7f12010c;
    public static int menu_grupos = 0x7f12010e;
    public static int menu_minha_lista = 0x7f12010f;
    public static int menu_trocar_lista = 0x7f120110;
    public static int movie_add_favorite = 0x7f120111;
    public static int movie_remove_favorite = 0x7f120112;
    public static int movie_synopsis_loading = 0x7f120113;
    public static int movie_synopsis_unavailable = 0x7f120114;
    public static int movie_unavailable = 0x7f120115;
    public static int movie_watch = 0x7f120116;
    public static int player_aspect = 0x7f120131;
    public static int player_aspect_fill = 0x7f120132;
    public static int player_aspect_fit = 0x7f120133;
    public static int player_aspect_zoom = 0x7f120134;
    public static int player_audio = 0x7f120135;
    public static int player_back_to_grid = 0x7f120136;
    public static int player_cast = 0x7f120137;
    public static int player_cast_active = 0x7f120138;
    public static int player_cast_failed = 0x7f120139;
    public static int player_error = 0x7f12013a;
    public static int player_error_back = 0x7f12013b;
    public static int player_error_retry = 0x7f12013c;
    public static int player_loading = 0x7f12013d;
    public static int player_pip = 0x7f12013e;
    public static int player_pip_failed = 0x7f12013f;
    public static int player_speed = 0x7f120140;

    private string() {}
  }

  public static final class style {
    public static int Text = 0x7f1300e1;
    public static int Text_Body = 0x7f1300e2;
    public static int Text_Code = 0x7f1300e3;
    public static int Text_Headline = 0x7f1300e4;
    public static int Text_Title = 0x7f1300e5;
    public static int Theme_SysaRix = 0x7f130171;
    public static int Theme_SysaRix_Player = 0x7f130172;
    public static int TvButton = 0x7f13017e;
    public static int TvButton_Primary = 0x7f13017f;
    public static int TvInput = 0x7f130180;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f160000;

    private xml() {}
  }
}
