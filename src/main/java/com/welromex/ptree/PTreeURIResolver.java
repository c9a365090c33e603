package com.welromex.ptree;

import net.sf.saxon.StandardURIResolver;
import net.sf.saxon.trans.XPathException;

import javax.xml.transform.Source;

import java.net.URISyntaxException;

/**
 * A URI resolver that recognizes query parameters on URIs and answers a PTreeSource for a
 * persistent-tree file.
 */

public class PTreeURIResolver extends StandardURIResolver {

    public PTreeURIResolver() {
        setRecognizeQueryParameters(true);
    }

    /**
     * Called by the superclass for a URI naming a persistent-tree file (its query part removed).
     * @return a PTreeSource whose system id is the absolute URI of the file
     */

    protected Source getPTreeSource(String href, String base) throws XPathException {
        try {
            return new PTreeSource(getPlatform().makeAbsolute(href, base).toString());
        } catch (URISyntaxException e) {
            throw new XPathException(e);
        }
    }
}
