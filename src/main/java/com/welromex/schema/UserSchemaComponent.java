/*
 * Compiler hooks for user-defined components: fixup resolves references, validate checks schema
 * constraints, and lookForCycles is given a Stack of references.
 */
package com.welromex.schema;

import java.util.Stack;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A schema component defined in a user-written schema.
 */

public interface UserSchemaComponent extends SchemaComponent {

    public boolean fixup(SchemaCompiler compiler) throws SchemaException;

    public boolean validate(SchemaCompiler compiler) throws SchemaException;

    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException;
}
