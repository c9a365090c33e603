package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

/**
 * A reference to a named attribute group from a complex type or another attribute group.
 */

public class AttributeGroupReference extends NameReference {

    public AttributeGroupReference(SchemaAwareConfiguration config, SourceLocator locator, int fingerprint) {
        super(SymbolSpace.ATTRIBUTE_GROUP, fingerprint, config, locator);
    }
}
