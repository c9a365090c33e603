/*
 * Checks each attribute of an element against its attribute group: a declared use, then the
 * wildcard, otherwise a rejection. Each attribute is passed on with its resulting type annotation.
 * Each name seen is recorded, so that startContent can report missing required attributes and emit
 * defaults before forwarding startContent.
 */
package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;

import java.util.Iterator;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;

/**
 * The base of the element validators that check attributes against an attribute group: the
 * combined attribute uses and wildcard of the element's type. Each attribute is annotated with
 * the fingerprint of its simple type; missing required attributes are reported and default and
 * fixed values are added when the attribute list ends.
 */

public abstract class AttributeValidator extends ContentValidator {

    /**
     * Null for an element of a simple type, which allows no attributes
     */
    private AttributeGroupDecl group;
    /**
     * Holds the fingerprints of attributes present on the current element, which startContent uses
     * to find the missing ones; nothing in this class clears it.
     */
    private IntHashSet attributesSeen = new IntHashSet(10);

    public void setAttributeGroup(AttributeGroupDecl group) {
        this.group = group;
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // xsi: attributes skip the group check and are passed on with their type code unchanged.
        if (!isXSI(nameCode)) {
            int fp = nameCode & NamePool.FP_MASK;
            // The name is recorded before it is checked, so an attribute that fails validation
            // still counts as present and suppresses the required-attribute error or default for
            // that name.
            attributesSeen.add(fp);
            AttributeUse use = (group == null ? null : group.getAttributeUse(fp));
            AttributeWildcard wildcard;
            try {
                // The wildcard lookup can throw SchemaException, which is rethrown as
                // XPathException to fit the receiver's signature.
                wildcard = (group == null ? null : group.getAttributeWildcard(null));
            } catch (SchemaException e) {
                throw new XPathException(e);
            }
            if (use != null && !use.isProhibited()) {
                AttributeDecl decl = use.getAttributeDeclaration();
                typeCode = checkAttribute(nameCode, value, locationId, decl, "strict");
                String fixed = use.getFixedValue();
                // The fixed value is compared only when checkAttribute did not return
                // xs:untypedAtomic, and the comparison is between typed values rather than
                // strings.
                if (fixed != null && typeCode != StandardNames.XS_UNTYPED_ATOMIC) {
                    SimpleType type = decl.getSimpleType();
                    NameChecker checker = getConfiguration().getNameChecker();
                    if (!sameValue(type.getTypedValue(value, namespaceResolver, checker),
                            type.getTypedValue(fixed, namespaceResolver, checker))) {
                        invalid("The value " + Err.wrap(value, Err.VALUE) + " of attribute " +
                                Err.wrap(decl.getDisplayName(), Err.ATTRIBUTE) + " does not match the fixed value " +
                                Err.wrap(fixed, Err.VALUE), "cvc-au", "1", locationId);
                    }
                }
            } else if (use == null && wildcard != null &&
                    wildcard.getWildcard().matches(getNamePool().getURI(nameCode))) {
                // Reached only when there is no use for the name, so a prohibited use falls
                // through to the rejection below even if the wildcard would match it.
                typeCode = checkAttribute(nameCode, value, locationId, null, wildcard.getWildcard().getProcessContents());
            } else {
                invalid("Attribute " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) +
                        " is not allowed on " + getContainingElementName(), "cvc-complex-type", "3.2", locationId);
                // A rejected attribute is still passed on, annotated as xs:untypedAtomic.
                typeCode = StandardNames.XS_UNTYPED_ATOMIC;
            }
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
     * The attribute list is complete: check the required attributes and add the defaults
     */

    public void startContent() throws XPathException {
        // With a null group (an element of a simple type), nothing is checked or added.
        if (group != null) {
            Iterator iter = group.getAttributeUses();
            while (iter.hasNext()) {
                AttributeUse use = (AttributeUse)iter.next();
                // Attributes that are present or prohibited need neither a default nor an error.
                if (use.isProhibited() || attributesSeen.contains(use.getFingerprint())) {
                    continue;
                }
                AttributeDecl decl = use.getAttributeDeclaration();
                // A default value takes precedence over a fixed one; when neither exists, nothing
                // is added.
                String value = (use.getDefaultValue() != null ? use.getDefaultValue() : use.getFixedValue());
                if (use.isRequired()) {
                    invalid("Required attribute " + Err.wrap(decl.getDisplayName(), Err.ATTRIBUTE) + " is missing from " +
                            getContainingElementName(), "cvc-complex-type", "4", getContainingElementLocationId());
                } else if (value != null) {
                    // Defaults are annotated with the declaration's simple-type fingerprint and
                    // sent before startContent is forwarded, so the next receiver sees them as
                    // part of the attribute list.
                    nextReceiver.attribute(decl.getNameCode(), decl.getSimpleType().getFingerprint(), value,
                            getContainingElementLocationId(), 0);
                }
            }
        }
        nextReceiver.startContent();
    }
}
