/*
 * Issues time-limited TURN credentials. The username is the expiry time in epoch seconds joined to
 * the given name by a colon, and the password is the Base64 HMAC-SHA1 of that username keyed with
 * the shared secret.
 */
package com.belnovik.fluo.webrtc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TurnUtil {

    private TurnUtil() {
    }

    public static TurnCredentials createTurnCredentials(String username, String secret, long expire) {
        // For example, at 1000 seconds past the epoch with expire 3600 and name "guest", user
        // becomes "4600:guest".
        final long expiresAt = System.currentTimeMillis() / 1000L + expire;
        final String user = expiresAt + ":" + username;
        try {
            Mac hmac = Mac.getInstance("HmacSHA1");
            SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
            hmac.init(signingKey);
            byte[] rawHmac = hmac.doFinal(user.getBytes());
            String result = Base64.getEncoder().encodeToString(rawHmac);

            return new TurnCredentials(user, result, expire);
        } catch (Exception e) {
            // Any failure to set up or run the MAC is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public final static class TurnCredentials {
        public final String username;
        public final String password;
        /**
         * Holds the lifetime in seconds as passed in, not the absolute expiry time embedded in
         * username.
         */
        public final long expires;

        @JsonCreator
        public TurnCredentials(@JsonProperty("username") String username,
                               @JsonProperty("password") String password,
                               @JsonProperty("expires") long expires) {
            this.username = username;
            this.password = password;
            this.expires = expires;
        }
    }
}
