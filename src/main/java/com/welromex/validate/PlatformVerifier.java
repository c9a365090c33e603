package com.welromex.validate;

import java.io.BufferedReader;

/**
 * Verifies the licence for schema-aware processing on one platform.
 */

public interface PlatformVerifier {

    public void supplyLicenseKey(BufferedReader reader);

    public String getFeature(String name);

    public void loadLicense() throws Exception;

    public void displayLicenseMessage();
}
