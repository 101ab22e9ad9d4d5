package su.synorix.els.lk;

public final class R {
  private R() {}

  public static final class color {
    public static final int zt_background = 0x7f050067;
    public static final int zt_push_green = 0x7f050068;
    public static final int zt_seed = 0x7f050069;
    public static final int zt_surface = 0x7f05006a;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher = 0x7f07007b;
    public static final int ic_notification = 0x7f07007c;
    public static final int ic_top_message = 0x7f07007d;
    public static final int ic_top_payment = 0x7f07007e;
    public static final int ic_top_profile = 0x7f07007f;
    public static final int logo_zelenaya_app = 0x7f070080;
    public static final int mts_convergent = 0x7f070081;
    public static final int payment_systems = 0x7f07008f;
    public static final int sbp_logo = 0x7f070090;
    public static final int zt_horizont = 0x7f070093;

    private drawable() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0d001c;
    public static final int gcm_defaultSenderId = 0x7f0d0045;
    public static final int google_api_key = 0x7f0d0049;
    public static final int google_app_id = 0x7f0d004a;
    public static final int google_crash_reporting_api_key = 0x7f0d004b;
    public static final int google_storage_bucket = 0x7f0d004c;
    public static final int project_id = 0x7f0d0053;

    private string() {}
  }

  public static final class style {
    public static final int Theme_ZTCabinet = 0x7f0e010d;

    private style() {}
  }

  public static final class xml {
    public static final int network_security_config = 0x7f100000;

    private xml() {}
  }
}
