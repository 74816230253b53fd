package nl.obvinex.driverappgps;

public final class BuildConfig {

  public static final String APPLICATION_ID = "nl.obvinex.driverappgps";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String GPS_API_BASE_URL = "${gps.api.base.url}";

  public static final String GPS_ENGINE = "native";

  public static final int VERSION_CODE = 22;

  public static final String VERSION_NAME = "2.1.15";
}
