/*
 * An identity constraint created by xs:unique, adding nothing beyond the inherited
 * IdentityConstraint except its class.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

/**
 * An identity constraint defined with xs:unique.
 */

public class Unique extends IdentityConstraint {

    public Unique(SchemaAwareConfiguration config, SourceLocator locator) {
        super(config, locator);
    }
}
