package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * The use of an attribute declaration in a complex type or attribute group: either a local
 * declaration, or a reference to a global one.
 */

public class AttributeUse extends SchemaStructure {

    private AttributeDecl declaration;
    private NameReference reference;
    private boolean required = false;
    private boolean prohibited = false;
    private String defaultValue;
    private String fixedValue;

    public AttributeUse(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public void setAttributeDeclaration(AttributeDecl declaration) {
        this.declaration = declaration;
    }

    /**
     * Refer to a global attribute declaration, resolved at fixup
     */

    public void setReference(int fingerprint) {
        reference = new NameReference(SymbolSpace.ATTRIBUTE, fingerprint, getConfiguration(), this);
    }

    public AttributeDecl getAttributeDeclaration() {
        if (declaration == null && reference != null && reference.isResolved()) {
            declaration = (AttributeDecl)reference.getTarget();
        }
        return declaration;
    }

    /**
     * Get the attribute declaration, failing if the reference has not been resolved
     */

    public SchemaComponent getTarget() {
        return (getAttributeDeclaration() != null ? declaration : reference.getTarget());
    }

    public int getFingerprint() {
        return (declaration != null ? declaration.getFingerprint() : reference.getFingerprint());
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isRequired() {
        return required;
    }

    public void setProhibited(boolean prohibited) {
        this.prohibited = prohibited;
    }

    public boolean isProhibited() {
        return prohibited;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public void setFixedValue(String value) {
        fixedValue = value;
    }

    /**
     * Get the default value: that of the use, else that of the declaration
     */

    public String getDefaultValue() {
        if (defaultValue != null || fixedValue != null || getAttributeDeclaration() == null) {
            return defaultValue;
        }
        return declaration.getDefaultValue();
    }

    /**
     * Get the fixed value: that of the use, else that of the declaration
     */

    public String getFixedValue() {
        if (defaultValue != null || fixedValue != null || getAttributeDeclaration() == null) {
            return fixedValue;
        }
        return declaration.getFixedValue();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (declaration == null && PreparedSchema.validateReference(reference, compiler) == null) {
            return false;
        }
        return getAttributeDeclaration().fixup(compiler);
    }

    /**
     * Validate the use: the declaration, and the use's own value constraint, which must be valid
     * for the type, must not be a default on a required attribute, and must repeat the fixed value
     * of the declaration if it has one
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (getValidationStatus() != SchemaComponent.UNVALIDATED) {
            return getValidationStatus() != SchemaComponent.INVALID;
        }
        AttributeDecl decl = getAttributeDeclaration();
        if (decl == null && !fixup(compiler)) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }
        decl = getAttributeDeclaration();
        boolean ok = decl.validate(compiler);
        String name = Err.wrap(decl.getDisplayName());
        if (defaultValue != null && fixedValue != null) {
            compiler.error("The use of attribute " + name + " cannot have both a default and a fixed value", this);
            ok = false;
        } else if (defaultValue != null && required) {
            compiler.error("Attribute " + name + " has a default value, so it must be optional", this);
            ok = false;
        } else if (ok) {
            ok = decl.checkValue(compiler, defaultValue, "default") && decl.checkValue(compiler, fixedValue, "fixed");
            if (ok && decl.getFixedValue() != null && (defaultValue != null ||
                    (fixedValue != null && !decl.isSameValue(fixedValue, decl.getFixedValue())))) {
                compiler.error("Attribute " + name + " is declared with a fixed value, which its use must not change", this);
                ok = false;
            }
        }
        setValidationStatus(ok ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        return ok;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attributeUse");
        serializer.emitAttribute("use", prohibited ? "prohibited" : (required ? "required" : "optional"));
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        if (defaultValue != null) {
            serializer.emitAttribute("default", defaultValue);
        }
        if (fixedValue != null) {
            serializer.emitAttribute("fixed", fixedValue);
        }
        serializer.endElement();
    }
}
