package com.welromex.ptree;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;

import net.sf.saxon.trans.XPathException;

/**
 * A Source naming a file in the persistent-tree format.
 */

public class PTreeSource implements Source {

    private String systemId;

    public PTreeSource(String systemId) {
        this.systemId = systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public Source load(SchemaAwareConfiguration config) throws XPathException {
        throw new UnsupportedOperationException();
    }
}
