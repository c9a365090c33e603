/*
 * Tests ExampleQuery through the entry points it inherits from CompiledUserQuery: the command-line
 * mainCommand with a source file and a parameter, generalCompare on untyped operands,
 * getContextNode on items that are not nodes, and run with serialization properties. Each test
 * makes its own ExampleQuery. The first and last tests read the same three-item document, so their
 * counts follow from comparing 3, 10 and 12 with the supplied minimum.
 */
package com.welromex.deploy;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompiledUserQueryTest {

    /**
     * Items 3, 10 and 12: a minimum of 9 keeps 10 and 12 (count 2), and a minimum of 11 keeps only
     * 12 (count 1).
     */
    private static final String DOC = "<list><item>3</item><item>10</item><item>12</item></list>";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so doc.xml and out.xml never
     * leak between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainCommandWritesTheResultOfTheSourceAndParameter() throws Exception {
        File doc = tmp.newFile("doc.xml");
        Files.write(doc.toPath(), DOC.getBytes("UTF-8"));
        File out = new File(tmp.getRoot(), "out.xml");
        // -s names the source document, -o the output file, and min=9 binds $min as text, which
        // initializeGlobals converts to the integer 9.
        new ExampleQuery().mainCommand(new String[]{"-s", doc.getPath(), "-o", out.getPath(), "min=9"});
        // "10" >= 9 holds only when compared as numbers
        assertEquals("<result count=\"2\"/>", new String(Files.readAllBytes(out.toPath()), "UTF-8").trim());
        // +min=file binds the parsed document, which the query atomizes
        File min = tmp.newFile("min.xml");
        // The file holds 11, so only the item 12 reaches the minimum and the count drops to 1.
        Files.write(min.toPath(), "<min>11</min>".getBytes("UTF-8"));
        new ExampleQuery().mainCommand(new String[]{"-s", doc.getPath(), "-o", out.getPath(), "+min=" + min.getPath()});
        assertEquals("<result count=\"1\"/>", new String(Files.readAllBytes(out.toPath()), "UTF-8").trim());
    }

    @Test
    public void generalCompareCastsUntypedOperands() throws Exception {
        // The recorder keeps the first operand of each call and answers false, so the test checks
        // only what generalCompare passed in, not any result.
        final List seen = new ArrayList();
        SimpleAtomicComparer recorder = new SimpleAtomicComparer() {
            public boolean compare(AtomicValue v1, AtomicValue v2) {
                seen.add(v1);
                return false;
            }
        };
        ExampleQuery q = new ExampleQuery();
        // A context from a fresh Controller gives the casts in generalCompare a context to run in.
        XPathContext c = new Controller(new Configuration()).newXPathContext();
        // The three calls fill seen in order: untyped "10" against an integer must arrive as the
        // double 10, untyped against a date as a date, and untyped against untyped stays untyped.
        q.generalCompare(one(new UntypedAtomicValue("10")), one(new Int64Value(9)), recorder, c);
        q.generalCompare(one(new UntypedAtomicValue("2009-01-01")), one(new DateValue("2009-01-02")), recorder, c);
        q.generalCompare(one(new UntypedAtomicValue("a")), one(new UntypedAtomicValue("b")), recorder, c);
        assertEquals(new DoubleValue(10), seen.get(0));
        assertTrue(seen.get(0) instanceof DoubleValue);
        assertTrue(seen.get(1) instanceof DateValue);
        assertTrue(seen.get(2) instanceof UntypedAtomicValue);
    }

    private static SequenceIterator one(AtomicValue v) {
        return SingletonIterator.makeIterator(v);
    }

    @Test
    public void getContextNodeRejectsAbsentAndAtomicItems() {
        // The codes pair with the items by index: null is an absent context item (XPDY0002), and a
        // string is a context item that is not a node (XPTY0020). Both must be type errors.
        String[] codes = {"XPDY0002", "XPTY0020"};
        AtomicValue[] items = {null, new StringValue("x")};
        for (int i = 0; i < 2; i++) {
            try {
                new ExampleQuery().getContextNode(items[i]);
                fail();
            } catch (XPathException e) {
                assertEquals(codes[i], e.getErrorCodeLocalPart());
                assertTrue(e.isTypeError());
            }
        }
    }

    @Test
    public void badOutputPropertyIsDroppedWithAWarning() throws Exception {
        // This test drives run directly, so it sets up the context document and the parameter that
        // mainCommand would otherwise build from arguments.
        Configuration config = new Configuration();
        final List warnings = new ArrayList();
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        dqc.setContextItem(config.buildDocument(new StreamSource(new StringReader(DOC))));
        // An untyped "11" is converted to xs:integer by initializeGlobals, which gives count 1.
        dqc.setParameter("min", new UntypedAtomicValue("11"));
        // error and fatalError fail the test, so the bad property may only be reported as a
        // warning.
        dqc.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) { warnings.add(e); }
            public void error(TransformerException e) { fail(); }
            public void fatalError(TransformerException e) { fail(); }
        });
        ExampleQuery q = new ExampleQuery();
        q.setConfiguration(config);
        q.setDynamicContext(dqc);
        Properties props = new Properties();
        // "maybe" is not a valid indent value, so run should drop it and warn once. The valid
        // omit-xml-declaration=yes still applies, which is why the output has no declaration.
        props.setProperty("indent", "maybe");
        props.setProperty("omit-xml-declaration", "yes");
        StringWriter sw = new StringWriter();
        q.run(new StreamResult(sw), props);
        // run removes the bad entry from the caller's own Properties object.
        assertNull(props.getProperty("indent"));
        assertEquals(1, warnings.size());
        assertEquals("<result count=\"1\"/>", sw.toString());
    }
}
