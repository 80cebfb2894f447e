package com.belnovik.fluo.box.util;

import com.belnovik.fluo.box.manage.FluoBoxManage;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks the signatures of box licenses.
 */
public class LicenseUtil {

    private LicenseUtil() {
    }

    /**
     * Verifies that a license was signed by the manager for this box. A Spring bean. The signature
     * is SHA256withRSA, Base64, over the license key, license name, box key, MAC address, start and
     * end joined by "\n" (UTF-8), checked against the manager's public key.
     */
    public static class Verifier {

        private final PublicKey publicKey;

        /**
         * publicKey is the Base64 X.509 encoding of the manager's RSA public key. With null or empty
         * there is no key, and no license verifies.
         */
        public Verifier(String publicKey) throws GeneralSecurityException {
            this.publicKey = publicKey == null || publicKey.isEmpty() ? null : KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        }

        /**
         * True when signature signs the license key and name, the box key, the MAC address and the
         * validity period.
         */
        public boolean verify(String licenseKey, String licenseName, String boxKey, String macAddress,
                              long start, long end, String signature) {
            if (publicKey == null || signature == null) {
                return false;
            }
            String signed = String.join("\n", licenseKey, licenseName, boxKey, macAddress,
                    Long.toString(start), Long.toString(end));
            try {
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(publicKey);
                verifier.update(signed.getBytes(StandardCharsets.UTF_8));
                return verifier.verify(Base64.getDecoder().decode(signature));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return false;
            }
        }

        /**
         * True when the manager's activation reply carries a valid signature for this box's MAC
         * address.
         */
        public boolean verify(FluoBoxManage.Licensing.StreamActivated activated) {
            if (activated.level == null || activated.level.activated == null) {
                return false;
            }
            FluoBoxManage.Licensing.ActivatedStream stream = activated.level.activated;
            return verify(stream.license, activated.licenseName, activated.level.key, Hardware.MAC_ADDRESS,
                    stream.start, stream.end, activated.signature);
        }
    }
}
