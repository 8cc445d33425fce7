package com.elvalio.itelmobiledialer.util;

/** The installed package's version name (DialerService sets it). */
public final class BuildInfo {
    public static volatile String versionName = "1.0";
}
