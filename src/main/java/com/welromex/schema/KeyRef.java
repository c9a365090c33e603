package com.welromex.schema;

import javax.xml.transform.SourceLocator;
import com.welromex.validate.SchemaAwareConfiguration;

/**
 * An identity constraint defined with xs:keyref.
 */

public class KeyRef extends IdentityConstraint {

    public KeyRef(SchemaAwareConfiguration config, SourceLocator locator) {
        throw new UnsupportedOperationException();
    }

    public void setReferFingerprint(int fingerprint) {
        throw new UnsupportedOperationException();
    }

    public IdentityConstraint getReferencedConstraint() {
        throw new UnsupportedOperationException();
    }
}
