/*
 * Holds the SDK version string, returned by a static getter.
 */
package com.igaworks.liveops;

public class IgawLiveOpsUpdateLog {
    protected static String VERSION = "1.5.2";

    public static String getVersion() {
        return VERSION;
    }
}
