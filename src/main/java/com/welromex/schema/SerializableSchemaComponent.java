package com.welromex.schema;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;

/**
 * A schema component that can be exported through a SchemaModelSerializer.
 */

public interface SerializableSchemaComponent extends SchemaComponent {

    public void serialize(SchemaModelSerializer serializer) throws XPathException;
}
