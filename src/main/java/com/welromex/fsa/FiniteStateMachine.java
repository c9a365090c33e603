package com.welromex.fsa;

import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * A finite state machine compiled from a content model, used to validate the children of an element.
 */

public class FiniteStateMachine {

    private boolean determinized;
    private AutomatonState initialState;

    public FiniteStateMachine(boolean determinized) {
        this.determinized = determinized;
    }

    public AutomatonState getInitialState() {
        return initialState;
    }

    public void setInitialState(AutomatonState state) {
        initialState = state;
    }

    public void display() {
        throw new UnsupportedOperationException();
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        throw new UnsupportedOperationException();
    }

    public static AutomatonState compileParticle(SchemaCompiler compiler, Particle particle, NonDeterminizedState endState,
                                                 UserComplexType type, FiniteStateMachine machine) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public static FiniteStateMachine determinize(FiniteStateMachine machine) throws SchemaException {
        throw new UnsupportedOperationException();
    }

    public static String subsumesMachine(FiniteStateMachine base, FiniteStateMachine sub, SchemaCompiler compiler)
            throws SchemaException {
        throw new UnsupportedOperationException();
    }
}
