/*
 * Applies an xs:extension or xs:restriction element to the type being built. For a complex type it
 * records the base reference and the derivation method, then hands the particle, attribute and
 * assert children to addTypeContent. Inside simpleContent, a restriction also computes the simple
 * content type from an inline simpleType and any facets. For a simple type it adds facets and
 * takes the base from the base attribute or an inline simpleType. Which children are allowed
 * depends on both the kind of content and the kind of derivation.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaTypeImpl;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An xs:extension or xs:restriction element, in a complex type or (restriction only) in a simple
 * type.
 */

public class XSDDerivation extends SchemaElement {

    /**
     * The facet element names, spliced into both children filters below, so simple type
     * restrictions and simpleContent restrictions accept the same facets.
     */
    static final String FACETS = "length minLength maxLength pattern enumeration whiteSpace " +
            "maxInclusive maxExclusive minInclusive minExclusive totalDigits fractionDigits";

    /**
     * Define a complex type derived from its base
     * @param simple true within xs:simpleContent
     */

    public void defineComplexType(UserComplexType type, boolean simple) throws SchemaException {
        boolean extension = getLocalPart().equals("extension");
        checkAttributes("base", "base");
        String attributes = "attribute attributeGroup anyAttribute assert";
        // Complex content allows particles and attributes; a simpleContent extension allows only
        // attributes; a simpleContent restriction also allows an inline simpleType and facets, for
        // example xs:maxLength.
        List content = children(!simple ? "group all choice sequence " + attributes :
                extension ? attributes : "simpleType " + FACETS + ' ' + attributes);
        // The base is held as a fingerprint and reused below for the content type reference.
        int base = resolveQName(attr("base")) & NamePool.FP_MASK;
        type.setBaseTypeReference(new TypeReference(base, getConfig(), this));
        type.setDerivationMethod(extension ? SchemaTypeImpl.DERIVE_BY_EXTENSION : SchemaTypeImpl.DERIVE_BY_RESTRICTION);
        type.setRestriction(!extension);
        if (simple && !extension) {
            // the simple content type: the simpleType child, restricted by any facets; with facets
            // and no simpleType, a restriction of the content type of the base
            SimpleTypeDefinition restricted = null;
            SchemaType inline = null;
            for (Iterator iter = content.iterator(); iter.hasNext();) {
                Object child = iter.next();
                if (child instanceof XSDSimpleType) {
                    inline = ((XSDSimpleType)child).makeType(false);
                } else if (child instanceof XSDFacet) {
                    // The facet-holding type is created only when a first facet appears, so a
                    // restriction without facets leaves restricted null and skips the wrapping
                    // below.
                    if (restricted == null) {
                        restricted = new SimpleTypeDefinition(getConfig(), this);
                        nameType(restricted, false);
                    }
                    restricted.addFacet(((XSDFacet)child).makeFacet());
                }
            }
            // The null check below covers the case of no inline simpleType child.
            TypeReference contentType = makeTypeReference(null, inline);
            if (restricted != null) {
                if (contentType == null) {
                    // Anonymous reference to the base whose target is the simple content type. If
                    // the base resolves to a complex type, getTarget returns that type's simple
                    // content type instead, so the facets restrict it; for example, a base with
                    // simpleContent of xs:string gives facets on xs:string.
                    contentType = new TypeReference(base, getConfig(), this) {
                        // Resolving the base alone is not enough when it is a complex type, so its
                        // chain of base types is resolved too. The walk stops at the first base
                        // that is not a complex type or cannot yet be resolved.
                        public void tryToResolve(SchemaCompiler compiler) {
                            // the bases of a complex type are resolved down to the simple type
                            // from which its content type comes
                            super.tryToResolve(compiler);
                            SchemaComponent t = (isResolved() ? super.getTarget() : null);
                            while (t instanceof UserComplexType) {
                                TypeReference ref = ((UserComplexType)t).getBaseTypeReference();
                                ref.tryToResolve(compiler);
                                t = (ref.isResolved() ? ref.getTarget() : null);
                            }
                        }
                        public SchemaComponent getTarget() {
                            SchemaComponent target = super.getTarget();
                            SimpleType content = (target instanceof UserComplexType ?
                                    ((UserComplexType)target).getSimpleContentType() : null);
                            return (content == null ? target : content);
                        }
                    };
                }
                restricted.setBaseTypeReference(contentType);
                restricted.setDerivationMethod(SchemaTypeImpl.DERIVE_BY_RESTRICTION);
                // The content type becomes a reference to the anonymous restricted type, whose
                // base is either the inline type or the base's content type.
                contentType = makeTypeReference(null, restricted);
            }
            // When there is neither an inline type nor a facet, no content type reference is set
            // here.
            if (contentType != null) {
                type.setSimpleContentTypeReference(contentType);
            }
        }
        // This runs for every derivation, so attributes and asserts are added for both extension
        // and restriction, and for both simple and complex content.
        addTypeContent(type, content);
    }

    /**
     * Define a simple type as a restriction of its base, by facets
     */

    public void defineSimpleType(SimpleTypeDefinition type) throws SchemaException {
        // base is optional here because an inline simpleType can stand in for it; the check below
        // requires one of the two.
        checkAttributes("base", "");
        SchemaType inline = null;
        Iterator iter = children("simpleType " + FACETS).iterator();
        while (iter.hasNext()) {
            Object child = iter.next();
            if (child instanceof XSDSimpleType) {
                // As in the simpleContent case, only the last simpleType child is kept.
                inline = ((XSDSimpleType)child).makeType(false);
            } else {
                // Facets go onto the type being defined itself, unlike the simpleContent case,
                // which creates an anonymous type to hold them.
                type.addFacet(((XSDFacet)child).makeFacet());
            }
        }
        TypeReference base = makeTypeReference(attr("base"), inline);
        if (base == null) {
            error("xs:restriction must have a base attribute or a simpleType child");
        }
        type.setBaseTypeReference(base);
        type.setDerivationMethod(SchemaTypeImpl.DERIVE_BY_RESTRICTION);
    }
}
