/*
 * An xs:key constraint: all of its behaviour is inherited, and only its class marks it as "key"
 * when serialized.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

/**
 * An identity constraint defined with xs:key.
 */

public class Key extends IdentityConstraint {

    public Key(SchemaAwareConfiguration config, SourceLocator locator) {
        super(config, locator);
    }
}
