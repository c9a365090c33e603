package com.welromex.schema;

import javax.xml.transform.SourceLocator;
import com.welromex.validate.SchemaAwareConfiguration;

/**
 * An identity constraint defined with xs:unique.
 */

public class Unique extends IdentityConstraint {

    public Unique(SchemaAwareConfiguration config, SourceLocator locator) {
        throw new UnsupportedOperationException();
    }
}
