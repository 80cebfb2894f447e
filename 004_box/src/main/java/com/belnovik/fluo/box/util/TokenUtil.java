/*
 * Builds a session token as URL-safe Base64 of "username:password" and checks a presented user and
 * token against saved credentials.
 */
package com.belnovik.fluo.box.util;

import com.belnovik.fluo.box.FluoBox;

import java.util.Base64;

public class TokenUtil {

    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder();

    private TokenUtil() {
    }

    public static String encodedCredentials(FluoBox.Manage.Credentials credentials) {
        final String cred = credentials.username + ":" + credentials.password;
        return ENCODER.encodeToString(cred.getBytes());
    }

    public static boolean checkCredentials(String user, String session, FluoBox.Manage.Credentials saved) {
        if (saved == null) {
            return false;
        }
        if (!saved.username.equals(user)) {
            return false;
        }
        // Once saved is present and the username matches, the token must equal the saved pair
        // re-encoded, character for character.
        return encodedCredentials(saved).equals(session);
    }
}
