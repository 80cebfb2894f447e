// Replacement for the maker's platform library class com.belnovik.streaming.mountpoint.DefaultHttpMountPoint: only the members Fluo calls.
package com.belnovik.streaming.mountpoint;

/**
 * A mount point that a source pushes to over HTTP, authenticated by user and password.
 */
public class DefaultHttpMountPoint extends MountPoint {

    private final String sourceUser;
    private final String sourcePassword;

    public DefaultHttpMountPoint(String path, String sourceUser, String sourcePassword) {
        super(path);
        this.sourceUser = sourceUser;
        this.sourcePassword = sourcePassword;
    }

    public String getSourcePassword() {
        return sourcePassword;
    }

    @Override
    public boolean authenticate(String user, String password) {
        return sourceUser.equals(user) && sourcePassword.equals(password);
    }
}
