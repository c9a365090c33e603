/*
 * Builds the item type of a list simple type from an xs:list element, taking it from the itemType
 * attribute or from an inline xs:simpleType child, and stores it on the SimpleTypeDefinition
 * passed in.
 */
package com.welromex.sdoc;

import com.welromex.schema.TypeReference;

import java.util.Iterator;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:list element: the item type of a list type.
 */

public class XSDList extends SchemaElement {

    public void defineSimpleType(SimpleTypeDefinition type) throws SchemaException {
        checkAttributes("itemType", "");
        SchemaType inline = null;
        // Each simpleType child is built in turn, and each one overwrites inline, so the last
        // child is the one used.
        for (Iterator iter = children("simpleType").iterator(); iter.hasNext();) {
            inline = ((XSDSimpleType)iter.next()).makeType(false);
        }
        TypeReference item = makeTypeReference(attr("itemType"), inline);
        if (item == null) {
            error("xs:list must have an itemType attribute or a simpleType child");
        }
        type.setItemTypeReference(item);
    }
}
