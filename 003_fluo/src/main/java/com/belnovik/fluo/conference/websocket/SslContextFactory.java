/*
 * Spring factory bean that builds one server-side Netty SslContext from a certificate file and a
 * private key file, or yields null when either path is empty.
 */
package com.belnovik.fluo.conference.websocket;

import io.netty.handler.ssl.SslContext;

import java.io.File;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Produces {@link SslContext} from private key and certificate paths.
 */
@Deprecated
public class SslContextFactory implements FactoryBean<SslContext> {
    private final String certPath;
    private final String keyPath;

    @Autowired
    public SslContextFactory(String certPath, String keyPath) {
        this.certPath = certPath;
        this.keyPath = keyPath;
    }

    @Override
    public SslContext getObject() throws Exception {
        // An empty path on either side turns TLS off: Spring receives null rather than a context,
        // and no file is read.
        if (keyPath.isEmpty() || certPath.isEmpty())
            return null;
        File cert = new File(certPath);
        File key = new File(keyPath);
        return SslContext.newServerContext(cert, key);
    }

    @Override
    public Class<?> getObjectType() {
        return SslContext.class;
    }

    @Override
    public boolean isSingleton() {
        // Declared singleton, so Spring may keep and reuse the first context built here.
        return true;
    }
}
