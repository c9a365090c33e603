package com.welromex.sdoc;

import java.util.Iterator;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:annotation, xs:documentation or xs:appinfo element. The content of documentation and
 * appinfo is ignored.
 */

public class XSDAnnotation extends SchemaElement {

    /**
     * Check an xs:annotation and its documentation and appinfo children
     */

    public void check() throws SchemaException {
        checkAttributes("", "");
        Iterator iter = children("documentation appinfo").iterator();
        while (iter.hasNext()) {
            ((SchemaElement)iter.next()).checkAttributes("source", "");
        }
    }
}
