package com.welromex.sdoc;

import com.welromex.schema.Selection;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import org.junit.Test;

import static org.junit.Assert.*;

public class SelectionParserTest {

    @Test
    public void selectorsAndFieldsMatchPaths() throws Exception {
        Configuration config = new Configuration();
        NamePool pool = config.getNamePool();
        IndependentContext ns = new IndependentContext(config);
        ns.declareNamespace("p", "urn:p");
        int a = pool.allocate("", "", "a") & 0xfffff;
        int b = pool.allocate("", "", "b") & 0xfffff;
        int px = pool.allocate("q", "urn:p", "x") & 0xfffff;
        int id = pool.allocate("", "", "id") & 0xfffff;

        Selection selector = SelectionParser.parse(".//a/b | p:*", ns, pool, false);
        assertTrue(selector.matches(new int[]{px, a, b}, 3, -1, pool));
        assertTrue(selector.matches(new int[]{a, b}, 2, -1, pool));
        assertFalse(selector.matches(new int[]{a, b, a}, 3, -1, pool));
        assertTrue(selector.matches(new int[]{px}, 1, -1, pool));
        assertFalse(selector.matches(new int[]{a, px}, 2, -1, pool));

        Selection field = SelectionParser.parse("child::a/@id", ns, pool, true);
        assertTrue(field.matches(new int[]{a}, 1, id, pool));
        assertFalse(field.matches(new int[]{a}, 1, -1, pool));
        assertTrue(SelectionParser.parse(".", ns, pool, true).matches(new int[0], 0, -1, pool));

        String[] bad = {"@id", "a//b", "q:a", "a/", "b[1]"};
        for (int i = 0; i < bad.length; i++) {
            try {
                SelectionParser.parse(bad[i], ns, pool, false);
                fail(bad[i]);
            } catch (XPathException expected) {
            }
        }
    }
}
