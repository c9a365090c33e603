/*
 * Resolves a reference made by symbol space and name fingerprint into a component, looking first
 * in the compiler's prepared schema and then in the configuration's super-schema. Callers need to
 * run tryToResolve before getTarget, since getTarget throws until a target has been found.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference by name to a global element, attribute, attribute group or identity constraint,
 * resolved against the schema being compiled and then the configuration's super-schema.
 */

class NameReference extends SchemaStructure implements ComponentReference {

    private int symbolSpace;
    private int fingerprint;
    /**
     * Stays null until a lookup succeeds; isResolved and getTarget both go by whether it is null.
     */
    private SchemaComponent target;

    NameReference(int symbolSpace, int fingerprint, SchemaAwareConfiguration config, SourceLocator locator) {
        this.symbolSpace = symbolSpace;
        this.fingerprint = fingerprint;
        setConfiguration(config);
        setLocator(locator);
    }

    public int getSymbolSpace() {
        return symbolSpace;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public boolean isResolved() {
        return target != null;
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Once target is set, both lookups are skipped, so repeated calls are harmless; if neither
     * schema holds the name, target stays null and a later call tries again.
     */
    public void tryToResolve(SchemaCompiler compiler) {
        if (target == null) {
            target = find(compiler.getPreparedSchema());
        }
        if (target == null) {
            target = find(compiler.getConfiguration().getSuperSchema());
        }
    }

    private SchemaComponent find(PreparedSchema schema) {
        switch (symbolSpace) {
            case SymbolSpace.ELEMENT:
                return schema.getElementDecl(fingerprint);
            case SymbolSpace.ATTRIBUTE:
                return schema.getAttributeDecl(fingerprint);
            case SymbolSpace.ATTRIBUTE_GROUP:
                return schema.getAttributeGroup(fingerprint);
            // Any symbol space other than the three above, whatever its value, is looked up as an
            // identity constraint.
            default:
                return schema.getIdentityConstraint(fingerprint);
        }
    }
}
