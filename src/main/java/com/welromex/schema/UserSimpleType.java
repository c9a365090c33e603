package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * The base class of user-defined simple types: atomic, list and union types.
 */

public abstract class UserSimpleType extends SchemaTypeImpl implements SimpleType, UserSchemaComponent {

    private List facets = new ArrayList();

    public boolean isSimpleType() {
        return true;
    }

    public boolean isUnionType() {
        return false;
    }

    public boolean isExternalType() {
        return false;
    }

    public int getBlock() {
        return 0;
    }

    public void addFacet(Facet facet) {
        facets.add(facet);
    }

    public Iterator getFacets() {
        return facets.iterator();
    }

    public SchemaType getBuiltInBaseType() {
        throw new UnsupportedOperationException();
    }

    public int getWhitespaceAction(TypeHierarchy th) {
        throw new UnsupportedOperationException();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public ValidationFailure checkAgainstFacets(AtomicValue value, CharSequence lexicalValue) {
        throw new UnsupportedOperationException();
    }

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public Value atomize(NodeInfo node) throws XPathException {
        throw new UnsupportedOperationException();
    }

    /**
     * Check whether a simple type is validly derived from a base type
     * @return null if the derivation is allowed, otherwise the reason why not
     */

    public static String isTypeDerivationOK(SimpleType derived, SchemaType base, int block) {
        throw new UnsupportedOperationException();
    }

    public abstract void serializeVariety(SchemaModelSerializer serializer) throws XPathException;
}
