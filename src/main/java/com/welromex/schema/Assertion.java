package com.welromex.schema;

import javax.xml.transform.SourceLocator;
import com.welromex.validate.SchemaAwareConfiguration;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sxpath.XPathExpression;

/**
 * An assertion on a complex type (xs:assert): an XPath condition that each element of the
 * type must satisfy.
 */

public class Assertion {

    public XPathExpression getCondition() {
        throw new UnsupportedOperationException();
    }

    public String getConditionText() {
        throw new UnsupportedOperationException();
    }

    public NamespaceResolver getNamespaceContext() {
        throw new UnsupportedOperationException();
    }

    public String getBaseURI() {
        throw new UnsupportedOperationException();
    }

    public Assertion(SchemaAwareConfiguration config, SourceLocator locator, String test, NamespaceResolver nsContext, String baseURI) {
        throw new UnsupportedOperationException();
    }
}
