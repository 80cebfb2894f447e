/*
 * Process-wide constants: the JSON media type, a secure flag taken from a system property, and the
 * application version. The version is read once from app.properties on the classpath when the
 * class initialises.
 */
package com.belnovik.fluo.box.util;

import com.google.common.io.Closeables;
import com.belnovik.fluo.box.FluoBox;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class Constants {

    private static final Logger LOGGER = LoggerFactory.getLogger(Constants.class);

	public static final String JSON = "application/json";
    /**
     * This is true unless the system property com.belnovik.box.secure is set to something other
     * than "true", compared ignoring case.
     */
    public static final boolean SECURE = Boolean.parseBoolean(System.getProperty("com.belnovik.box.secure", "true"));

    /**
     * Built during static initialisation, so a read failure in version() surfaces as an
     * ExceptionInInitializerError on first use of Constants.
     */
    public static final FluoBox.Manage.Version APP_VERSION = new FluoBox.Manage.Version(version());
    static {
        LOGGER.debug("AppVersion: {}", APP_VERSION);
    }

    private static String version() {
        InputStream inputStream = null;
        try {
            final ClassPathResource resource = new ClassPathResource("app.properties");
            final Properties p = new Properties();
            inputStream = resource.getInputStream();
            p.load(inputStream);

            // Null when app.properties lacks the application.version key, and that null goes into
            // the Version constructor.
            return p.getProperty("application.version");
        }
        catch (IOException e) { throw new RuntimeException("Could not read version from maven."); }
        finally { Closeables.closeQuietly(inputStream); }
    }

	private Constants() { }
}
