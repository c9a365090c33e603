/*
 * Builds an xs:key, xs:keyref or xs:unique constraint. The local name picks the class, the name
 * attribute becomes a qualified name, and a keyref also records the fingerprint of the constraint
 * it refers to. The children must be one xs:selector followed by one or more xs:field. Each child
 * is turned into a Selection stored with its XPath text, the first as the selector and the rest as
 * fields.
 */
package com.welromex.sdoc;

import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Selection;
import com.welromex.schema.Unique;

import java.util.List;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:key, xs:keyref or xs:unique identity constraint.
 */

public class XSDIdentityConstraint extends SchemaElement {

    public IdentityConstraint makeConstraint() throws SchemaException {
        String kind = getLocalPart();
        boolean keyref = kind.equals("keyref");
        // refer is allowed, and required, only on keyref.
        checkAttributes(keyref ? "name refer" : "name", keyref ? "name refer" : "name");
        IdentityConstraint constraint = (kind.equals("key") ? new Key(getConfig(), this) :
                keyref ? new KeyRef(getConfig(), this) : (IdentityConstraint)new Unique(getConfig(), this));
        constraint.setNameCode(makeDeclarationName(true));
        if (keyref && attr("refer") != null) {
            ((KeyRef)constraint).setReferFingerprint(resolveQName(attr("refer")) & NamePool.FP_MASK);
        }
        List content = children("selector field");
        // For example, a lone selector, or a field in first place, fails here and returns the
        // constraint with no selector or fields.
        if (content.size() < 2 || !(((XSDXPath)content.get(0)).isSelector())) {
            error(getDisplayName() + " must contain one xs:selector followed by one or more xs:field");
            return constraint;
        }
        for (int i = 0; i < content.size(); i++) {
            XSDXPath path = (XSDXPath)content.get(i);
            // Catches a second xs:selector after the first, as in selector, field, selector.
            if (path.isSelector() != (i == 0)) {
                error(getDisplayName() + " must contain one xs:selector followed by one or more xs:field");
            }
            Selection selection = path.makeSelection();
            if (i == 0) {
                constraint.setSelector(selection, path.getXPath());
            } else {
                constraint.addField(selection, path.getXPath());
            }
        }
        return constraint;
    }
}
