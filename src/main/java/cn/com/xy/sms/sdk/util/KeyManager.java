/*
 * Gives the channel's app key from system properties; nothing is cached, so each call reads the
 * property again.
 */
package cn.com.xy.sms.sdk.util;

/**
 * The keys of the channel that this SDK runs for.
 */
public class KeyManager {

    /** The channel's app key: the system property xy.sms.appkey, null when unset. */
    private static String getAppKey() {
        return System.getProperty("xy.sms.appkey");
    }
}
