package ru.melredor.imperialschool.views;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f030004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_expand_more = 0x7f050006;
    public static int ic_launcher_foreground = 0x7f050007;
    public static int ic_launcher_monochrome = 0x7f050008;
    public static int ic_notification = 0x7f050009;
  }

  public static final class font {
    private font() {}

    public static int literata = 0x7f060000;
    public static int oswald_semibold = 0x7f060001;
    public static int ptmono = 0x7f060002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0c0000;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f0e0000;
  }
}
