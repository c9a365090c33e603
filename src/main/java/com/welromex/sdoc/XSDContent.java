package com.welromex.sdoc;

import com.welromex.schema.UserComplexType;

import java.util.List;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:simpleContent or xs:complexContent element.
 */

public class XSDContent extends SchemaElement {

    /**
     * Define the content of a complex type
     * @param mixed the mixed attribute of the complex type, which complexContent may override
     */

    public void defineContent(UserComplexType type, boolean mixed) throws SchemaException {
        boolean simple = getLocalPart().equals("simpleContent");
        checkAttributes(simple ? "" : "mixed", "");
        type.setSimpleContent(simple);
        type.setComplexContent(!simple);
        type.setMixed(!simple && booleanAttr("mixed", mixed));
        List derivation = children("extension restriction");
        if (derivation.size() != 1) {
            error(getDisplayName() + " must contain one xs:extension or xs:restriction");
        } else {
            ((XSDDerivation)derivation.get(0)).defineComplexType(type, simple);
        }
    }
}
