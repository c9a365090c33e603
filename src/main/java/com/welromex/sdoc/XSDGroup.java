package com.welromex.sdoc;

import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;

import java.util.List;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:group: a global model group definition, or a reference to one in a content model.
 */

public class XSDGroup extends SchemaElement {

    public ModelGroupDefinition makeDefinition() throws SchemaException {
        checkAttributes("name", "name");
        ModelGroupDefinition def = new ModelGroupDefinition(getConfig(), this);
        def.setNameCode(makeDeclarationName(true));
        List content = children("all choice sequence");
        if (content.size() != 1) {
            error("A model group definition must contain exactly one xs:all, xs:choice or xs:sequence");
        } else {
            def.addParticle(((XSDCompositor)content.get(0)).makeCompositorParticle(false));
        }
        return def;
    }

    /**
     * Make a reference to a group, resolved when the containing group definition is fixed up
     * (which also finds circular definitions) or when the containing type is validated
     */

    protected Particle makeParticle() throws SchemaException {
        checkAttributes("ref minOccurs maxOccurs", "ref");
        children("");
        ModelGroupParticle particle = new ModelGroupParticle(getConfig(), this);
        particle.setFingerprint(resolveQName(attr("ref")) & NamePool.FP_MASK);
        setOccurrences(particle);
        return particle;
    }
}
