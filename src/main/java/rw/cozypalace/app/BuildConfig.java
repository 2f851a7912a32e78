package rw.cozypalace.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rw.cozypalace.guest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "guest";
  public static final int VERSION_CODE = 495155;
  public static final String VERSION_NAME = "1.1.2";
  public static final boolean FIREBASE_CONFIGURED = false;
  public static final String COZY_FLAVOUR = "guest";
}
