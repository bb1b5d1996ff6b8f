package ai.calsato.owner;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_notification_icon = 2131165277;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int desk = 2131492864;
  }

  public static final class string {
    private string() {}
    public static int asset_statements = 2131558429;
  }
}
