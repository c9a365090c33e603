package com.welromex.schema;

import javax.xml.transform.SourceLocator;
import com.welromex.validate.SchemaAwareConfiguration;

/**
 * A reference to a named attribute group from a complex type or another attribute group.
 */

public class AttributeGroupReference {

    public AttributeGroupReference(SchemaAwareConfiguration config, SourceLocator locator, int fingerprint) {
        throw new UnsupportedOperationException();
    }
}
