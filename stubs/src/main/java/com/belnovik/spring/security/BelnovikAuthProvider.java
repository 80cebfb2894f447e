// Replacement for the maker's platform library class com.belnovik.spring.security.BelnovikAuthProvider: only the members Fluo calls.
package com.belnovik.spring.security;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * Spring Security provider that accepts a request whose token equals {@link #getTrustedToken()}.
 * The token is the credentials of a pre-authenticated request (a request header filter reads it).
 */
public abstract class BelnovikAuthProvider implements AuthenticationProvider {

    /**
     * The token a request must carry, or null when none is accepted.
     */
    protected abstract String getTrustedToken();

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String trusted = getTrustedToken();
        if (trusted == null || !trusted.equals(authentication.getCredentials())) {
            throw new BadCredentialsException("Token not trusted.");
        }
        return new PreAuthenticatedAuthenticationToken(authentication.getPrincipal(), trusted,
                AuthorityUtils.NO_AUTHORITIES);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return PreAuthenticatedAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
