package com.welromex.schema;

import net.sf.saxon.value.Cardinality;

/**
 * A model group defined with xs:choice.
 */

public class ChoiceModelGroup extends ModelGroup {

    /**
     * A choice is pointless if it has exactly one particle, or sits directly in another choice
     * (an empty choice allows nothing, so it is not)
     */

    public boolean isPointless(ModelGroup container) {
        return particles.size() == 1 || container instanceof ChoiceModelGroup;
    }

    public boolean isEmptiable() {
        for (int i = 0; i < particles.size(); i++) {
            if (((Particle)particles.get(i)).isEmptiable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An element occurs as often as one of the branches allows
     */

    public int getElementParticleCardinality(int fingerprint) {
        int card = -1;
        for (int i = 0; i < particles.size(); i++) {
            int c = ((Particle)particles.get(i)).getElementParticleCardinality(fingerprint);
            card = (card == -1 ? c : Cardinality.union(card, c));
        }
        return (card == -1 ? super.getElementParticleCardinality(fingerprint) : card);
    }
}
