package com.welromex.schema;

import java.util.List;
import net.sf.saxon.type.SchemaException;

/**
 * An identity constraint: xs:key, xs:keyref or xs:unique.
 */

public abstract class IdentityConstraint extends SchemaStructure implements UserSchemaComponent {

    public int getFingerprint() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void setNameCode(int nameCode) {
        throw new UnsupportedOperationException();
    }

    public void setSelector(Selection selector, String xpath) {
        throw new UnsupportedOperationException();
    }

    public Selection getSelector() {
        throw new UnsupportedOperationException();
    }

    public void addField(Selection field, String xpath) {
        throw new UnsupportedOperationException();
    }

    public List getFields() {
        throw new UnsupportedOperationException();
    }
}
