package com.welromex.validate;

import com.welromex.schema.ElementDecl;

/**
 * Checks the identity constraints (key, keyref, unique) of a document as it passes.
 */

public class ConstraintChecker extends ValidatingFilter {

    public void setElementDeclaration(ElementDecl decl) {
        throw new UnsupportedOperationException();
    }
}
