package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference by name to a type definition, resolved when the schema is fixed up.
 */

public class TypeReference extends SchemaStructure implements ComponentReference {

    private int fingerprint;
    private SchemaComponent target;

    public TypeReference(int fingerprint, SchemaAwareConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        setConfiguration(config);
        setLocator(locator);
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int getSymbolSpace() {
        return SymbolSpace.TYPE;
    }

    public boolean isResolved() {
        return target != null;
    }

    public void setTarget(SchemaComponent target) {
        this.target = target;
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Resolve the reference: a built-in type, then the schema being compiled, then the
     * configuration's super-schema.
     */

    public void tryToResolve(SchemaCompiler compiler) {
        if (target == null) {
            target = BuiltInType.getSchemaType(fingerprint);
        }
        if (target == null) {
            target = compiler.getPreparedSchema().getSchemaType(fingerprint);
        }
        if (target == null) {
            target = compiler.getConfiguration().getSuperSchema().getSchemaType(fingerprint);
        }
    }

    /**
     * Resolve the reference, reporting it if it cannot be resolved, and fix up a user-defined
     * target
     */

    boolean fixup(SchemaCompiler compiler) throws SchemaException {
        SchemaComponent type = PreparedSchema.validateReference(this, compiler);
        if (type instanceof UserSchemaComponent) {
            return ((UserSchemaComponent)type).fixup(compiler);
        }
        return type != null;
    }

    /**
     * Get the referenced type; a simple type definition that has been built is replaced by the
     * simple type it built, so that callers see the same object as the schema's type table.
     */

    SchemaType getSchemaType() throws UnresolvedReferenceException {
        SchemaComponent t = getTarget();
        if (t instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)t).getSimpleType() != null) {
            return ((SimpleTypeDefinition)t).getSimpleType();
        }
        return (SchemaType)t;
    }
}
