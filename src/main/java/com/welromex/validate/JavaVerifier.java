package com.welromex.validate;

import java.io.BufferedReader;

/**
 * The licence verifier for the Java platform. This build holds no key with which a licence
 * could be verified, so it grants no feature: every schema-aware operation is refused.
 */

public class JavaVerifier implements PlatformVerifier {

    /**
     * The key is read but cannot be verified, so it grants nothing.
     */

    public void supplyLicenseKey(BufferedReader reader) {
        try {
            while (reader.readLine() != null) {
                // the text is consumed and ignored
            }
        } catch (java.io.IOException e) {
            // an unreadable key grants nothing either
        }
    }

    public String getFeature(String name) {
        return null;
    }

    public void loadLicense() throws Exception {
        throw new Exception("No license file found");
    }

    public void displayLicenseMessage() {
        System.err.println("This product is unlicensed: schema-aware processing is not available");
    }
}
