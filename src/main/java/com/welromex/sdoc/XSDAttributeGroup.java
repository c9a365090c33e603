/*
 * Builds attribute group definitions and references from xs:attributeGroup. A definition takes a
 * qualified name and hands each attribute, attributeGroup and anyAttribute child to
 * addAttributeContent. A reference holds only the fingerprint of its ref QName.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeGroupReference;

import java.util.Iterator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:attributeGroup: a global attribute group definition, or a reference to one.
 */

public class XSDAttributeGroup extends SchemaElement {

    public AttributeGroupDecl makeDefinition() throws SchemaException {
        checkAttributes("name", "name");
        AttributeGroupDecl group = new AttributeGroupDecl(getConfig());
        group.setLocator(this);
        group.setNameCode(makeDeclarationName(true));
        // Children are added in document order, so the group's content follows their order in the
        // schema document.
        Iterator iter = children("attribute attributeGroup anyAttribute").iterator();
        while (iter.hasNext()) {
            addAttributeContent(group, (SchemaElement)iter.next());
        }
        return group;
    }

    public AttributeGroupReference makeReference() throws SchemaException {
        checkAttributes("ref", "ref");
        children("");
        return new AttributeGroupReference(getConfig(), this, resolveQName(attr("ref")) & NamePool.FP_MASK);
    }
}
