package com.welromex.schema;

import javax.xml.transform.SourceLocator;
import com.welromex.validate.SchemaAwareConfiguration;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;

/**
 * An element declaration, global or local.
 */

public class ElementDecl extends SchemaStructure implements UserSchemaComponent, SchemaDeclaration, Term {

    public int getFingerprint() {
        throw new UnsupportedOperationException();
    }

    public int getNameCode() {
        throw new UnsupportedOperationException();
    }

    public String getTargetNamespace() {
        throw new UnsupportedOperationException();
    }

    public String getDisplayName() {
        throw new UnsupportedOperationException();
    }

    public SchemaType getType() {
        throw new UnsupportedOperationException();
    }

    public NodeTest makeSchemaNodeTest() {
        throw new UnsupportedOperationException();
    }

    public boolean isNillable() {
        throw new UnsupportedOperationException();
    }

    public boolean isAbstract() {
        throw new UnsupportedOperationException();
    }

    public Set getSubstitutionGroupMembers() {
        throw new UnsupportedOperationException();
    }

    public boolean isSameDeclaration(ElementDecl other) {
        throw new UnsupportedOperationException();
    }

    public void fixupSubstitutionGroup(SchemaCompiler compiler) throws SchemaException, ValidationException {
        throw new UnsupportedOperationException();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public Value getFixedValue() {
        throw new UnsupportedOperationException();
    }

    public String getDefaultValue() {
        throw new UnsupportedOperationException();
    }

    public Iterator getIdentityConstraints() {
        throw new UnsupportedOperationException();
    }

    public int getBlock() {
        throw new UnsupportedOperationException();
    }

    public ElementDecl(SchemaAwareConfiguration config, SourceLocator locator) {
        throw new UnsupportedOperationException();
    }

    public void setNameCode(int nameCode) {
        throw new UnsupportedOperationException();
    }

    public void setTypeReference(TypeReference ref) {
        throw new UnsupportedOperationException();
    }

    public void setNillable(boolean nillable) {
        throw new UnsupportedOperationException();
    }

    public void setAbstract(boolean isAbstract) {
        throw new UnsupportedOperationException();
    }

    public void setDefaultValue(String value) {
        throw new UnsupportedOperationException();
    }

    public void setFixedValue(String value) {
        throw new UnsupportedOperationException();
    }

    public void setBlock(int block) {
        throw new UnsupportedOperationException();
    }

    public void setFinal(int finalProhibitions) {
        throw new UnsupportedOperationException();
    }

    public void setSubstitutionGroupHead(int fingerprint) {
        throw new UnsupportedOperationException();
    }

    public void addIdentityConstraint(IdentityConstraint constraint) {
        throw new UnsupportedOperationException();
    }

    public void setGlobal(boolean global) {
        throw new UnsupportedOperationException();
    }
}
