package au.com.garvatro.vrontrack;

/*
 * Defines app-wide constants and utilities
 */
public class Constants {

    // Defines the key for caller location_name data when getting intent extras
    public static final String LOCATION_NAME_DATA_EXTRA =
            "au.com.garvatro.vrontrack.LOCATION_NAME_DATA_EXTRA";

    /**
     * Extra keys are prefixed with the package name so they cannot clash with other apps' extras.
     */
    public static final String LOCATION_LATITUDE_DATA_EXTRA =
            "au.com.garvatro.vrontrack.LOCATION_LATITUDE_DATA_EXTRA";

    public static final String LOCATION_LONGITUDE_DATA_EXTRA =
            "au.com.garvatro.vrontrack.LOCATION_LONGITUDE_DATA_EXTRA";

    // Defines the key for caller receiver data when getting intent extras
    public static final String RECEIVER =
            "au.com.garvatro.vrontrack.RECEIVER";

    // Defines the key for caller fetch type data when getting intent extras
    public static final String FETCH_TYPE_EXTRA =
            "au.com.garvatro.vrontrack.FETCH_TYPE_EXTRA";

    // Defines the key for caller fetch result data when getting intent extras
    public static final String RESULT_DATA_KEY =
            "au.com.garvatro.vrontrack.RESULT_DATA_KEY";

    // Defines the key for caller result address data when getting intent extras
    public static final String RESULT_ADDRESS =
            "au.com.garvatro.vrontrack.RESULT_ADDRESS";

    // Defines the name of the package for logs and Intents
    public static final String PACKAGE_NAME = "au.com.garvatro.vrontrack";

    // Defines an address type
    public static final int USE_ADDRESS_NAME = 1;
    /**
     * USE_ADDRESS_NAME and USE_ADDRESS_LOCATION are values for FETCH_TYPE_EXTRA.
     */
    public static final int USE_ADDRESS_LOCATION = 2;

    // Defines the failure and success result codes
    public static final int FAILURE_RESULT = 1;
    /**
     * Success is 0 and failure 1; receivers compare against these constants rather than raw
     * numbers.
     */
    public static final int SUCCESS_RESULT = 0;

    /**
     * UPDATE_ADDRESS and UPDATE_LATLNG share the values 1 and 2 with the fetch types, so callers
     * must not mix them.
     */
    public static final int UPDATE_ADDRESS = 1;
    public static final int UPDATE_LATLNG = 2;
}
