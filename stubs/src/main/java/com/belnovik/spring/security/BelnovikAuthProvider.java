// Replacement for the maker's platform library class com.belnovik.spring.security.BelnovikAuthProvider: only the members Fluo calls.
package com.belnovik.spring.security;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Spring Security provider that accepts a request whose token equals {@link #getTrustedToken()}.
 */
public abstract class BelnovikAuthProvider implements AuthenticationProvider {

    /**
     * The token a request must carry, or null when none is accepted.
     */
    protected abstract String getTrustedToken();

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        throw new UnsupportedOperationException("not built yet");
    }

    @Override
    public boolean supports(Class<?> authentication) {
        throw new UnsupportedOperationException("not built yet");
    }
}
