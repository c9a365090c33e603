package com.welromex.schema;

import net.sf.saxon.type.SchemaException;

/**
 * A model group defined with xs:all.
 */

public class AllModelGroup extends ModelGroup {

    public boolean isPointless(ModelGroup container) {
        return particles.size() <= 1;
    }

    public boolean containsAll(boolean simplified) {
        return true;
    }

    /**
     * An xs:all group may hold only element particles with maxOccurs 0 or 1
     */

    protected boolean checkParticles(SchemaCompiler compiler) throws SchemaException {
        for (int i = 0; i < particles.size(); i++) {
            Particle p = (Particle)particles.get(i);
            if (!(p instanceof ElementParticle) || p.getMaxOccurs() < 0 || p.getMaxOccurs() > 1) {
                compiler.error("An xs:all group may contain only element particles with maxOccurs 0 or 1", p);
                return false;
            }
        }
        return true;
    }
}
