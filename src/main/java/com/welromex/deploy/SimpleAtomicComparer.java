package com.welromex.deploy;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * A comparison of two atomic values, as a compiled query hands it to generalCompare.
 */

public interface SimpleAtomicComparer {

    public boolean compare(AtomicValue v1, AtomicValue v2) throws XPathException;
}
