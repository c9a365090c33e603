package com.welromex.fsa;

/**
 * A state of a nondeterministic machine, before determinization.
 */

public class NonDeterminizedState extends AutomatonState {

    private FiniteStateMachine machine;

    public NonDeterminizedState(FiniteStateMachine machine) {
        this.machine = machine;
    }
}
