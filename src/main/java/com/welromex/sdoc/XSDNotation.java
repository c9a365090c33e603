/*
 * Builds a Notation component from an xs:notation declaration after checking its attributes and
 * children, and copies the name and the public and system identifiers onto it.
 */
package com.welromex.sdoc;

import com.welromex.schema.Notation;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:notation declaration.
 */

public class XSDNotation extends SchemaElement {

    public Notation makeNotation() throws SchemaException {
        checkAttributes("name public system", "name");
        children("");
        // Either identifier alone is enough; the error arises only when both are absent.
        if (attr("public") == null && attr("system") == null) {
            error("xs:notation must have a public or a system attribute");
        }
        Notation notation = new Notation(getConfig(), this);
        notation.setNameCode(makeDeclarationName(true));
        notation.setNotationPublicId(attr("public"));
        notation.setNotationSystemId(attr("system"));
        return notation;
    }
}
