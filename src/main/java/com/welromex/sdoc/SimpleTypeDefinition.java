package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.UserSchemaComponent;
import com.welromex.schema.UserSimpleType;

import java.util.Stack;

import net.sf.saxon.type.SchemaException;

/**
 * A simple type definition under construction; once fixed up it gives the UserSimpleType.
 */

public class SimpleTypeDefinition implements UserSchemaComponent {

    public int getFingerprint() {
        throw new UnsupportedOperationException();
    }

    public UserSimpleType getSimpleType() {
        throw new UnsupportedOperationException();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public int getValidationStatus() {
        throw new UnsupportedOperationException();
    }
}
