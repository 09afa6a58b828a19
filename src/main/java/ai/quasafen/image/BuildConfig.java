package ai.quasafen.image;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.0";
  public static final String APPLICATION_ID = "ai.quasafen.image";
  public static final String API_BASE_URL = "https://api.example";
  public static final int VERSION_CODE = 4;
}
