package com.welromex.schema;

import java.util.List;

/**
 * A sequence model group (xs:sequence).
 */

public class SequenceModelGroup extends ModelGroup {

    public void addParticle(Particle particle) {
        throw new UnsupportedOperationException();
    }

    public void setContentModel(List particles) {
        throw new UnsupportedOperationException();
    }
}
