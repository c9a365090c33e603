package com.welromex.fsa;

/**
 * A state of a nondeterministic machine, before determinization. Such a state may have several
 * edges for the same name, and epsilon edges (a null term) that move without consuming an element.
 */

public class NonDeterminizedState extends AutomatonState {

    public NonDeterminizedState(FiniteStateMachine machine) {
        super(machine);
    }

    void addEpsilon(AutomatonState target) {
        edges.add(new Edge(null, target));
    }
}
