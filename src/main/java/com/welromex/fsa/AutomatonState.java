package com.welromex.fsa;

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
}
