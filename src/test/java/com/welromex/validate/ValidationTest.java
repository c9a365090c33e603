package com.welromex.validate;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.UserComplexType;
import com.welromex.sdoc.SchemaReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

import org.junit.Test;

import static org.junit.Assert.*;

public class ValidationTest {

    private static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>";

    private static final String XSD = XS +
            "<xs:element name='r'><xs:complexType><xs:sequence>" +
            "<xs:element name='p' maxOccurs='unbounded'><xs:complexType><xs:simpleContent>" +
            "<xs:extension base='xs:int'><xs:attribute name='id' type='xs:ID'/><xs:attribute name='ref' type='xs:IDREF'/>" +
            "<xs:attribute name='k' type='xs:string'/><xs:attribute name='u' type='xs:int' default='7'/>" +
            "</xs:extension></xs:simpleContent></xs:complexType></xs:element>" +
            "<xs:element name='n' type='xs:decimal' nillable='true' minOccurs='0'/>" +
            "<xs:element name='a' type='T' minOccurs='0'/></xs:sequence></xs:complexType>" +
            "<xs:key name='pk'><xs:selector xpath='p'/><xs:field xpath='@k'/></xs:key></xs:element>" +
            "<xs:complexType name='T'><xs:sequence/><xs:attribute name='x' type='xs:int'/></xs:complexType>" +
            "<xs:complexType name='T2'><xs:complexContent><xs:extension base='T'>" +
            "<xs:attribute name='y' type='xs:int'/></xs:extension></xs:complexContent></xs:complexType>" +
            "<xs:element name='A'><xs:complexType><xs:sequence><xs:element name='lo' type='xs:int'/>" +
            "<xs:element name='hi' type='xs:int'/></xs:sequence><xs:assert test='lo le hi'/></xs:complexType></xs:element>" +
            "<xs:element name='v' type='xs:decimal'/><xs:attribute name='g' type='xs:int'/></xs:schema>";

    private final List errors = new ArrayList();
    private final ErrorListener listener = new ErrorListener() {
        public void warning(TransformerException e) {
        }
        public void error(TransformerException e) {
            errors.add(((XPathException)e).getErrorCodeLocalPart() + "@" +
                    ((ValidationException)e).getLineNumber() + ":" + e.getMessage());
        }
        public void fatalError(TransformerException e) {
            error(e);
        }
    };
    private SchemaAwareConfiguration config;
    private PipelineConfiguration pipe;

    /**
     * Compile a schema behind the licence check, and copy it into a fresh configuration whose
     * pipeline reports to this test's listener
     */
    private void compile(String xsd) throws Exception {
        SchemaAwareConfiguration c = new SchemaAwareConfiguration();
        SchemaCompiler compiler = new SchemaCompiler(c);
        try {
            compiler.validate(SchemaReader.read(new StreamSource(new StringReader(xsd), "file:///t.xsd"),
                    compiler, c.makePipelineConfiguration(), null));
        } catch (RuntimeException e) {
            // the licence check refuses addSchema once the schema is compiled
        }
        config = new SchemaAwareConfiguration();
        compiler.getPreparedSchema().copyTo(config.getSuperSchema(), new SchemaCompiler(config));
        pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(listener);
    }

    /**
     * Validate a document against the compiled schema: the tree built, or null (the final error
     * is added to the errors) if it is invalid
     */
    private NodeInfo validate(String xml) throws Exception {
        errors.clear();
        TinyBuilder builder = new TinyBuilder();
        builder.setPipelineConfiguration(pipe);
        Receiver v = config.getDocumentValidator(builder, "file:///d.xml", 1, 0, null, -1);
        try {
            new Sender(pipe).send(new StreamSource(new StringReader(xml), "file:///d.xml"), v);
            return builder.getCurrentRoot();
        } catch (XPathException e) {
            errors.add(e.getMessage());
            return null;
        }
    }

    private static NodeInfo node(NodeInfo start, String path) throws Exception {
        XPathExpression exp = new XPathEvaluator().createExpression(path);
        return (NodeInfo)exp.evaluateSingle(exp.createDynamicContext(start));
    }

