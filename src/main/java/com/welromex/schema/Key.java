package com.welromex.schema;

import javax.xml.transform.SourceLocator;
import com.welromex.validate.SchemaAwareConfiguration;

/**
 * An identity constraint defined with xs:key.
 */

public class Key extends IdentityConstraint {

    public Key(SchemaAwareConfiguration config, SourceLocator locator) {
        throw new UnsupportedOperationException();
    }
}
