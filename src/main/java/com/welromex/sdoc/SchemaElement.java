package com.welromex.sdoc;

import net.sf.saxon.tree.ElementImpl;

/**
 * An element in a schema document: the base of the classes for each XSD element.
 */

public class SchemaElement extends ElementImpl {
}
