/*
 * Builds attribute declarations and attribute uses from an xs:attribute element. A top-level
 * element gives a global AttributeDecl. An element inside a type or attribute group gives an
 * AttributeUse, which either holds the fingerprint of a referenced global attribute or wraps a
 * local declaration. Both the global and the local declaration are built by the shared
 * makeDeclaration helper. Every path rejects having both default and fixed, and copies whichever
 * of the two is present onto the result.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;

import java.util.Iterator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:attribute: a global attribute declaration, or an attribute use in a complex type or
 * attribute group that declares a local attribute or refers to a global one.
 */

public class XSDAttribute extends SchemaElement {

    public AttributeDecl makeGlobalDeclaration() throws SchemaException {
        checkAttributes("name type default fixed", "name");
        AttributeDecl decl = makeDeclaration(true);
        checkValueConstraint();
        if (attr("default") != null) {
            decl.setDefaultValue(attr("default"));
        }
        if (attr("fixed") != null) {
            decl.setFixedValue(attr("fixed"));
        }
        return decl;
    }

    public AttributeUse makeUse() throws SchemaException {
        AttributeUse use = new AttributeUse(getConfig(), this);
        String ref = attr("ref");
        if (ref != null) {
            checkAttributes("ref use default fixed", "ref");
            children("");
            // Masking with NamePool.FP_MASK keeps only the fingerprint part of the resolved name
            // code, so the reference names the attribute without its prefix.
            use.setReference(resolveQName(ref) & NamePool.FP_MASK);
        } else {
            checkAttributes("name type use default fixed form", "name");
            use.setAttributeDeclaration(makeDeclaration(false));
        }
        // An absent use attribute counts as optional, so the default-value check below passes when
        // use is omitted.
        String u = (attr("use") == null ? "optional" : attr("use"));
        if (u.equals("required")) {
            use.setRequired(true);
        } else if (u.equals("prohibited")) {
            use.setProhibited(true);
        } else if (!u.equals("optional")) {
            error("The value of use must be optional, required or prohibited");
        }
        checkValueConstraint();
        if (attr("default") != null) {
            // Only an optional use may carry a default; for example, use="required" together with
            // default="x" is reported here.
            if (!u.equals("optional")) {
                error("An attribute with a default value must be optional");
            }
            use.setDefaultValue(attr("default"));
        }
        if (attr("fixed") != null) {
            use.setFixedValue(attr("fixed"));
        }
        return use;
    }

    private void checkValueConstraint() throws SchemaException {
        if (attr("default") != null && attr("fixed") != null) {
            error("An attribute declaration must not have both a default and a fixed value");
        }
    }

    private AttributeDecl makeDeclaration(boolean global) throws SchemaException {
        AttributeDecl decl = new AttributeDecl(getConfig(), this);
        // A global declaration is always namespace-qualified; a local one is qualified only when
        // the schema reports attribute form as qualified.
        decl.setNameCode(makeDeclarationName(global || getSchema().isAttributeFormQualified()));
        decl.setGlobal(global);
        SchemaType inline = null;
        // Every simpleType child is built, but only the last one built is kept as the inline type.
        Iterator iter = children("simpleType").iterator();
        while (iter.hasNext()) {
            inline = ((XSDSimpleType)iter.next()).makeType(false);
        }
        // Both the type attribute and the anonymous inline type are passed on; makeTypeReference
        // decides which one applies.
        decl.setTypeReference(makeTypeReference(attr("type"), inline));
        return decl;
    }
}
