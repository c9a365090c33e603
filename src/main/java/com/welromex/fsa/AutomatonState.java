package com.welromex.fsa;

import java.util.Iterator;
import com.welromex.schema.Term;
import net.sf.saxon.om.NamePool;
/**
 * A state of a finite state machine.
 */

public abstract class AutomatonState {

    private boolean finalState;

    public void setFinalState(boolean finalState) {
        this.finalState = finalState;
    }

    public boolean isFinalState() {
        return finalState;
    }

    public AutomatonState getNextState(int fingerprint, NamePool pool) {
        throw new UnsupportedOperationException();
    }

    public Term getMatchingTerm(int fingerprint, NamePool pool) {
        throw new UnsupportedOperationException();
    }

    public Iterator iterateTerms() {
        throw new UnsupportedOperationException();
    }
}
