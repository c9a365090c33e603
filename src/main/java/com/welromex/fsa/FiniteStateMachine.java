package com.welromex.fsa;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A finite state machine compiled from a content model, used to validate the children of an element.
 * The content model is first compiled into a nondeterministic machine, which is then determinized;
 * the deterministic machine is shared read-only by all validators of the type.
 */

public class FiniteStateMachine {

    private boolean determinized;
    private AutomatonState initialState;
    // every state created for this machine; a state's number is its index here
    private List states = new ArrayList();

    public FiniteStateMachine(boolean determinized) {
        this.determinized = determinized;
        initialState = (determinized ? new AutomatonState(this) : new NonDeterminizedState(this));
    }

    int addState(AutomatonState state) {
        states.add(state);
        return states.size() - 1;
    }

    public AutomatonState getInitialState() {
        return initialState;
    }

    public void setInitialState(AutomatonState state) {
        initialState = state;
    }

    /**
     * Display the states and transitions of the machine on System.err (for diagnostics)
     */

    public void display() {
        System.err.println((determinized ? "Deterministic" : "Nondeterministic") +
                " machine, initial state " + initialState.number);
        for (Iterator iter = states.iterator(); iter.hasNext();) {
            AutomatonState state = (AutomatonState)iter.next();
            System.err.println("State " + state.number + (state.isFinalState() ? " (final)" : ""));
            for (Iterator edges = state.edges.iterator(); edges.hasNext();) {
                AutomatonState.Edge edge = (AutomatonState.Edge)edges.next();
                String term = (edge.term == null ? "epsilon" :
                        edge.term instanceof ElementDecl ? ((ElementDecl)edge.term).getDisplayName() :
                        "wildcard " + edge.term);
                System.err.println("  " + term + " -> " + edge.target.number);
            }
        }
    }

    /**
     * Write the states and transitions of the machine to the component model
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("finiteStateMachine");
        serializer.emitAttribute("initialState", "" + initialState.number);
        for (Iterator iter = states.iterator(); iter.hasNext();) {
            AutomatonState state = (AutomatonState)iter.next();
            serializer.startElement("state");
            serializer.emitAttribute("number", "" + state.number);
            serializer.emitAttribute("final", "" + state.isFinalState());
            for (Iterator edges = state.edges.iterator(); edges.hasNext();) {
                AutomatonState.Edge edge = (AutomatonState.Edge)edges.next();
                serializer.startElement("edge");
                serializer.emitAttribute("term", (edge.term == null ? "epsilon" :
                        edge.term instanceof ElementDecl ? serializer.getId((ElementDecl)edge.term, false) :
                        "wildcard"));
                serializer.emitAttribute("to", "" + edge.target.number);
                serializer.endElement();
            }
            serializer.endElement();
        }
        serializer.endElement();
    }

    /**
     * Compile a particle into the nondeterministic machine. The machine is built backwards: the
     * states for the particle are added in front of a state that is already built.
     * @param endState the state reached once the particle has been matched
     * @return the state from which the particle is matched
     */

    public static AutomatonState compileParticle(SchemaCompiler compiler, Particle particle, NonDeterminizedState endState,
                                                 UserComplexType type, FiniteStateMachine machine) throws SchemaException {
        int min = particle.getMinOccurs();
        int max = particle.getMaxOccurs();
        // Occurrences are unrolled into states, so very large counts are approximated
        int[] limits = compiler.getConfiguration().getOccurrenceLimits();
        if (min > limits[0]) {
            compiler.warning("In the content model of " + type.getDescription() + ", minOccurs=" + min +
                    " exceeds the limit and is treated as " + limits[0], particle);
            min = limits[0];
        }
        if (max > limits[1]) {
            compiler.warning("In the content model of " + type.getDescription() + ", maxOccurs=" + max +
                    " exceeds the limit and is treated as unbounded", particle);
            max = -1;
        }
        NonDeterminizedState state = endState;
        if (max == -1) {
            // a loop state that either leaves, or matches the term once more and comes back
            NonDeterminizedState loop = new NonDeterminizedState(machine);
            loop.addEpsilon(endState);
            loop.addEpsilon(compileTerm(compiler, particle, loop, type, machine));
            state = loop;
        } else {
            // each optional occurrence may be skipped, going straight to the end
            for (int i = min; i < max; i++) {
                NonDeterminizedState optional = new NonDeterminizedState(machine);
                optional.addEpsilon(endState);
                optional.addEpsilon(compileTerm(compiler, particle, state, type, machine));
                state = optional;
            }
        }
        for (int i = 0; i < min; i++) {
            state = compileTerm(compiler, particle, state, type, machine);
        }
        return state;
    }

    /**
     * Compile one occurrence of the term of a particle, leading to the state next
     */

