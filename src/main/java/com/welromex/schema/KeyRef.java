package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaException;

/**
 * An identity constraint defined with xs:keyref, referring to a key or unique constraint.
 */

public class KeyRef extends IdentityConstraint {

    private NameReference refer;

    public KeyRef(SchemaAwareConfiguration config, SourceLocator locator) {
        super(config, locator);
    }

    public void setReferFingerprint(int fingerprint) {
        refer = new NameReference(SymbolSpace.IDENTITY_CONSTRAINT, fingerprint, getConfiguration(), this);
    }

    /**
     * Get the constraint named by the refer attribute, or null if it is not (yet) resolved
     */

    public IdentityConstraint getReferencedConstraint() {
        return (refer != null && refer.isResolved() ? (IdentityConstraint)refer.getTarget() : null);
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        boolean ok = (refer == null || PreparedSchema.validateReference(refer, compiler) != null);
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }
}
