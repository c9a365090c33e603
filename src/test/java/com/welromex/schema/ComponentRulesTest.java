/*
 * Builds schema components in memory and checks the rules derived from them. For a content model,
 * these are the cardinality and type of each element name, the simplified particle list,
 * emptiability and the set of permitted names. For attribute groups, they are restriction with
 * required attributes and wildcards. The last check is the canonical form of a fixed decimal
 * value.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;

import org.junit.Test;

import static org.junit.Assert.*;

public class ComponentRulesTest {

    private SchemaAwareConfiguration config = new SchemaAwareConfiguration();

    private int fp(String uri, String local) {
        // The mask keeps only the fingerprint bits of the name code, so every name compares by
        // fingerprint alone.
        return config.getNamePool().allocate("", uri, local) & 0xfffff;
    }

    private ElementDecl decl(String name, BuiltInAtomicType type) {
        ElementDecl decl = new ElementDecl(config, null);
        decl.setNameCode(fp("", name));
        // The reference is given its built-in target directly rather than being resolved by name.
        TypeReference ref = new TypeReference(type.getFingerprint(), config, null);
        ref.setTarget(type);
        decl.setTypeReference(ref);
        return decl;
    }

    private ElementParticle element(String name) {
        ElementParticle p = new ElementParticle(config, null);
        p.setReference(decl(name, BuiltInAtomicType.STRING));
        return p;
    }

    private ModelGroupParticle group(ModelGroup g, Particle[] particles) {
        for (int i = 0; i < particles.length; i++) {
            g.addParticle(particles[i]);
        }
        ModelGroupParticle p = new ModelGroupParticle(config, null);
        p.setTarget(g);
        return p;
    }

    private AttributeUse use(String name, boolean required) {
        AttributeDecl decl = new AttributeDecl(config, null);
        decl.setNameCode(fp("", name));
        AttributeUse use = new AttributeUse(config, null);
        use.setAttributeDeclaration(decl);
        use.setRequired(required);
        return use;
    }

    @Test
    public void contentModelCombinesParticles() throws Exception {
        // sequence(a, choice(a, b), sequence(c), any ##other skip)
        ElementWildcard any = new ElementWildcard();
        any.setConfiguration(config);
        // Disallowing the no-namespace makes the wildcard accept names in any other namespace.
        // skip means those elements get no type from the schema.
        any.getWildcard().setDisallowedNamespace("");
        any.getWildcard().setProcessContents("skip");
        SequenceModelGroup seq = new SequenceModelGroup();
        group(seq, new Particle[]{element("a"),
                group(new ChoiceModelGroup(), new Particle[]{element("a"), element("b")}),
                group(new SequenceModelGroup(), new Particle[]{element("c")}), any});

        // a can occur in the sequence and again through the choice, so it is one or more. b comes
        // only from the choice, and {urn:x}z only from the wildcard, so each is zero or one.
        assertEquals(StaticProperty.ALLOWS_ONE_OR_MORE, seq.getElementParticleCardinality(fp("", "a")));
        assertEquals(StaticProperty.ALLOWS_ZERO_OR_ONE, seq.getElementParticleCardinality(fp("", "b")));
        assertEquals(StaticProperty.ALLOWS_ZERO_OR_ONE, seq.getElementParticleCardinality(fp("urn:x", "z")));
        // c comes from the inner sequence and has the string type its declaration was given.
        assertEquals(BuiltInAtomicType.STRING, seq.getElementParticleType(fp("", "c")));
        // The skip wildcard gives {urn:x}z the type anyType. z in no namespace matches neither a
        // particle nor the wildcard, so it has no type.
        assertEquals(AnyType.getInstance(), seq.getElementParticleType(fp("urn:x", "z")));
        assertNull(seq.getElementParticleType(fp("", "z")));
        // the one-particle inner sequence is pointless and is flattened; the choice is kept
        assertEquals(4, seq.getSimplifiedContentModel().size());
        // The required a and c make the sequence non-emptiable.
        assertFalse(seq.isEmptiable());
        IntHashSet names = new IntHashSet();
        // With true, the set holds the three names a, b and c; the second call, with false, adds
        // -1 to the same set.
        seq.gatherAllPermittedElements(names, true);
        assertEquals(3, names.size());
        seq.gatherAllPermittedElements(names, false);
        assertTrue(names.contains(-1));
    }

    @Test
    public void attributeRestrictionAndFixedValue() throws Exception {
        AttributeUse r = use("r", true);
        AttributeGroupDecl base = new AttributeGroupDecl(config);
        base.addAttributeUse(r);
        AttributeGroupDecl keeps = new AttributeGroupDecl(config);
        keeps.addAttributeUse(r);
        // A restriction that keeps the same required r is valid.
        assertTrue(keeps.isValidRestriction(base, null));
        AttributeGroupDecl drops = new AttributeGroupDecl(config);
        drops.addAttributeUse(use("x", false));
        // r is required in the base, and x is allowed by no wildcard of the base
        assertFalse(drops.isValidRestriction(base, null));

        Wildcard lax = new Wildcard();
        lax.setProcessContents("lax");
        // The base now has a lax attribute wildcard, so the optional x in keeps is covered by it.
        base.setAnyAttribute(new AttributeWildcard(lax));
        keeps.addAttributeUse(use("x", false));
        assertTrue(keeps.isValidRestriction(base, null));
        Wildcard skip = new Wildcard();
        skip.setProcessContents("skip");
        keeps.setAnyAttribute(new AttributeWildcard(skip));
        // The restriction's wildcard is skip while the base's is lax, which the test expects to be
        // rejected.
        assertFalse(keeps.isValidRestriction(base, null));
        // not(urn:a) lies within not(urn:a), whichever string object names the namespace
        lax.setDisallowedNamespace("urn:a");
        Wildcard notA = new Wildcard();
        // new String gives a distinct object with the same text, so the namespace check must
        // compare by value.
        notA.setDisallowedNamespace(new String("urn:a"));
        AttributeGroupDecl within = new AttributeGroupDecl(config);
        within.addAttributeUse(r);
        within.setAnyAttribute(new AttributeWildcard(notA));
        assertTrue(within.isValidRestriction(base, null));

        ElementDecl d = decl("d", BuiltInAtomicType.DECIMAL);
        // The decimal fixed value "01.50" has the canonical form "1.5": the leading zero and the
        // trailing zero go.
        d.setFixedValue("01.50");
        assertEquals("1.5", d.getFixedValue().getCanonicalLexicalRepresentation().toString());
    }
}
