package com.welromex.sdoc;

import com.welromex.schema.Assertion;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:assert on a complex type: an XPath condition compiled with this element's namespaces.
 */

public class XSDAssert extends SchemaElement {

    public Assertion makeAssertion() throws SchemaException {
        checkAttributes("test xpathDefaultNamespace", "test");
        children("");
        return new Assertion(getConfig(), this, (attr("test") == null ? "true()" : attr("test")), this, getBaseURI());
    }
}