    private static NonDeterminizedState compileTerm(SchemaCompiler compiler, Particle particle, NonDeterminizedState next,
                                                    UserComplexType type, FiniteStateMachine machine) throws SchemaException {
        if (particle instanceof ModelGroupParticle) {
            ModelGroup group = ((ModelGroupParticle)particle).getGroup();
            List particles = group.getListOfParticles(false);
            if (group instanceof AllModelGroup) {
                throw new SchemaException("An xs:all group cannot be combined with other particles", particle);
            } else if (group instanceof ChoiceModelGroup) {
                NonDeterminizedState start = new NonDeterminizedState(machine);
                for (Iterator iter = particles.iterator(); iter.hasNext();) {
                    start.addEpsilon(compileParticle(compiler, (Particle)iter.next(), next, type, machine));
                }
                return start;
            }
            // a sequence (or a group definition holding one particle) is compiled right to left
            NonDeterminizedState state = next;
            for (int i = particles.size() - 1; i >= 0; i--) {
                state = (NonDeterminizedState)compileParticle(compiler, (Particle)particles.get(i), state, type, machine);
            }
            return state;
        }
        NonDeterminizedState start = new NonDeterminizedState(machine);
        if (particle instanceof ElementWildcard) {
            start.addEdge(((ElementWildcard)particle).getWildcard(), next);
        } else {
            ElementDecl head = ((ElementParticle)particle).getDeclaration();
            if (!head.isAbstract()) {
                start.addEdge(head, next);
            }
            // each member of the substitution group may appear in place of the head
            for (Iterator iter = head.getSubstitutionGroupMembers().iterator(); iter.hasNext();) {
                ElementDecl member = (ElementDecl)iter.next();
                if (!member.isAbstract()) {
                    start.addEdge(member, next);
                }
            }
        }
        return start;
    }

    /**
     * Make a deterministic machine accepting the same sequences as a nondeterministic one (subset
     * construction). Each state of the result stands for a set of states of the original.
     * @throws SchemaException if two different terms can match the same element at the same point
     * (a violation of the Unique Particle Attribution constraint)
     */

    public static FiniteStateMachine determinize(FiniteStateMachine machine) throws SchemaException {
        FiniteStateMachine result = new FiniteStateMachine(true);
        HashMap made = new HashMap();       // BitSet of nondeterministic state numbers -> deterministic state
        List todo = new ArrayList();        // BitSets whose transitions are still to be built
        BitSet start = new BitSet();
        start.set(machine.initialState.number);
        machine.closure(start);
        result.initialState.setFinalState(machine.isFinal(start));
        made.put(start, result.initialState);
        todo.add(start);
        while (!todo.isEmpty()) {
            BitSet subset = (BitSet)todo.remove(todo.size() - 1);
            AutomatonState from = (AutomatonState)made.get(subset);
            // the distinct terms leaving the subset, each with the set of states it leads to
            List terms = new ArrayList();
            List targets = new ArrayList();
            for (int i = subset.nextSetBit(0); i >= 0; i = subset.nextSetBit(i + 1)) {
                for (Iterator iter = ((AutomatonState)machine.states.get(i)).edges.iterator(); iter.hasNext();) {
                    AutomatonState.Edge edge = (AutomatonState.Edge)iter.next();
                    if (edge.term != null) {
                        int k = terms.indexOf(edge.term);
                        if (k < 0) {
                            checkAmbiguity(edge.term, terms);
                            k = terms.size();
                            terms.add(edge.term);
                            targets.add(new BitSet());
                        }
                        ((BitSet)targets.get(k)).set(edge.target.number);
                    }
                }
            }
            for (int k = 0; k < terms.size(); k++) {
                BitSet target = (BitSet)targets.get(k);
                machine.closure(target);
                AutomatonState to = (AutomatonState)made.get(target);
                if (to == null) {
                    to = new AutomatonState(result);
                    to.setFinalState(machine.isFinal(target));
                    made.put(target, to);
                    todo.add(target);
                }
                from.addEdge((Term)terms.get(k), to);
            }
        }
        return result;
    }

    /**
     * Check that a term does not compete with the terms already found leaving the same state
     */

    private static void checkAmbiguity(Term term, List terms) throws SchemaException {
        for (Iterator iter = terms.iterator(); iter.hasNext();) {
            Term other = (Term)iter.next();
            String clash = null;
            if (term instanceof ElementDecl && other instanceof ElementDecl) {
                if (((ElementDecl)term).getFingerprint() == ((ElementDecl)other).getFingerprint()) {
                    clash = "two different declarations of element " + describe(term) + " can match at the same point";
                }
            } else if (term instanceof Wildcard && other instanceof Wildcard) {
                if (((Wildcard)term).overlaps((Wildcard)other)) {
                    clash = "the wildcards " + term + " and " + other + " can match the same element at the same point";
                }
            } else {
                ElementDecl decl = (ElementDecl)(term instanceof ElementDecl ? term : other);
                Wildcard wildcard = (Wildcard)(term instanceof Wildcard ? term : other);
                if (wildcard.matches(uri(decl))) {
                    clash = "element " + describe(decl) + " can match both its declaration and the wildcard " + wildcard;
                }
            }
            if (clash != null) {
                throw new SchemaException("Content model is ambiguous: " + clash);
            }
        }
    }

