/*
 * Holds the SDK and host UI versions and checks a version against an optional lower and upper
 * bound.
 */
package cn.com.xy.sms.sdk.Iservice;

/**
 * Versions that decide which actions this SDK can show. Versions are yyyyMMddHHmm numbers.
 */
public class ParseBubbleUtil {

    /** This SDK's own version. */
    public static long sdkVersion = 201712270000l;

    /** The host app's UI version, which the host sets; 0 until then. */
    public static long uiVersion = 0l;

    /**
     * True when version meets minVersion and does not pass maxVersion; 0 means no bound.
     */
    public static boolean checkVersion(long version, long minVersion, long maxVersion) {
        // Both bounds are inclusive: checkVersion(201712270000, 0, 209901010000) is true, while a
        // minVersion of 209901010000 makes it false.
        return (minVersion == 0 || version >= minVersion) && (maxVersion == 0 || version <= maxVersion);
    }
}
