/*
 * Mutable request bean carrying a name, a ServiceRole, a base URL, a reference id, a project limit
 * and a release tag. The deprecated default-service flag can still be set and read through its
 * accessors, and the role's integer code comes from ServiceRole.
 */
package com.belnovik.fluo.radio.manager;

public class RegisterServiceRQ {

    /**
     * Public string constant; no method in this class reads it.
     */
    public static final String SERVER_IP_TAG = "server.ip";

    private String name;

    private ServiceRole role;

    private String baseUrl;

    private String referenceId;

    /**
     * Primitive, so it reads 0 when never set.
     */
    private int projectsLimit;

    private boolean defaultService;

    /**
     * Plain text with no format checks here.
     */
    private String releaseTag;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ServiceRole getRole() {
        return role;
    }

    public void setRole(ServiceRole role) {
        this.role = role;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public int getProjectsLimit() {
        return projectsLimit;
    }

    public void setProjectsLimit(int projectsLimit) {
        this.projectsLimit = projectsLimit;
    }

    @Deprecated
    public boolean isDefaultService() {
        return defaultService;
    }

    @Deprecated
    public void setDefaultService(boolean defaultService) {
        this.defaultService = defaultService;
    }

    public String getReleaseTag() {
        return releaseTag;
    }

    public void setReleaseTag(String releaseTag) {
        this.releaseTag = releaseTag;
    }
}