    /**
     * Add to a set of states every state reachable from it through epsilon edges
     */

    private void closure(BitSet set) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
                for (Iterator iter = ((AutomatonState)states.get(i)).edges.iterator(); iter.hasNext();) {
                    AutomatonState.Edge edge = (AutomatonState.Edge)iter.next();
                    if (edge.term == null && !set.get(edge.target.number)) {
                        set.set(edge.target.number);
                        changed = true;
                    }
                }
            }
        }
    }

    private boolean isFinal(BitSet set) {
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            if (((AutomatonState)states.get(i)).isFinalState()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether every sequence of elements accepted by one machine is accepted by another, with
     * compatible declarations (used to check that a content model is a valid restriction of another).
     * Pairs of states are explored from the two initial states; the base machine is deterministic.
     * @return null if the base machine subsumes the other, otherwise the reason why it does not
     */

    public static String subsumesMachine(FiniteStateMachine base, FiniteStateMachine sub, SchemaCompiler compiler)
            throws SchemaException {
        List todo = new ArrayList();        // {sub state, base state, the element that led there}
        HashSet seen = new HashSet();
        todo.add(new Object[]{sub.initialState, base.initialState, null});
        while (!todo.isEmpty()) {
            Object[] pair = (Object[])todo.remove(todo.size() - 1);
            AutomatonState s = (AutomatonState)pair[0];
            AutomatonState b = (AutomatonState)pair[1];
            if (!seen.add(Long.valueOf(((long)s.number << 32) | b.number))) {
                continue;
            }
            String where = (pair[2] == null ? "at the start" : "after " + pair[2]);
            if (s.isFinalState() && !b.isFinalState()) {
                return (pair[2] == null ? "The derived type allows empty content" :
                        "The content of the derived type may end " + where) + ", but the base type does not";
            }
            for (Iterator iter = s.edges.iterator(); iter.hasNext();) {
                AutomatonState.Edge edge = (AutomatonState.Edge)iter.next();
                if (edge.term == null) {
                    todo.add(new Object[]{edge.target, b, pair[2]});
                    continue;
                }
                AutomatonState.Edge match = null;
                String name;
                if (edge.term instanceof ElementDecl) {
                    ElementDecl decl = (ElementDecl)edge.term;
                    name = "element " + describe(decl);
                    match = b.getEdge(decl.getFingerprint(), uri(decl));
                    if (match != null && match.term instanceof ElementDecl) {
                        String reason = checkDeclaration((ElementDecl)match.term, decl, name, compiler);
                        if (reason != null) {
                            return reason;
                        }
                    }
                } else {
                    Wildcard wildcard = (Wildcard)edge.term;
                    name = "a wildcard " + wildcard;
                    for (Iterator e = b.edges.iterator(); match == null && e.hasNext();) {
                        AutomatonState.Edge be = (AutomatonState.Edge)e.next();
                        if (be.term instanceof Wildcard && wildcard.isIntensionalSubset((Wildcard)be.term) &&
                                Wildcard.isNotStronger(((Wildcard)be.term).getProcessContents(), wildcard.getProcessContents())) {
                            match = be;
                        }
                    }
                }
                if (match == null) {
                    return "The derived type allows " + name + " " + where + ", but the base type does not";
                }
                todo.add(new Object[]{edge.target, match.target, name});
            }
        }
        return null;
    }

    /**
     * Check that an element declaration in a restriction is compatible with the base declaration of
     * the same name: no nillable where the base is not, and a type derived from the base's type by
     * restriction only
     */

    private static String checkDeclaration(ElementDecl baseDecl, ElementDecl decl, String name, SchemaCompiler compiler) {
        if (baseDecl == decl) {
            return null;
        }
        if (decl.isNillable() && !baseDecl.isNillable()) {
            return "The " + name + " is nillable in the derived type, but not in the base type";
        }
        try {
            compiler.getConfiguration().checkTypeDerivationIsOK(decl.getType(), baseDecl.getType(),
                    SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_LIST | SchemaType.DERIVATION_UNION);
            return null;
        } catch (SchemaException err) {
            return "The type of " + name + " in the derived type is not a restriction of its type in the base type: " +
                    err.getMessage();
        }
    }

    private static String describe(Term decl) {
        return Err.wrap(((ElementDecl)decl).getDisplayName(), Err.ELEMENT);
    }

    private static String uri(ElementDecl decl) {
        String uri = decl.getTargetNamespace();
        return (uri == null ? "" : uri);
    }
}
