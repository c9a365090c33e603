package com.welromex.schema;

import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * Thrown when a reference to a schema component is used before it has been resolved.
 */

public class UnresolvedReferenceExceptionImpl extends UnresolvedReferenceException {

    public UnresolvedReferenceExceptionImpl(ComponentReference ref) {
        super("Unresolved reference to " + SymbolSpace.getSymbolSpaceName(ref.getSymbolSpace()) +
                " at line " + ref.getLineNumber());
    }
}
