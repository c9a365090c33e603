/*
 * Checks that OptimizerSA, installed through the Config subclass, turns queries and stylesheets
 * into indexed filters, key lookups, multi-valued general comparisons, switch expressions and
 * streaming copies. It also checks that the rewritten forms still return the results the
 * comparison rules require. Each check either looks for an element in the explain output (plan) or
 * searches the expression tree (holds), and then runs the expression. All tests share the static
 * config and the temporary document written once by writeDocument.
 */
package com.welromex.extra;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trace.ExpressionPresenter;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class OptimizerSATest {

    /** Behind the licence check: the optimizer and multi-threading that SchemaAwareConfiguration sets. */
    static class Config extends Configuration {
        Config() {
            setMultiThreading(true);
        }

        public Optimizer getOptimizer() {
            // The optimizer is created on first request and then cached in the inherited field, so
            // every compilation with this config uses the same OptimizerSA.
            if (optimizer == null) {
                optimizer = new OptimizerSA(this);
            }
            return optimizer;
        }
    }

    /**
     * Static so that every test and helper compiles and runs under the same optimizer.
     */
    private static Config config = new Config();
    private static String doc;

    @BeforeClass
    public static void writeDocument() throws Exception {
        File f = File.createTempFile("opt", ".xml");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // a1 has n=10.0 and child b "x"; a2 has n=3, child b "y" with p:q, and a nested a3 without
        // n. The three c elements have ref 2, 1 and 2.
        w.write("<r xmlns:p='urn:p'><a id='1' n='10.0'><b>x</b></a><a id='2' n='3'><b p:q='z'>y</b><a id='3'/></a>"
                + "<c ref='2'/><c ref='1'/><c ref='2'/></r>");
        w.close();
        // doc holds the text of a doc() call, not a node, and is spliced into each query string.
        doc = "doc('" + f.toURI() + "')";
    }

    private static XQueryExpression compile(String query) throws Exception {
        return new StaticQueryContext(config).compileQuery(query);
    }

    /**
     * Joins the string values of the items with single spaces; an empty result gives "".
     */
    private static String run(XQueryExpression exp) throws Exception {
        StringBuffer sb = new StringBuffer();
        SequenceIterator it = exp.iterator(new DynamicQueryContext(config));
        for (Item item; (item = it.next()) != null; ) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    /**
     * Renders the explain output as XML text, in which the tests look for element names such as
     * indexedFilter or fn:key.
     */
    private static String plan(XQueryExpression exp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExpressionPresenter presenter = new ExpressionPresenter(config, out);
        exp.explain(presenter);
        presenter.close();
        return out.toString();
    }

    /**
     * Depth-first search of the subexpressions; it succeeds on the first instance of c it meets.
     */
    private static boolean holds(Expression exp, Class c) {
        if (c.isInstance(exp)) {
            return true;
        }
        for (Iterator it = exp.iterateSubExpressions(); it.hasNext(); ) {
            if (holds((Expression) it.next(), c)) {
                return true;
            }
        }
        return false;
    }

    private static String transform(PreparedStylesheet sheet) throws Exception {
        // The transform has no source document and starts from the named template main.
        Controller controller = (Controller) sheet.newTransformer();
        controller.setInitialTemplate("main");
        StringWriter sw = new StringWriter();
        controller.transform(null, new StreamResult(sw));
        return sw.toString();
    }

    @Test
    public void optimizesQueries() throws Exception {
        // For each a in document order (ids 1, 2, 3), it counts the c elements whose ref equals
        // the id: one for 1, two for 2 and none for 3.
        XQueryExpression join = compile("let $b := " + doc + "//c for $a in " + doc + "//a return count($b[@ref = $a/@id])");
        assertTrue(plan(join), plan(join).contains("<indexedFilter"));
        assertEquals("1 2 0", run(join));

        // The @id = '2' lookup is rewritten to a key and finds a2, whose n is 3.
        XQueryExpression key = compile(doc + "//a[@id = '2']/@n/string()");
        assertTrue(plan(key), plan(key).contains("fn:key"));
        assertEquals("3", run(key));

        // For 2, (1, 2) shares nothing with (3, 4, 9), which gives false; for 5, (1 to 5) contains
        // 3 and 4, which gives true.
        XQueryExpression many = compile("for $i in (2, 5) return (1 to $i) = (3 to 4, 9)");
        assertTrue(holds(many.getExpression(), GeneralComparisonSA.class));
        assertEquals("false true", run(many));

        // A chain of eq tests of $s against distinct string constants must become a
        // SwitchExpression; 'z' matches none and falls through to 0.
        XQueryExpression choice = compile("for $s in ('a', 'b', 'c', 'd', 'z') return if ($s eq 'a') then 1 "
                + "else if ($s eq 'b') then 2 else if ($s eq 'c') then 3 else if ($s eq 'd') then 4 else 0");
        assertTrue(holds(choice.getExpression(), SwitchExpression.class));
        assertEquals("1 2 3 4 0", run(choice));

        // xsl:copy-of with saxon:read-once asks the optimizer for a copy; each of these streams
        String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' "
                + "xmlns:saxon='http://saxon.sf.net/'><xsl:template name='main'><out>"
                + "<ids><xsl:copy-of select=\"" + doc + "/r/a/@id\" saxon:read-once='yes'/></ids>"
                + "<xsl:for-each select='1 to 2'><xsl:copy-of select=\"" + doc + "//(a | c)[@n or @ref = '1']\" "
                + "saxon:read-once='yes'/></xsl:for-each></out></xsl:template></xsl:stylesheet>";
        PreparedStylesheet sheet = (PreparedStylesheet) new TransformerFactoryImpl(config).newTemplates(
                new StreamSource(new StringReader(xsl)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExpressionPresenter presenter = new ExpressionPresenter(config, out);
        sheet.explain(presenter);
        presenter.close();
        // Splitting on "<streamingCopy" and subtracting one counts its occurrences, so both
        // copy-of instructions must have been turned into streaming copies.
        assertEquals(out.toString(), 2, out.toString().split("<streamingCopy").length - 1);
        String copies = transform(sheet);
        // The same stylesheet under a default factory, without OptimizerSA, must produce the same
        // output.
        assertEquals(transform((PreparedStylesheet) new TransformerFactoryImpl().newTemplates(
                new StreamSource(new StringReader(xsl)))), copies);
        // The filter keeps a1 and a2 (they have @n) and the c with ref 1. The copied c carries the
        // p namespace it inherits from r.
        assertTrue(copies, copies.contains("<c xmlns:p=\"urn:p\" ref=\"1\"/>"));
    }

    @Test
    public void rewritesKeepComparisonRules() throws Exception {
        // a positional predicate stays with its step: the first b of each a
        assertEquals("x y", run(compile(doc + "//a/b[1]/string()")));
        // untyped values against numbers compare as doubles (10.0 = 10), against strings as strings
        XQueryExpression key = compile(doc + "//a[@n = 10]/@id/string()");
        assertTrue(plan(key).contains("fn:key"));
        // a1's n of "10.0" compared with 10 is the double 10, so a1 matches; a2's 3 does not.
        assertEquals("1", run(key));
        // $x = 3 matches a2 numerically; the string '10' fails against "10.0" compared as strings;
        // 10 matches a1.
        XQueryExpression join = compile("let $a := " + doc + "//a for $x in (3, '10', 10) return count($a[@n = $x])");
        assertTrue(plan(join).contains("<indexedFilter"));
        assertEquals("1 0 1", run(join));
        // untyped values looked up in a typed key convert as the comparison does: '2e0' finds 2
        XQueryExpression typed = compile("for $v in (xs:untypedAtomic('2e0'), xs:untypedAtomic('1.0')) return " + doc + "//a[xs:integer(@id) = $v]/@id/string()");
        assertTrue(plan(typed), plan(typed).contains("fn:key"));
        assertEquals("2 1", run(typed));
        // "10.0" equals 10 as a number, but as a string it equals neither '10' nor 'x'.
        assertEquals("true false", run(compile("(" + doc + "//a/@n = (10, 99)), (" + doc + "//a/@n = ('10', 'x'))")));
        // a repeated switch value keeps the first branch, as the choice would
        XQueryExpression dup = compile("for $s in ('a', 'b', 'c', 'd') return if ($s eq 'a') then 1 "
                + "else if ($s eq 'b') then 2 else if ($s eq 'c') then 3 else if ($s eq 'b') then 4 else 0");
        assertTrue(holds(dup.getExpression(), SwitchExpression.class));
        // The second 'b' branch (4) is never reached, and 'd' falls through to 0.
        assertEquals("1 2 3 0", run(dup));
    }
}