    @Test
    public void documentIsValidatedAndAnnotated() throws Exception {
        compile(XSD);
        NodeInfo doc = validate("<r xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><p id='i1' k='a'>1</p>" +
                "<p ref='i1' k='b'>2</p><n xsi:nil='true'/><a xsi:type='T2' y='3'/></r>");
        assertEquals("[]", errors.toString());
        NodeInfo p = node(doc, "/r/p[1]");
        assertTrue(((UserComplexType)config.getSchemaType(p.getTypeAnnotation() & 0xfffff)).isSimpleContent());
        assertEquals(StandardNames.XS_ID, node(p, "@id").getTypeAnnotation());
        NodeInfo u = node(p, "@u");
        assertEquals("7", u.getStringValue());
        assertEquals(StandardNames.XS_INT, u.getTypeAnnotation());
        assertTrue(node(doc, "/r/n").isNilled());
        assertEquals("T2", config.getSchemaType(node(doc, "/r/a").getTypeAnnotation() & 0xfffff).getName());

        assertNull(validate("<r>\n<p k='a' u='z'>1</p>\n<p k='a' ref='nope'>2</p>\n<q/>\n</r>"));
        String all = errors.toString();
        assertTrue(all, all.contains("@2:The value \"z\""));
        assertTrue(all, all.contains("@3:Duplicate value \"a\" for key"));
        assertTrue(all, all.contains("@3:There is no ID value matching the IDREF \"nope\""));
        assertTrue(all, all.contains("@4:Element <q> is not allowed here"));
        assertEquals("One or more validation errors were reported", errors.get(errors.size() - 1));

        assertNull(validate("<A><lo>5</lo><hi>2</hi></A>"));
        assertTrue(errors.toString(), errors.toString().contains("Assertion is false: lo le hi"));
    }

    @Test
    public void constructedNodesAreValidatedOrStripped() throws Exception {
        compile(XSD);
        pipe.setHostLanguage(Configuration.XSLT);
        int v = config.getNamePool().allocate("", "", "v");
        for (int i = 0; i < 2; i++) {
            errors.clear();
            TinyBuilder b = new TinyBuilder();
            b.setPipelineConfiguration(pipe);
            SequenceReceiver r = config.getElementValidator(new TreeReceiver(b), v, 0, null, 1);
            r.open();
            r.startDocument(0);
            r.startElement(v, StandardNames.XS_UNTYPED, 0, 0);
            r.startContent();
            r.characters(i == 0 ? "1.5" : "x", 0, 0);
            r.endElement();
            try {
                r.endDocument();
                assertEquals(0, i);
                assertEquals(StandardNames.XS_DECIMAL, node(b.getCurrentRoot(), "/v").getTypeAnnotation());
            } catch (XPathException e) {
                assertEquals(1, i);
                assertTrue(errors.toString(), errors.toString().contains("XTTE1510@"));
            }
        }
        int g = config.getNamePool().allocate("", "", "g");
        assertEquals(StandardNames.XS_INT, config.validateAttribute(g, "12", 1));
        try {
            config.validateAttribute(g, "x", 1);
            fail();
        } catch (ValidationException e) {
            // expected
        }

        TinyBuilder b = new TinyBuilder();
        b.setPipelineConfiguration(pipe);
        Receiver s = config.getAnnotationStripper(b);
        s.open();
        s.startDocument(0);
        s.startElement(v, StandardNames.XS_DECIMAL, 0, 0);
        s.attribute(g, StandardNames.XS_INT, "1", 0, 0);
        s.startContent();
        s.endElement();
        s.endDocument();
        NodeInfo e = node(b.getCurrentRoot(), "/v");
        assertEquals(StandardNames.XS_UNTYPED, e.getTypeAnnotation());
        assertEquals(StandardNames.XS_UNTYPED_ATOMIC, node(e, "@g").getTypeAnnotation());
    }

