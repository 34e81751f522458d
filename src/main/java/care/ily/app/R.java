package care.ily.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_brand_primary=0x7f04000f;
    public static int ic_brand_primary_dark=0x7f040010;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background=0x7f06001b;
    public static int ic_launcher_foreground=0x7f06001c;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0a0000;
    public static int ic_launcher_round=0x7f0a0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0b0003;

    private string() {}
  }

  public static final class style {
    public static int Theme_IlyCare=0x7f0c000b;

    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0e0000;

    private xml() {}
  }
}
