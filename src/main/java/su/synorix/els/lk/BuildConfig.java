package su.synorix.els.lk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  // The portal address: a run setting (the JVM property lk.api.base.url, given by the build to the
  // tests and the start), else the production address.
  public static final String DEFAULT_API_BASE_URL = System.getProperty("lk.api.base.url", "https://portal.example/");
  public static final String APPLICATION_ID = "su.synorix.els.lk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
}
