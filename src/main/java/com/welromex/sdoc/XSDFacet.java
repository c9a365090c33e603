package com.welromex.sdoc;

import com.welromex.schema.EnumerationFacet;
import com.welromex.schema.Facet;

import net.sf.saxon.type.SchemaException;

/**
 * A facet element of a simple type restriction: one of the twelve XSD facets.
 */

public class XSDFacet extends SchemaElement {

    public Facet makeFacet() throws SchemaException {
        String name = getLocalPart();
        boolean fixable = !name.equals("enumeration") && !name.equals("pattern");
        checkAttributes(fixable ? "value fixed" : "value", "value");
        children("");
        Facet facet;
        if (name.equals("enumeration")) {
            // an enumeration value may be a QName, resolved against this element's namespaces
            EnumerationFacet e = new EnumerationFacet();
            e.setNamespaceContext(this);
            facet = e;
        } else {
            facet = Facet.makeFacet(name);
            facet.setFixed(booleanAttr("fixed", false));
        }
        facet.setValue(attr("value") == null ? "" : attr("value"));
        return facet;
    }
}
