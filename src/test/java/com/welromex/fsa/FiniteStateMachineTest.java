/*
 * Builds particles by hand, compiles them with FiniteStateMachine.compileParticle into a
 * nondeterministic machine that ends in a single final state, determinizes it, and walks the
 * result over single-letter element names. The tests cover occurrence counts under the
 * configuration's limits and the rejection of ambiguous content models.
 */
package com.welromex.fsa;

import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SequenceModelGroup;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Content models compiled into state machines: unrolling, determinization, ambiguity.
 */

public class FiniteStateMachineTest {

    /**
     * JUnit makes a new instance for each test, so the occurrence limits set in one test do not
     * reach the other.
     */
    private SchemaAwareConfiguration config = new SchemaAwareConfiguration();
    private NamePool pool = config.getNamePool();
    private SchemaCompiler compiler = new SchemaCompiler(config);

    /**
     * Returns the same particle, so it can be nested inline in a particle array.
     */
    private Particle occurs(Particle p, int min, int max) {
        p.setMinOccurs(min);
        p.setMaxOccurs(max);
        return p;
    }

    private ElementParticle element(String name) {
        ElementDecl decl = new ElementDecl(config, null);
        decl.setNameCode(pool.allocate("", "", name));
        ElementParticle p = new ElementParticle(config, null);
        p.setReference(decl);
        return p;
    }

    private Particle group(ModelGroup group, Particle[] particles) {
        for (int i = 0; i < particles.length; i++) {
            group.addParticle(particles[i]);
        }
        ModelGroupParticle p = new ModelGroupParticle(config, null);
        p.setTarget(group);
        return p;
    }

    private FiniteStateMachine compile(Particle particle) throws SchemaException {
        UserComplexType type = new UserComplexType(config, null);
        type.setNameCode(pool.allocate("", "", "T"));
        // compileParticle builds the states for the particle that lead into end and returns the
        // entry state, which becomes the initial state before determinization.
        FiniteStateMachine machine = new FiniteStateMachine(false);
        NonDeterminizedState end = new NonDeterminizedState(machine);
        end.setFinalState(true);
        machine.setInitialState(FiniteStateMachine.compileParticle(compiler, particle, end, type, machine));
        return FiniteStateMachine.determinize(machine);
    }

    /**
     * Each character is one element name. A null state means a name had no transition, and the
     * input is accepted only when all names are consumed and the machine stops in a final state.
     */
    private boolean accepts(FiniteStateMachine machine, String names) {
        AutomatonState state = machine.getInitialState();
        for (int i = 0; i < names.length() && state != null; i++) {
            state = state.getNextState(pool.allocate("", "", names.substring(i, i + 1)), pool);
        }
        return state != null && state.isFinalState();
    }

    @Test
    public void compilesOccurrencesWithinTheLimits() throws Exception {
        config.setOccurrenceLimits(2, 3);
        // The model is a, then at most two of b or c, then d.
        FiniteStateMachine m = compile(group(new SequenceModelGroup(), new Particle[]{
                element("a"),
                occurs(group(new ChoiceModelGroup(), new Particle[]{element("b"), element("c")}), 0, 2),
                occurs(element("d"), 3, 5)}));   // treated as d{2,unbounded}
        // "add" is a with two d; "abcdd" uses both choices; "acdddddd" has six d, past the
        // declared maximum of 5.
        assertTrue(accepts(m, "add") && accepts(m, "abcdd") && accepts(m, "acdddddd"));
        // "ad" has too few d, "abcbdd" makes three choices, "bdd" lacks the leading a, and "adda"
        // has an a after the d.
        assertFalse(accepts(m, "ad") || accepts(m, "abcbdd") || accepts(m, "bdd") || accepts(m, "adda"));
    }

    @Test
    public void rejectsAmbiguousContentModels() throws Exception {
        ElementWildcard any = new ElementWildcard();
        any.setWildcard(new Wildcard());
        // In both models, a single a could match two particles: the optional a or the required a,
        // and the element a or the wildcard. Compilation must throw for each model.
        Particle[] models = {
                group(new SequenceModelGroup(), new Particle[]{occurs(element("a"), 0, 1), element("a")}),
                group(new ChoiceModelGroup(), new Particle[]{element("a"), any})};
        for (int i = 0; i < models.length; i++) {
            try {
                compile(models[i]);
                fail();
            } catch (SchemaException err) {
                // Only the message prefix is checked, so the rest of the text can name the
                // particles.
                assertTrue(err.getMessage().startsWith("Content model is ambiguous"));
            }
        }
    }
}
