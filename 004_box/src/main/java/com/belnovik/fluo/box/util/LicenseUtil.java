package com.belnovik.fluo.box.util;

import com.belnovik.fluo.box.manage.FluoBoxManage;

/**
 * Checks the signatures of box licenses.
 */
public class LicenseUtil {

    private LicenseUtil() {
    }

    /**
     * Verifies that a license was signed by the manager for this box. A Spring bean.
     */
    public static class Verifier {

        /**
         * True when signature signs the license key and name, the box key, the MAC address and the
         * validity period.
         */
        public boolean verify(String licenseKey, String licenseName, String boxKey, String macAddress,
                              long start, long end, String signature) {
            throw new UnsupportedOperationException("not built yet");
        }

        /**
         * True when the manager's activation reply carries a valid signature.
         */
        public boolean verify(FluoBoxManage.Licensing.StreamActivated activated) {
            throw new UnsupportedOperationException("not built yet");
        }
    }
}