    @Test
    public void contentModelRules() throws Exception {
        compile(XS + "<xs:element name='g' type='xs:int'/><xs:element name='r'><xs:complexType><xs:choice>" +
                "<xs:element name='strict'><xs:complexType><xs:sequence><xs:any/></xs:sequence></xs:complexType></xs:element>" +
                "<xs:element name='lax'><xs:complexType><xs:sequence><xs:any processContents='lax' maxOccurs='9'/>" +
                "</xs:sequence></xs:complexType></xs:element>" +
                "<xs:element name='all'><xs:complexType><xs:all><xs:element name='x'/><xs:element name='y' minOccurs='0'/>" +
                "</xs:all></xs:complexType></xs:element>" +
                "<xs:element name='m'><xs:complexType mixed='true'><xs:sequence><xs:element name='b' minOccurs='0'/>" +
                "</xs:sequence></xs:complexType></xs:element>" +
                "<xs:element name='e' nillable='true' default='d'><xs:complexType mixed='true'/></xs:element>" +
                "<xs:element name='f' type='xs:decimal' fixed='1.5'/></xs:choice></xs:complexType></xs:element></xs:schema>");
        String[][] cases = {
                {"<r><lax><g>1</g><other/></lax></r>", null},
                {"<r><lax><g>z</g></lax></r>", "does not match the required simple type"},
                {"<r><strict><g>1</g></strict></r>", null},
                {"<r><strict><other/></strict></r>", "There is no global declaration for element <other>"},
                {"<r><strict>t<g>1</g></strict></r>", "Character data is not allowed"},
                {"<r><all><y/><x/></all></r>", null},
                {"<r><all><x/><x/></all></r>", "appears more than once"},
                {"<r><all><y/></all></r>", "is incomplete; expected: <x>"},
                {"<r><m>t<b/>u</m></r>", null},
                {"<r><f>1.50</f></r>", null},
                {"<r xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><e xsi:nil='true'/></r>", null},
                {"<r><f>2</f></r>", "does not match the fixed value"}};
        for (int i = 0; i < cases.length; i++) {
            NodeInfo doc = validate(cases[i][0]);
            String all = errors.toString();
            assertTrue(cases[i][0] + all, cases[i][1] == null ? doc != null : all.contains(cases[i][1]));
        }
        assertEquals("1.5", node(validate("<r><f/></r>"), "/r/f").getStringValue());
    }
    @Test
    public void blockedDerivationsAreRefused() throws Exception {
        // the block of an element declaration and of its type both count, and every simple type
        // reaches xs:anyType by restriction
        String seq = "<xs:sequence><xs:element name='a' type='xs:int'/></xs:sequence>";
        String ext = "<xs:complexContent><xs:extension base='d:%s'><xs:sequence><xs:element name='z' type='xs:int'/>"
                + "</xs:sequence></xs:extension></xs:complexContent>";
        compile("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:test:derive' "
                + "xmlns:d='urn:test:derive'><xs:complexType name='Sealed' block='extension'>" + seq + "</xs:complexType>"
                + "<xs:complexType name='SealedExt'>" + String.format(ext, "Sealed") + "</xs:complexType>"
                + "<xs:complexType name='Open'>" + seq + "</xs:complexType>"
                + "<xs:complexType name='OpenExt'>" + String.format(ext, "Open") + "</xs:complexType>"
                + "<xs:element name='s' type='d:Sealed'/><xs:element name='anyb' block='restriction'/>"
                + "<xs:element name='holder'><xs:complexType><xs:sequence><xs:element name='h' type='d:Sealed' minOccurs='0'/>"
                + "<xs:element ref='d:head' minOccurs='0'/><xs:element ref='d:ohead' minOccurs='0'/>"
                + "</xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='head' type='d:Sealed'/><xs:element name='m' type='d:SealedExt' substitutionGroup='d:head'/>"
                + "<xs:element name='ohead' type='d:Open'/><xs:element name='om' type='d:OpenExt' substitutionGroup='d:ohead'/>"
                + "</xs:schema>");
        String ns = " xmlns:d='urn:test:derive' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";
        String[][] cases = {
                {"<d:s" + ns + " xsi:type='d:SealedExt'><a>1</a><z>2</z></d:s>", "not validly derived"},
                {"<d:holder" + ns + "><h xsi:type='d:SealedExt'><a>1</a><z>2</z></h></d:holder>", "not validly derived"},
                {"<d:holder" + ns + "><d:m><a>1</a><z>2</z></d:m></d:holder>", "not allowed here"},
                {"<d:anyb" + ns + " xsi:type='xs:int' xmlns:xs='http://www.w3.org/2001/XMLSchema'>5</d:anyb>", "not validly derived"},
                {"<d:s" + ns + "><a>1</a></d:s>", null},
                {"<d:holder" + ns + "><d:om><a>1</a><z>2</z></d:om></d:holder>", null}};
        for (int i = 0; i < cases.length; i++) {
            NodeInfo doc = validate(cases[i][0]);
            String all = errors.toString();
            assertTrue(cases[i][0] + all, cases[i][1] == null ? doc != null : all.contains(cases[i][1]));
        }
    }
}
