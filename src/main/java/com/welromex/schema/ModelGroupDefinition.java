package com.welromex.schema;

import javax.xml.transform.SourceLocator;
import com.welromex.validate.SchemaAwareConfiguration;
import net.sf.saxon.type.SchemaException;

/**
 * A named model group definition (a global xs:group).
 */

public class ModelGroupDefinition extends ModelGroup implements UserSchemaComponent {

    public int getFingerprint() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public boolean isSameGroup(ModelGroupDefinition other) {
        throw new UnsupportedOperationException();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public ModelGroupDefinition(SchemaAwareConfiguration config, SourceLocator locator) {
        throw new UnsupportedOperationException();
    }

    public void setNameCode(int nameCode) {
        throw new UnsupportedOperationException();
    }
}
