/*
 * Turns an xs:complexType element into a UserComplexType. A global type may carry name, abstract,
 * block and final; a local type may carry only mixed. A simpleContent or complexContent child
 * takes over the definition through XSDContent. Otherwise the children are treated as the content
 * of a restriction of xs:anyType.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaTypeImpl;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import java.util.List;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:complexType: a global (named) or local (anonymous) complex type definition.
 */

public class XSDComplexType extends SchemaElement {

    public UserComplexType makeType(boolean global) throws SchemaException {
        checkAttributes(global ? "name abstract block final mixed" : "mixed", global ? "name" : "");
        XSDSchema schema = getSchema();
        UserComplexType type = new UserComplexType(getConfig(), this);
        nameType(type, global);
        type.setAbstract(booleanAttr("abstract", false));
        // block and final are passed the schema's blockDefault and finalDefault masked with 3, the
        // same mask used for final on element declarations.
        type.setBlock(derivationSet("block", "extension restriction", schema.getBlockDefault() & 3));
        type.setFinalProhibitions(derivationSet("final", "extension restriction", schema.getFinalDefault() & 3));
        boolean mixed = booleanAttr("mixed", false);
        List content = children("simpleContent complexContent group all choice sequence " +
                "attribute attributeGroup anyAttribute assert");
        // A simpleContent or complexContent child must come first and alone; mixed is passed on to
        // it, and complexContent may override it.
        if (!content.isEmpty() && content.get(0) instanceof XSDContent) {
            if (content.size() > 1) {
                // For example, complexContent followed by an xs:attribute fails here, since
                // attributes belong inside the extension or restriction.
                error("xs:simpleContent or xs:complexContent must be the only content of xs:complexType");
            }
            ((XSDContent)content.get(0)).defineContent(type, mixed);
        } else {
            // the shorthand for a restriction of xs:anyType with complex content
            type.setBaseTypeReference(new TypeReference(StandardNames.XS_ANY_TYPE, getConfig(), this));
            // With no content element, the children become the particles, attributes and asserts
            // of a restriction of xs:anyType, whose mixed flag comes straight from this element.
            type.setDerivationMethod(SchemaTypeImpl.DERIVE_BY_RESTRICTION);
            type.setComplexContent(true);
            type.setMixed(mixed);
            addTypeContent(type, content);
        }
        return type;
    }
}
