/*
 * Builds element declarations and element particles from xs:element. A top-level element gives a
 * global ElementDecl with its substitution group head and its abstract and final settings. An
 * element inside a content model gives an ElementParticle that either names a global element by
 * ref or owns a local declaration. Both paths share makeDeclaration, which sets the inline type,
 * identity constraints, nillable, block and value constraint. Element particles and identity
 * constraints are also registered with the prepared schema.
 */
package com.welromex.sdoc;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.Particle;

import java.util.Iterator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:element: a global element declaration, or a particle in a content model that declares a
 * local element or refers to a global one.
 */

public class XSDElement extends SchemaElement {

    public ElementDecl makeGlobalDeclaration() throws SchemaException {
        checkAttributes("name type substitutionGroup default fixed nillable abstract block final", "name");
        ElementDecl decl = makeDeclaration(true);
        String head = attr("substitutionGroup");
        if (head != null) {
            // The head is held as a fingerprint; the element it names is not looked up here.
            decl.setSubstitutionGroupHead(resolveQName(head) & NamePool.FP_MASK);
        }
        decl.setAbstract(booleanAttr("abstract", false));
        decl.setFinal(derivationSet("final", "extension restriction", getSchema().getFinalDefault() & 3));
        return decl;
    }

    /**
     * Make the particle: a reference to a global element (resolved at fixup) or a local declaration.
     * The particle is registered with the schema so that it is fixed up.
     */

    protected Particle makeParticle() throws SchemaException {
        ElementParticle particle = new ElementParticle(getConfig(), this);
        String ref = attr("ref");
        if (ref != null) {
            checkAttributes("ref minOccurs maxOccurs", "ref");
            children("");
            // Unlike the other references in this package, the full resolved name code is stored,
            // not one masked to its fingerprint.
            particle.setNameCode(resolveQName(ref));
        } else {
            checkAttributes("name type minOccurs maxOccurs default fixed nillable block form", "name");
            particle.setReference(makeDeclaration(false));
        }
        // Occurrences are read after either branch, since both the ref form and the local form
        // accept minOccurs and maxOccurs.
        setOccurrences(particle);
        getPreparedSchema().addComponent(particle);
        return particle;
    }

    private ElementDecl makeDeclaration(boolean global) throws SchemaException {
        XSDSchema schema = getSchema();
        ElementDecl decl = new ElementDecl(getConfig(), this);
        // A global element is always qualified; a local one only when the schema reports element
        // form as qualified.
        decl.setNameCode(makeDeclarationName(global || schema.isElementFormQualified()));
        decl.setGlobal(global);
        SchemaType inline = null;
        Iterator iter = children("simpleType complexType key keyref unique").iterator();
        while (iter.hasNext()) {
            SchemaElement child = (SchemaElement)iter.next();
            if (child instanceof XSDSimpleType) {
                inline = ((XSDSimpleType)child).makeType(false);
            } else if (child instanceof XSDComplexType) {
                inline = ((XSDComplexType)child).makeType(false);
            } else {
                // Each identity constraint is attached both to this declaration and to the
                // prepared schema.
                IdentityConstraint constraint = ((XSDIdentityConstraint)child).makeConstraint();
                decl.addIdentityConstraint(constraint);
                getPreparedSchema().addIdentityConstraint(constraint);
            }
        }
        decl.setTypeReference(makeTypeReference(attr("type"), inline));
        decl.setNillable(booleanAttr("nillable", false));
        // block also accepts substitution, and the schema's blockDefault is passed without the
        // mask with 3 that is used for final.
        decl.setBlock(derivationSet("block", "extension restriction substitution", schema.getBlockDefault()));
        // Having both default and fixed is reported before either value is copied onto the
        // declaration.
        if (attr("default") != null && attr("fixed") != null) {
            error("An element declaration must not have both a default and a fixed value");
        }
        if (attr("default") != null) {
            decl.setDefaultValue(attr("default"));
        }
        if (attr("fixed") != null) {
            decl.setFixedValue(attr("fixed"));
        }
        return decl;
    }
}
