package com.valtavo.app.AllowedApps;

/**
 * One row of the allowed apps table; enabled holds the text "true" or "false".
 */
public class AppsListPojo {
    private String package_name;
    /**
     * Stored as text. The list screen compares it with "true", so null reads as disabled.
     */
    private String enabled;

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }
}
