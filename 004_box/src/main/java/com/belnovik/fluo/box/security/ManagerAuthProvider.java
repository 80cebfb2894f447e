/*
 * Supplies the parent authentication provider with the trusted token it expects, built by encoding
 * the credentials held in the shared Cache. While the cache has no credentials, the token is null.
 */
package com.belnovik.fluo.box.security;

import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.util.TokenUtil;
import com.belnovik.spring.security.BelnovikAuthProvider;

import org.springframework.beans.factory.annotation.Autowired;

public class ManagerAuthProvider extends BelnovikAuthProvider {

    private final Cache cache;

    @Autowired
    public ManagerAuthProvider(Cache cache) {
        this.cache = cache;
    }

    @Override protected String getTrustedToken() {
        if (cache.credentials() == null) {
            return null;
        }

        return TokenUtil.encodedCredentials(cache.credentials());
    }
}
