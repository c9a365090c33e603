package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;

import org.junit.Test;

import static org.junit.Assert.*;

public class SimpleTypeTest {

    private SchemaAwareConfiguration config = new SchemaAwareConfiguration();

    private UserAtomicType restrict(SchemaType base, String[] facets) {
        UserAtomicType t = new UserAtomicType(config);
        t.setNameCode(config.getNamePool().allocate("", "urn:t", "t" + facets.length));
        TypeReference ref = new TypeReference(base.getFingerprint(), config, null);
        ref.setTarget(base);
        t.setBaseTypeReference(ref);
        for (int i = 0; i < facets.length; i += 2) {
            Facet f = facets[i].equals("enumeration") ? new EnumerationFacet() : Facet.makeFacet(facets[i]);
            f.setValue(facets[i + 1]);
            t.addFacet(f);
        }
        return t;
    }

    @Test
    public void facetsApplyAfterWhitespaceNormalization() throws Exception {
        UserAtomicType price = restrict(BuiltInAtomicType.DECIMAL,
                new String[]{"pattern", "\\d+\\.\\d{2}", "pattern", "free", "maxInclusive", "100", "fractionDigits", "1"});
        assertTrue(price.validate(new SchemaCompiler(config)));
        assertNull(price.validateContent(" 12.50\n", null, config.getNameChecker()));
        AtomicValue v = (AtomicValue)price.getTypedValue("12.50", null, config.getNameChecker()).next();
        assertSame(price, v.getTypeLabel());
        assertTrue(price.validateContent("150.00", null, null).getMessage().contains("maxInclusive"));
        assertTrue(price.validateContent("12.5", null, null).getMessage().contains("pattern"));
        assertTrue(price.validateContent("12.55", null, null).getMessage().contains("fractionDigits"));

        UserAtomicType code = restrict(BuiltInAtomicType.TOKEN, new String[]{"enumeration", "a b", "enumeration", "c"});
        assertTrue(code.validate(new SchemaCompiler(config)));
        assertNull(code.validateContent("  a   b ", null, config.getNameChecker()));
        assertTrue(code.validateContent("b", null, config.getNameChecker()).getMessage().contains("enumeration"));
    }

    @Test
    public void restrictionsOfFacetsAndTypes() throws Exception {
        UserAtomicType small = restrict(BuiltInAtomicType.INTEGER, new String[]{"maxExclusive", "10", "whiteSpace", "collapse"});
        assertTrue(small.validate(new SchemaCompiler(config)));
        UserAtomicType smaller = restrict(small, new String[0]);
        String[][] bad = {{"maxInclusive", "10"}, {"whiteSpace", "preserve"}, {"totalDigits", "0"}, {"enumeration", "12"}};
        for (int i = 0; i < bad.length; i++) {
            Facet f = bad[i][0].equals("enumeration") ? new EnumerationFacet() : Facet.makeFacet(bad[i][0]);
            f.setValue(bad[i][1]);
            try {
                f.checkFacetRestriction(smaller, small);
                fail(bad[i][0]);
            } catch (SchemaException e) {
                // expected
            }
        }
        Facet max = Facet.makeFacet("maxExclusive");
        max.setValue("10");
        max.checkFacetRestriction(smaller, small);

        assertNull(UserSimpleType.isTypeDerivationOK(smaller, BuiltInAtomicType.DECIMAL, 0));
        assertNotNull(UserSimpleType.isTypeDerivationOK(smaller, BuiltInAtomicType.DECIMAL, SchemaType.DERIVATION_RESTRICTION));
        UserListType list = new UserListType(config);
        list.setNameCode(config.getNamePool().allocate("", "urn:t", "list"));
        TypeReference anySimple = new TypeReference(AnySimpleType.getInstance().getFingerprint(), config, null);
        anySimple.setTarget(AnySimpleType.getInstance());
        list.setBaseTypeReference(anySimple);
        assertNull(UserSimpleType.isTypeDerivationOK(list, AnySimpleType.getInstance(), 0));
        assertNotNull(UserSimpleType.isTypeDerivationOK(list, BuiltInAtomicType.STRING, 0));
    }
}
