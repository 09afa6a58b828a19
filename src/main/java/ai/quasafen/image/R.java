package ai.quasafen.image;

public final class R {
  private R() {}

  public static final class color {
    public static int darkroom=2130837508;
    public static int ic_launcher_background=2130837509;
    public static int lime=2130837510;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground=2130968583;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=2131230720;
    public static int ic_launcher_round=2131230721;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=2131296257;
    private string() {}
  }

  public static final class style {
    public static int Theme_Xiangpai=2131361802;
    private style() {}
  }

  public static final class xml {
    public static int file_paths=2131492864;
    private xml() {}
  }
}
