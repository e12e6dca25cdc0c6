package vn.norteria.reader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vn.norteria.reader";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.2.1";
  public static final String API_BASE = "https://reader-api.example";
}
