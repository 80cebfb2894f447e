/*
 * Service roles, each with a fixed integer code; valueOf(int) maps a code back to its role.
 */
package com.belnovik.fluo.radio.manager;

import java.util.EnumSet;

public enum ServiceRole {

    NONE(0), RADIO(1), BROADCASTER(2), LIBRARY(3), MANAGER(4), INTERRUPTIONS(5), SITE(6), STATISTICS(7),
    CLOUD_FILES_MANAGER(8);

    int code;

    ServiceRole(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }

    /**
     * Overloads the name-based valueOf. It scans every constant, so valueOf(5) gives INTERRUPTIONS
     * and valueOf(9) gives null rather than throwing.
     */
    public static ServiceRole valueOf(int code) {
        for (ServiceRole role : EnumSet.allOf(ServiceRole.class)) {
            if (role.toInt() == code) return role;
        }
        return null;
    }
}
