package com.welromex.sdoc;

import net.sf.saxon.tree.DocumentImpl;

/**
 * A schema document as read by the SchemaReader.
 */

public class SchemaDocument {

    private DocumentImpl document;

    public SchemaDocument(DocumentImpl document) {
        this.document = document;
    }

    public DocumentImpl getDocument() {
        return document;
    }
}
