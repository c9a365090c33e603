/*
 * Builds a SimpleTypeDefinition from an xs:simpleType element. It names the type when it is
 * global, sets final prohibitions that fall back to the schema's finalDefault, and hands the same
 * type object to its single restriction, list or union child, which fills in the variety.
 */
package com.welromex.sdoc;

import java.util.List;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:simpleType: a global (named) or local (anonymous) simple type definition.
 */

public class XSDSimpleType extends SchemaElement {

    public SimpleTypeDefinition makeType(boolean global) throws SchemaException {
        // A global type must have a name and may also have final; a local type takes neither.
        checkAttributes(global ? "name final" : "", global ? "name" : "");
        SimpleTypeDefinition type = new SimpleTypeDefinition(getConfig(), this);
        nameType(type, global);
        // final keywords: restriction 1, union 4, list 8
        type.setFinalProhibitions(derivationSet("final", "restriction list union", getSchema().getFinalDefault() & 13));
        List variety = children("restriction list union");
        // Exactly one derivation child is required; with zero or with two, the error is reported
        // and no child defines the variety.
        if (variety.size() != 1) {
            error("xs:simpleType must contain one xs:restriction, xs:list or xs:union");
        } else if (variety.get(0) instanceof XSDDerivation) {
            ((XSDDerivation)variety.get(0)).defineSimpleType(type);
        } else if (variety.get(0) instanceof XSDList) {
            ((XSDList)variety.get(0)).defineSimpleType(type);
        } else {
            ((XSDUnion)variety.get(0)).defineSimpleType(type);
        }
        return type;
    }
}
