/*
 * Loads and starts the TSChannel native library when the class loads, and synchronizes calls to
 * the native check for whether a host is on the same LAN.
 */
package com.melraro.channel;

public class BCC {
    static {
        System.loadLibrary("TSChannel");
        startUp();
    }

    public static native int startUp();
    private static native boolean isInOneLan(String targetHost,String[] addrs, int[] devAddr);

    public synchronized static boolean checkSameLan(String targetHost,
            String[] addrs, int[] devAddr) {
        return isInOneLan(targetHost, addrs, devAddr);
    }
}
