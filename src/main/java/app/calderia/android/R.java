package app.calderia.android;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int childrens_day = 2130968576;
    public static int ic_brand_mark = 2130968598;
    public static int ic_launcher_foreground = 2130968605;
    public static int ic_moon = 2130968606;
    public static int ic_notifications = 2130968607;
    public static int ic_sun = 2130968608;
    public static int ic_vpn_tile = 2130968609;
    public static int television_background = 2130968623;
    public static int television_off = 2130968624;
    public static int television_on = 2130968625;
    public static int television_signal = 2130968626;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 2131361819;
    public static int google_api_key = 2131361820;
    public static int google_app_id = 2131361821;
    public static int project_id = 2131361822;
  }

  public static final class style {
    private style() {}

    public static int CaldeRiaBase = 2131427328;
    public static int CaldeRiaLight = 2131427329;
    public static int CaldeRiaTheme = 2131427330;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131558400;
  }
}
