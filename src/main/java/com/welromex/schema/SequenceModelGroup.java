package com.welromex.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence model group (xs:sequence).
 */

public class SequenceModelGroup extends ModelGroup {

    /**
     * Replace the particles of the sequence
     */

    public void setContentModel(List particles) {
        this.particles = new ArrayList(particles);
    }

    /**
     * A sequence is pointless if it has at most one particle, or sits directly in another sequence
     */

    public boolean isPointless(ModelGroup container) {
        return particles.size() <= 1 || container instanceof SequenceModelGroup;
    }
}
