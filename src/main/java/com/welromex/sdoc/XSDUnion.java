/*
 * Collects the member types of a union simple type onto the given SimpleTypeDefinition. It first
 * takes the QNames listed in memberTypes, then the anonymous types built from simpleType children,
 * and counts both sources to require at least one member.
 */
package com.welromex.sdoc;

import com.welromex.schema.TypeReference;

import java.util.Iterator;
import java.util.StringTokenizer;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:union element: the member types of a union type, named in memberTypes or defined in
 * simpleType children.
 */

public class XSDUnion extends SchemaElement {

    public void defineSimpleType(SimpleTypeDefinition type) throws SchemaException {
        checkAttributes("memberTypes", "");
        int members = 0;
        // An absent memberTypes is treated as an empty list, so only simpleType children then
        // count.
        StringTokenizer tok = new StringTokenizer(attr("memberTypes") == null ? "" : attr("memberTypes"));
        while (tok.hasMoreTokens()) {
            // Each name is resolved against the in-scope namespaces and masked to its fingerprint,
            // which drops the prefix part of the name code.
            type.addMemberTypeReference(new TypeReference(resolveQName(tok.nextToken()) & NamePool.FP_MASK, getConfig(), this));
            members++;
        }
        for (Iterator iter = children("simpleType").iterator(); iter.hasNext();) {
            type.addMemberTypeReference(makeTypeReference(null, ((XSDSimpleType)iter.next()).makeType(false)));
            members++;
        }
        // members counts both sources; for example, memberTypes="a b" plus one simpleType child
        // gives 3.
        if (members == 0) {
            error("xs:union must have at least one member type");
        }
    }
}
