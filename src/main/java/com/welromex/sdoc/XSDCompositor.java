/*
 * Builds a model group particle from xs:sequence, xs:choice or xs:all. The local name picks the
 * group class, each allowed child contributes its own particle, and the group is wrapped in a
 * ModelGroupParticle carrying this element's occurrence bounds. xs:all admits only element
 * children whose maxOccurs is 0 or 1. The all group itself must have maxOccurs 1 and a minOccurs
 * of at most 1.
 */
package com.welromex.sdoc;

import com.welromex.schema.AllModelGroup;
import com.welromex.schema.ChoiceModelGroup;
import com.welromex.schema.ModelGroup;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.SequenceModelGroup;

import java.util.Iterator;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:sequence, xs:choice or xs:all compositor.
 */

public class XSDCompositor extends SchemaElement {

    protected Particle makeParticle() throws SchemaException {
        return makeCompositorParticle(true);
    }

    /**
     * Make the particle whose target is the model group
     * @param occurs false in a model group definition, where minOccurs and maxOccurs are not allowed
     */

    ModelGroupParticle makeCompositorParticle(boolean occurs) throws SchemaException {
        // Occurrence attributes are accepted only when the compositor is a particle in a content
        // model, not the direct child of a model group definition.
        checkAttributes(occurs ? "minOccurs maxOccurs" : "", "");
        String name = getLocalPart();
        boolean all = name.equals("all");
        ModelGroup group = (all ? new AllModelGroup() :
                name.equals("choice") ? (ModelGroup)new ChoiceModelGroup() : new SequenceModelGroup());
        group.setConfiguration(getConfig());
        group.setLocator(this);
        Iterator iter = children(all ? "element" : "element group choice sequence any").iterator();
        while (iter.hasNext()) {
            Particle p = ((SchemaElement)iter.next()).makeParticle();
            // A negative maxOccurs fails here just as one above 1 does.
            if (all && (p.getMaxOccurs() < 0 || p.getMaxOccurs() > 1)) {
                error("An element in an xs:all group cannot occur more than once");
            }
            group.addParticle(p);
        }
        ModelGroupParticle particle = new ModelGroupParticle(getConfig(), this);
        particle.setTarget(group);
        // Occurrences must be set before the xs:all check below, which reads them back from the
        // particle.
        setOccurrences(particle);
        if (all && (particle.getMaxOccurs() != 1 || particle.getMinOccurs() > 1)) {
            error("An xs:all group cannot occur more than once");
        }
        return particle;
    }
}
