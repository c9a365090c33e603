package com.welromex.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.Term;
import com.welromex.schema.Wildcard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;

/**
 * A state of a finite state machine. In a determinized machine each state has at most one
 * transition per element name and one per distinct wildcard; validators walk these states with
 * getNextState while the machine is shared read-only.
 */

public class AutomatonState {

    /**
     * A transition: an ElementDecl or Wildcard term (null for an epsilon move of a
     * nondeterministic machine) leading to a target state.
     */
    static final class Edge {
        final Term term;
        final AutomatonState target;

        Edge(Term term, AutomatonState target) {
            this.term = term;
            this.target = target;
        }
    }

    private boolean finalState;
    final int number;
    final List edges = new ArrayList(4);
    // element edges indexed by fingerprint, so that a validator's look-up is one hash probe
    private IntHashMap elementEdges;

    AutomatonState(FiniteStateMachine machine) {
        number = machine.addState(this);
    }

    public void setFinalState(boolean finalState) {
        this.finalState = finalState;
    }

    public boolean isFinalState() {
        return finalState;
    }

    void addEdge(Term term, AutomatonState target) {
        Edge edge = new Edge(term, target);
        edges.add(edge);
        if (term instanceof ElementDecl) {
            if (elementEdges == null) {
                elementEdges = new IntHashMap(8);
            }
            int fp = ((ElementDecl)term).getFingerprint();
            if (elementEdges.get(fp) == null) {
                elementEdges.put(fp, edge);
            }
        }
    }

    /**
     * Find the transition taken by an element name: an element edge first, else the first
     * wildcard edge whose namespaces include the element's namespace
     */

    Edge getEdge(int fingerprint, String uri) {
        Edge edge = (elementEdges == null ? null : (Edge)elementEdges.get(fingerprint));
        for (int i = 0; edge == null && i < edges.size(); i++) {
            Edge e = (Edge)edges.get(i);
            if (e.term instanceof Wildcard && ((Wildcard)e.term).matches(uri)) {
                edge = e;
            }
        }
        return edge;
    }

    /**
     * Get the state reached from this state by an element with the given name
     * @return the next state, or null if the element is not allowed here
     */

    public AutomatonState getNextState(int fingerprint, NamePool pool) {
        Edge edge = getEdge(fingerprint, pool.getURI(fingerprint));
        return (edge == null ? null : edge.target);
    }

    /**
     * Get the term that an element with the given name matches in this state: the ElementDecl
     * (a substitution group member's own declaration when the member matched) or the Wildcard
     * @return the term, or null if the element is not allowed here
     */

    public Term getMatchingTerm(int fingerprint, NamePool pool) {
        Edge edge = getEdge(fingerprint, pool.getURI(fingerprint));
        return (edge == null ? null : edge.term);
    }

    /**
     * Iterate over the terms (ElementDecls and Wildcards) on the edges leaving this state,
     * for example to list the elements that were expected
     */

    public Iterator iterateTerms() {
        List terms = new ArrayList(edges.size());
        for (Iterator iter = edges.iterator(); iter.hasNext();) {
            Term term = ((Edge)iter.next()).term;
            if (term != null && !terms.contains(term)) {
                terms.add(term);
            }
        }
        return terms.iterator();
    }
}
