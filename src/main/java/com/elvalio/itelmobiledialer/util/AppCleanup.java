package com.elvalio.itelmobiledialer.util;

import x4.ContactCache;

/** Before a reset: drops the state the app keeps in memory. */
public final class AppCleanup {
    public static void clear() {
        ContactCache.clear();
    }
}
