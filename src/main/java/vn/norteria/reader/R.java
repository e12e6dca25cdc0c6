package vn.norteria.reader;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int ic_launcher_background = 2131034169;
    public static int ink = 2131034170;
    public static int paper = 2131034185;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131558428;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Muc = 2131624202;
  }

  public static final class xml {
    private xml() {
    }

    public static int network_security_config = 2131755009;
  }
}
