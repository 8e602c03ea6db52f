package tw.edu.belmelin.act;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tw.edu.belmelin.act";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 112;
    public static final String VERSION_NAME = "4.6.2";
}
