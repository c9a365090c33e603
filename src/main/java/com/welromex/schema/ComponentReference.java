package com.welromex.schema;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaComponent;

/**
 * A reference from one schema component to another, by name, resolved when the schema is fixed up.
 */

public interface ComponentReference extends SourceLocator {

    public void tryToResolve(SchemaCompiler compiler);

    public boolean isResolved();

    public SchemaComponent getTarget();

    public int getSymbolSpace();

    public int getFingerprint();
}
