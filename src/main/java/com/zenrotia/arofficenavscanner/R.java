package com.zenrotia.arofficenavscanner;

public final class R {

  private R() {}

  public static final class color {
    public static int black = 2131034145;
    public static int purple_200 = 2131034309;
    public static int purple_500 = 2131034310;
    public static int purple_700 = 2131034311;
    public static int teal_200 = 2131034325;
    public static int teal_700 = 2131034326;
    public static int white = 2131034333;

    private color() {}
  }
  public static final class drawable {
    public static int ic_add = 2131165292;
    public static int ic_arrow_back = 2131165293;
    public static int ic_check = 2131165300;
    public static int ic_close = 2131165302;
    public static int ic_delete = 2131165303;
    public static int ic_launcher_background = 2131165305;
    public static int ic_launcher_foreground = 2131165306;
    public static int ic_scan = 2131165311;
    public static int ic_upload = 2131165312;
    public static int ic_warning = 2131165313;
    public static int rounded_background_countdown = 2131165348;
    public static int rounded_background_warning = 2131165349;

    private drawable() {}
  }
  public static final class font {
    public static int bahnschrift = 2131230720;

    private font() {}
  }
  public static final class id {
    public static int addBuildingInfoLayout = 2131296332;
    public static int addBuildingMessage = 2131296333;
    public static int addScanLayout = 2131296334;
    public static int altimeterText = 2131296340;
    public static int arSurfaceView = 2131296348;
    public static int backButton = 2131296357;
    public static int backToLoginLink = 2131296358;
    public static int blurWarningOverlay = 2131296366;
    public static int blurWarningSubtext = 2131296367;
    public static int blurWarningText = 2131296368;
    public static int bottomControls = 2131296370;
    public static int buildingDescriptionText = 2131296380;
    public static int buildingIdHeader = 2131296381;
    public static int buildingIdText = 2131296382;
    public static int buildingNameHeader = 2131296383;
    public static int buildingNameText = 2131296384;
    public static int buildingsRecyclerView = 2131296385;
    public static int countdownOverlay = 2131296425;
    public static int countdownText = 2131296426;
    public static int createScanButton = 2131296428;
    public static int deleteScanButton = 2131296439;
    public static int emailInput = 2131296476;
    public static int emailText = 2131296477;
    public static int emptyStateLayout = 2131296478;
    public static int emptyStateMessage = 2131296479;
    public static int emptyStateTitle = 2131296480;
    public static int errorMessageText = 2131296489;
    public static int errorStateLayout = 2131296490;
    public static int errorTitleText = 2131296491;
    public static int frameCountText = 2131296512;
    public static int fullNameInput = 2131296514;
    public static int gpsText = 2131296518;
    public static int headerLayout = 2131296525;
    public static int instructionsText = 2131296547;
    public static int loadingLayout = 2131296567;
    public static int loadingScreen = 2131296568;
    public static int loginButton = 2131296570;
    public static int loginForm = 2131296571;
    public static int loginLink = 2131296572;
    public static int logoutButton = 2131296573;
    public static int orientationText = 2131296658;
    public static int passwordInput = 2131296668;
    public static int positionText = 2131296677;
    public static int publishStatusText = 2131296681;
    public static int resendCodeButton = 2131296686;
    public static int saveProgressText = 2131296695;
    public static int scanIdInput = 2131296700;
    public static int scanIdText = 2131296701;
    public static int scanInfoText = 2131296702;
    public static int scansRecyclerView = 2131296703;
    public static int selectBuildingButton = 2131296721;
    public static int selectScanButton = 2131296722;
    public static int serverIdText = 2131296726;
    public static int signupButton = 2131296737;
    public static int signupEmailInput = 2131296738;
    public static int signupHeader = 2131296739;
    public static int signupLink = 2131296740;
    public static int signupPasswordInput = 2131296741;
    public static int startOverButton = 2131296767;
    public static int stopButton = 2131296774;
    public static int streamingStatusText = 2131296775;
    public static int swipeRefreshLayout = 2131296780;
    public static int topOverlay = 2131296822;
    public static int trackingStateText = 2131296825;
    public static int verificationCodeInput = 2131296840;
    public static int verificationHeader = 2131296841;
    public static int verifyButton = 2131296842;
    public static int welcomeText = 2131296854;

    private id() {}
  }
  public static final class layout {
    public static int activity_buildings_list = 2131492893;
    public static int activity_camera = 2131492894;
    public static int activity_main = 2131492896;
    public static int activity_scans_list = 2131492897;
    public static int activity_signup = 2131492898;
    public static int activity_verification = 2131492899;
    public static int item_building = 2131492925;
    public static int item_scan = 2131492926;

    private layout() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    private mipmap() {}
  }
  public static final class raw {
    public static int amplifyconfiguration = 2131820544;

    private raw() {}
  }
  public static final class string {
    public static int app_name = 2131886114;

    private string() {}
  }
  public static final class style {
    public static int Theme_AROfficeNavScanner = 2131952016;

    private style() {}
  }
  public static final class xml {
    public static int backup_rules = 2132082688;
    public static int data_extraction_rules = 2132082689;
    public static int network_security_config = 2132082691;

    private xml() {}
  }
}
