package com.belnovik.fluo.radio.manager;

import java.util.EnumSet;

public enum ServiceRole {

    NONE(0), RADIO(1), BROADCASTER(2), LIBRARY(3), MANAGER(4), INTERRUPTIONS(5), SITE(6), STATISTICS(7),
    CLOUD_FILES_MANAGER(8);

    int bit;

    ServiceRole(int i) {
        this.bit = i;
    }

    public int toInt() {
        return bit;
    }

    /**
     * Linear scan over all roles by code. An unknown code returns null, not NONE.
     */
    public static ServiceRole valueOf(int i) {
        for (ServiceRole sr : EnumSet.allOf(ServiceRole.class)) {
            if (sr.toInt() == i) return sr;
        }
        return null;
    }
}
