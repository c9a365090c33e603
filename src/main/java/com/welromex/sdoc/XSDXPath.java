/*
 * Parses the xpath attribute of an xs:selector or xs:field into a Selection for an identity
 * constraint; the last argument to the parser is true for a field and false for a selector.
 */
package com.welromex.sdoc;

import com.welromex.schema.Selection;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:selector or xs:field: a path in the restricted XPath of identity constraints.
 */

public class XSDXPath extends SchemaElement {

    boolean isSelector() {
        return getLocalPart().equals("selector");
    }

    String getXPath() {
        // A missing xpath yields an empty path instead of null.
        return (attr("xpath") == null ? "" : attr("xpath"));
    }

    public Selection makeSelection() throws SchemaException {
        checkAttributes("xpath", "xpath");
        children("");
        try {
            return SelectionParser.parse(getXPath(), this, getNamePool(), !isSelector());
        } catch (XPathException e) {
            error("Invalid XPath " + Err.wrap(getXPath()) + " in " + getDisplayName() + ": " + e.getMessage());
            // After a parse failure is reported, null is returned in place of a Selection.
            return null;
        }
    }
}
