package ru.quabelor.app;

/** Автогенерено системой сборки из res/. Не редактировать вручную. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f050019;
    public static int accent_soft = 0x7f05001c;
    public static int bg = 0x7f050023;
    public static int cal_disabled = 0x7f05002c;
    public static int cal_green = 0x7f05002d;
    public static int danger = 0x7f050034;
    public static int fg = 0x7f050061;
    public static int fg_muted = 0x7f050062;
    public static int ring_track = 0x7f0502ff;
    public static int surface = 0x7f050306;

  }

  public static final class drawable {
    private drawable() {}

    public static int ic_help_contract = 0x7f07008f;
    public static int ic_help_relax = 0x7f070090;
    public static int ic_launcher_background = 0x7f070092;
    public static int ic_launcher_foreground = 0x7f070093;

  }

  public static final class id {
    private id() {}

    public static int addTimeButton = 0x7f080044;
    public static int backButton = 0x7f080052;
    public static int blockName = 0x7f080057;
    public static int checkUpdateButton = 0x7f080064;
    public static int countdownOverlay = 0x7f080076;
    public static int countdownSwitch = 0x7f080077;
    public static int cycleCount = 0x7f08007d;
    public static int dayDetail = 0x7f08007f;
    public static int daysGrid = 0x7f080080;
    public static int donateButton = 0x7f080092;
    public static int donateTelegramLink = 0x7f080093;
    public static int durationContainer = 0x7f08009b;
    public static int enabledSwitch = 0x7f0800a4;
    public static int exactAlarmWarning = 0x7f0800aa;
    public static int grantExactAlarmsButton = 0x7f0800c1;
    public static int helpButton = 0x7f0800c7;
    public static int leftHandedSwitch = 0x7f0800de;
    public static int methodContainer = 0x7f080100;
    public static int monthLabel = 0x7f080103;
    public static int muteButton = 0x7f080123;
    public static int nagFieldsRow = 0x7f080124;
    public static int nagIntervalInput = 0x7f080125;
    public static int nagSwitch = 0x7f080126;
    public static int nagWindowInput = 0x7f080127;
    public static int nextMonthButton = 0x7f080130;
    public static int nextTraining = 0x7f080131;
    public static int overallProgress = 0x7f08014a;
    public static int pauseButton = 0x7f080154;
    public static int phaseLabel = 0x7f080157;
    public static int phaseSeconds = 0x7f080158;
    public static int prevMonthButton = 0x7f08015d;
    public static int progressButton = 0x7f08015e;
    public static int removeButton = 0x7f080164;
    public static int ringView = 0x7f08016b;
    public static int saveButton = 0x7f08016e;
    public static int settingsButton = 0x7f080186;
    public static int slotsContainer = 0x7f08018e;
    public static int startButton = 0x7f08019f;
    public static int stopButton = 0x7f0801a6;
    public static int testLog = 0x7f0801b8;
    public static int testStatus = 0x7f0801b9;
    public static int thanksButton = 0x7f0801ca;
    public static int timeText = 0x7f0801cc;
    public static int tipsSwitch = 0x7f0801cd;
    public static int tipsTimeRow = 0x7f0801ce;
    public static int tipsTimeText = 0x7f0801cf;
    public static int title = 0x7f0801d0;
    public static int trainingContainer = 0x7f0801d7;
    public static int updateStatus = 0x7f0801e7;
    public static int updateUrlInput = 0x7f0801e8;
    public static int usageContainer = 0x7f0801e9;
    public static int vibeTest1 = 0x7f0801eb;
    public static int vibeTest2 = 0x7f0801ec;
    public static int vibeTest3 = 0x7f0801ed;
    public static int vibeTest4 = 0x7f0801ee;
    public static int vibeTest5 = 0x7f0801ef;
    public static int vibeTestBuildLabel = 0x7f0801f0;
    public static int vibeTestOpen = 0x7f0801f1;
    public static int vibrateButton = 0x7f0801f2;
    public static int vibratorContainer = 0x7f0801f3;

  }

  public static final class layout {
    private layout() {}

    public static int activity_calendar = 0x7f0b001c;
    public static int activity_donate = 0x7f0b001d;
    public static int activity_help = 0x7f0b001e;
    public static int activity_main = 0x7f0b001f;
    public static int activity_settings = 0x7f0b0020;
    public static int activity_training = 0x7f0b0021;
    public static int activity_vibration_test = 0x7f0b0022;
    public static int item_schedule_slot = 0x7f0b0035;

  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

  }

  public static final class string {
    private string() {}

    public static int abort_confirm_message = 0x7f0f001b;
    public static int abort_confirm_no = 0x7f0f001c;
    public static int abort_confirm_title = 0x7f0f001d;
    public static int abort_confirm_yes = 0x7f0f001e;
    public static int add_time = 0x7f0f001f;
    public static int app_name = 0x7f0f0021;
    public static int back = 0x7f0f0023;
    public static int calendar_day_detail = 0x7f0f002a;
    public static int calendar_legend = 0x7f0f002b;
    public static int calendar_title = 0x7f0f002c;
    public static int cancel = 0x7f0f0034;
    public static int countdown_hint = 0x7f0f0039;
    public static int countdown_label = 0x7f0f003a;
    public static int cycle_of = 0x7f0f003b;
    public static int donate = 0x7f0f003c;
    public static int donate_telegram_handle = 0x7f0f003d;
    public static int donate_text = 0x7f0f003e;
    public static int donate_title = 0x7f0f003f;
    public static int exact_alarm_warning = 0x7f0f0042;
    public static int finish = 0x7f0f0046;
    public static int grant_exact_alarms = 0x7f0f0047;
    public static int help = 0x7f0f0048;
    public static int help_contract_text = 0x7f0f0049;
    public static int help_contract_title = 0x7f0f004a;
    public static int help_evolution_text = 0x7f0f004b;
    public static int help_evolution_title = 0x7f0f004c;
    public static int help_faq_a1 = 0x7f0f004d;
    public static int help_faq_q1 = 0x7f0f004e;
    public static int help_faq_title = 0x7f0f004f;
    public static int help_find_text = 0x7f0f0050;
    public static int help_find_title = 0x7f0f0051;
    public static int help_mistakes_text = 0x7f0f0052;
    public static int help_mistakes_title = 0x7f0f0053;
    public static int help_relax_text = 0x7f0f0054;
    public static int help_relax_title = 0x7f0f0055;
    public static int help_talk_text = 0x7f0f0056;
    public static int help_talk_title = 0x7f0f0057;
    public static int help_title = 0x7f0f0058;
    public static int home_title = 0x7f0f005a;
    public static int left_handed_hint = 0x7f0f005d;
    public static int left_handed_label = 0x7f0f005e;
    public static int mute_off = 0x7f0f00c3;
    public static int mute_on = 0x7f0f00c4;
    public static int nag_interval_label = 0x7f0f00c5;
    public static int nag_section = 0x7f0f00c6;
    public static int nag_switch_label = 0x7f0f00c7;
    public static int nag_window_label = 0x7f0f00c8;
    public static int next_month = 0x7f0f00c9;
    public static int next_training = 0x7f0f00ca;
    public static int no_schedule = 0x7f0f00cb;
    public static int notif_tip_title = 0x7f0f00cc;
    public static int notif_training_text = 0x7f0f00cd;
    public static int notif_training_title = 0x7f0f00ce;
    public static int pause = 0x7f0f00d4;
    public static int phase_contract = 0x7f0f00d5;
    public static int phase_ready = 0x7f0f00d6;
    public static int phase_relax = 0x7f0f00d7;
    public static int pick_protocol_title = 0x7f0f00d8;
    public static int prev_month = 0x7f0f00d9;
    public static int progress = 0x7f0f00da;
    public static int protocol_asymmetric_label = 0x7f0f00db;
    public static int protocol_full_label = 0x7f0f00dc;
    public static int protocol_quick_label = 0x7f0f00dd;
    public static int remove = 0x7f0f00de;
    public static int resume = 0x7f0f00df;
    public static int save = 0x7f0f00e0;
    public static int saved = 0x7f0f00e1;
    public static int say_thanks = 0x7f0f00e2;
    public static int schedule_hint = 0x7f0f00e3;
    public static int schedule_section = 0x7f0f00e4;
    public static int settings = 0x7f0f00e9;
    public static int settings_title = 0x7f0f00ea;
    public static int start_training = 0x7f0f00ed;
    public static int tip_squeeze = 0x7f0f00ef;
    public static int tip_start_stop = 0x7f0f00f0;
    public static int tips_section = 0x7f0f00f1;
    public static int tips_switch_label = 0x7f0f00f2;
    public static int tips_time_label = 0x7f0f00f3;
    public static int training_aborted = 0x7f0f00f4;
    public static int training_done = 0x7f0f00f5;
    public static int training_section = 0x7f0f00f6;
    public static int update_check = 0x7f0f00f7;
    public static int update_error_bad_url = 0x7f0f00f8;
    public static int update_error_empty_url = 0x7f0f00f9;
    public static int update_error_http = 0x7f0f00fa;
    public static int update_error_network = 0x7f0f00fb;
    public static int update_error_parse = 0x7f0f00fc;
    public static int update_install_permission = 0x7f0f00fd;
    public static int update_section = 0x7f0f00fe;
    public static int update_status = 0x7f0f00ff;
    public static int update_status_available = 0x7f0f0100;
    public static int update_status_checking = 0x7f0f0101;
    public static int update_status_downloading = 0x7f0f0102;
    public static int update_status_up_to_date = 0x7f0f0103;
    public static int update_url_hint = 0x7f0f0104;
    public static int vibration_off = 0x7f0f0105;
    public static int vibration_on = 0x7f0f0106;

  }

  public static final class style {
    private style() {}

    public static int Theme_QuabeLor = 0x7f100227;

  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;

  }
}
