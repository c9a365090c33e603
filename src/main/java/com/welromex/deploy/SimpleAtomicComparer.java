package com.welromex.deploy;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * The comparison of one operator of a general comparison, as a compiled query hands it to
 * CompiledUserQuery.generalCompare. The compiled query supplies it as an anonymous class; the
 * operands it receives have already had any untypedAtomic value cast to the other's type (or to
 * xs:double against a number).
 */

public interface SimpleAtomicComparer {

    /**
     * Compare one pair of atomic values
     *
     * @return true if the pair satisfies the comparison
     * @throws XPathException if the values cannot be compared
     */

    public boolean compare(AtomicValue v1, AtomicValue v2) throws XPathException;
}
