package com.welromex.schema;

import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Compiling schema documents behind the licence check: the compile ends in the refusal at
 * addSchema, after which the compiler's PreparedSchema holds the compiled components.
 */

public class SchemaCompilerTest {

    private static final String HEAD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' " +
            "targetNamespace='urn:t' xmlns:t='urn:t' elementFormDefault='qualified'>\n";

    private static final String SCHEMA = HEAD +
            "<xs:element name='order' type='t:OrderType'>" +
            " <xs:key name='k'><xs:selector xpath='t:item'/><xs:field xpath='@code'/></xs:key></xs:element>" +
            "<xs:complexType name='OrderType'><xs:sequence>" +
            " <xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:attribute name='code'>" +
            "  <xs:simpleType><xs:restriction base='xs:string'><xs:maxLength value='3'/></xs:restriction></xs:simpleType>" +
            " </xs:attribute></xs:complexType></xs:element>" +
            " <xs:choice><xs:element name='a' type='xs:int'/><xs:element ref='t:head'/></xs:choice>" +
            " <xs:any namespace='##other' processContents='lax' minOccurs='0'/>" +
            "</xs:sequence><xs:attributeGroup ref='t:common'/></xs:complexType>" +
            "<xs:attributeGroup name='common'><xs:attribute name='id' type='xs:ID'/></xs:attributeGroup>" +
            "<xs:element name='head' type='xs:string'/><xs:element name='member' substitutionGroup='t:head'/>" +
            "<xs:complexType name='Base'><xs:sequence><xs:element name='x' type='xs:int' maxOccurs='3'/></xs:sequence></xs:complexType>" +
            "<xs:complexType name='Restricted'><xs:complexContent><xs:restriction base='t:Base'><xs:sequence>" +
            " <xs:element name='x' type='xs:int' maxOccurs='2'/></xs:sequence></xs:restriction></xs:complexContent></xs:complexType>" +
            "<xs:complexType name='Extended'><xs:complexContent><xs:extension base='t:Base'><xs:sequence>" +
            " <xs:element name='y' type='xs:string'/></xs:sequence></xs:extension></xs:complexContent></xs:complexType>" +
            "<xs:simpleType name='Small'><xs:restriction base='xs:integer'>" +
            " <xs:pattern value='[0-9]+'/><xs:maxInclusive value='100'/></xs:restriction></xs:simpleType>" +
            "<xs:simpleType name='Pair'><xs:restriction><xs:simpleType><xs:list itemType='t:Small'/></xs:simpleType>" +
            " <xs:length value='2'/></xs:restriction></xs:simpleType>" +
            "<xs:simpleType name='Digits'><xs:restriction><xs:simpleType><xs:union memberTypes='t:Small xs:date'/></xs:simpleType>" +
            " <xs:pattern value='[0-9]+'/></xs:restriction></xs:simpleType>" +
            "<xs:simpleType name='Colour'><xs:restriction base='xs:string'>" +
            " <xs:enumeration value='red'/><xs:enumeration value='green'/></xs:restriction></xs:simpleType>" +
            "</xs:schema>";

    private SchemaAwareConfiguration config = new SchemaAwareConfiguration();
    private List errors = new ArrayList();  // "line: message" of each error reported

    private void read(SchemaCompiler compiler, String xsd) throws SchemaException {
        compiler.validate(SchemaReader.read(new StreamSource(new StringReader(xsd), "file:///t.xsd"),
                compiler, collectingPipe(), null));
    }

    private PipelineConfiguration collectingPipe() {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {}
            public void error(TransformerException e) {
                fatalError(e);
            }
            public void fatalError(TransformerException e) {
                errors.add((e.getLocator() == null ? "?" : "" + e.getLocator().getLineNumber()) + ": " + e.getMessage());
            }
        });
        return pipe;
    }

    private PreparedSchema compile(String xsd) throws SchemaException {
        SchemaCompiler compiler = new SchemaCompiler(config);
        try {
            read(compiler, xsd);
            fail("the licence check was not reached");
        } catch (RuntimeException e) {
            assertEquals("Operation requires a license for schema-aware processing", e.getMessage());
        }
        assertEquals(errors.toString(), 0, errors.size());
        return compiler.getPreparedSchema();
    }

    private String failure(String xsd) {
        errors.clear();
        try {
            read(new SchemaCompiler(config), xsd);
        } catch (SchemaException e) {
            return e.getMessage();
        }
        fail("no schema error");
        return null;
    }

    private int fp(String local) {
        return config.getNamePool().allocate("", "urn:t", local) & 0xfffff;
    }

    @Test
    public void compilesDeclarationsTypesAndContentModel() throws Exception {
        PreparedSchema ps = compile(SCHEMA);
        UserComplexType order = (UserComplexType)ps.getSchemaType(fp("OrderType"));
        assertSame(order, ps.getElementDecl(fp("order")).getType());
        List parts = ((ModelGroupParticle)order.getParticle()).getGroup().getListOfParticles(false);
        assertEquals(3, parts.size());
        assertTrue(parts.get(0) instanceof ElementParticle);
        assertTrue(((ModelGroupParticle)parts.get(1)).getGroup() instanceof ChoiceModelGroup);
        assertTrue(parts.get(2) instanceof ElementWildcard);
        assertSame(BuiltInAtomicType.ID, order.getAttributeUseType(config.getNamePool().allocate("", "", "id") & 0xfffff));
        UserComplexType item = (UserComplexType)order.getElementParticleType(fp("item"));
        assertTrue(item.isAnonymousType());
        SchemaType code = item.getAttributeUseType(config.getNamePool().allocate("", "", "code") & 0xfffff);
        assertTrue(code.isAnonymousType());
        assertTrue(ps.getIdentityConstraint(fp("k")) instanceof Key);
    }

    @Test
    public void reportsEachErrorWithItsLine() {
        String message = failure(HEAD +
                "<xs:element name='e' type='t:Missing'/>\n" +
                "<xs:group name='g'><xs:sequence><xs:group ref='t:g'/></xs:sequence></xs:group>\n</xs:schema>");
        assertEquals("2 errors were found while processing the schema", message);
        assertTrue(errors.toString(), errors.size() == 2 && ((String)errors.get(0)).matches("2: .*Missing.*")
                && ((String)errors.get(1)).matches(".*[Cc]ircular.*"));
    }

    @Test
    public void copiesIntoSuperSchemaAndReportsDuplicates() throws Exception {
        PreparedSchema ps = compile(SCHEMA);
        SchemaAwareConfiguration fresh = new SchemaAwareConfiguration();
        ps.copyTo(fresh.getSuperSchema(), new SchemaCompiler(fresh));
        assertSame(ps.getElementDecl(fp("order")), fresh.getElementDeclaration(fp("order")));
        assertSame(ps.getSchemaType(fp("Base")), fresh.getSchemaType(fp("Base")));
        PreparedSchema other = compile(HEAD + "<xs:complexType name='Base'/></xs:schema>");
        SchemaCompiler compiler = new SchemaCompiler(fresh);
        compiler.setPipelineConfiguration(collectingPipe());
        other.copyTo(fresh.getSuperSchema(), compiler);
        assertTrue(errors.toString(), errors.toString().indexOf("Duplicate type") >= 0);
    }

    @Test
    public void checksTypeDerivation() throws Exception {
        PreparedSchema ps = compile(SCHEMA);
        SchemaType base = ps.getSchemaType(fp("Base"));
        SchemaType extended = ps.getSchemaType(fp("Extended"));
        config.checkTypeDerivationIsOK(ps.getSchemaType(fp("Restricted")), base, 0);
        config.checkTypeDerivationIsOK(extended, base, 0);
        try {
            config.checkTypeDerivationIsOK(extended, base, SchemaType.DERIVATION_EXTENSION);
            fail("blocked derivation accepted");
        } catch (SchemaException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("blocked") >= 0);
        }
    }

    @Test
    public void validatesSimpleValuesAgainstFacets() throws Exception {
        PreparedSchema ps = compile(SCHEMA);
        String[][] cases = {{"Small", "42", "101", "maxInclusive"}, {"Small", "7", "+7", "pattern"},
                            {"Pair", "1 2", "1 2 3", "length"}, {"Digits", "7", "2020-01-01", "pattern"}};
        for (int i = 0; i < cases.length; i++) {
            SimpleType type = (SimpleType)ps.getSchemaType(fp(cases[i][0]));
            assertNull(type.validateContent(cases[i][1], null, config.getNameChecker()));
            ValidationFailure f = type.validateContent(cases[i][2], null, config.getNameChecker());
            assertTrue(cases[i][2], f != null && f.getMessage().indexOf(cases[i][3]) >= 0);
        }
    }

    @Test
    public void givesTypeAndCardinalityOfChildren() throws Exception {
        UserComplexType order = (UserComplexType)compile(SCHEMA).getSchemaType(fp("OrderType"));
        assertSame(BuiltInAtomicType.INT, order.getElementParticleType(fp("a")));
        assertEquals(StaticProperty.ALLOWS_ONE_OR_MORE, order.getElementParticleCardinality(fp("item")));
        // a member of a substitution group takes the place of its head, with the head's type
        assertSame(BuiltInAtomicType.STRING, order.getElementParticleType(fp("member")));
    }

    @Test
    public void rejectsInvalidContentModels() {
        String base = "<xs:complexType name='B'><xs:sequence><xs:element name='x' maxOccurs='3'/></xs:sequence></xs:complexType>";
        failure(HEAD + base + "<xs:complexType name='R'><xs:complexContent><xs:restriction base='t:B'>" +
                "<xs:sequence><xs:element name='x' maxOccurs='5'/></xs:sequence></xs:restriction></xs:complexContent></xs:complexType></xs:schema>");
        assertTrue(errors.toString(), errors.toString().indexOf("not a valid restriction") >= 0);
        failure(HEAD + "<xs:group name='g'><xs:all><xs:element name='x'/></xs:all></xs:group>" +
                "<xs:complexType name='T'><xs:group ref='t:g' maxOccurs='2'/></xs:complexType></xs:schema>");
        assertTrue(errors.toString(), errors.toString().indexOf("cannot occur more than once") >= 0);
        // a restriction of a type whose attributes are in error is refused, as is that type
        failure(HEAD + "<xs:complexType name='B'><xs:attribute name='a'/><xs:attribute name='a'/></xs:complexType>" +
                "<xs:complexType name='R'><xs:complexContent><xs:restriction base='t:B'/></xs:complexContent></xs:complexType></xs:schema>");
        assertTrue(errors.toString(), errors.toString().indexOf("more than once") >= 0);
    }

    @Test
    public void exportsComponentModel() throws Exception {
        PreparedSchema ps = compile(SCHEMA);
        StringWriter sw = new StringWriter();
        new SchemaModelSerializer(config.getSerializerFactory().getReceiver(new StreamResult(sw),
                config.makePipelineConfiguration(), new Properties())).serialize(ps);
        String xml = sw.toString();
        Matcher m = Pattern.compile("<element id=\"C\\d+\" name=\"order\"[^>]* type=\"(C\\d+)\"").matcher(xml);
        assertTrue(xml, m.find());
        assertTrue(xml, Pattern.compile("<complexType id=\"" + m.group(1) + "\" name=\"OrderType\"[^>]*>" +
                "<attributeUse[^>]*/><modelGroupParticle.*?<elementParticle.*?<finiteStateMachine").matcher(xml).find());
        assertTrue(xml, xml.matches(".*name=\"Pair\"[^>]* variety=\"list\".*") &&
                xml.matches(".*name=\"Digits\"[^>]* variety=\"union\".*") && xml.indexOf("<enumeration value=\"red\"/>") > 0);
        // every reference, and every state machine edge, names the id of a component that is written
        m = Pattern.compile("(?:ref|term|type|itemType|base)=\"(C\\d+)\"").matcher(xml);
        while (m.find()) {
            assertTrue(m.group(), xml.indexOf(" id=\"" + m.group(1) + "\"") > 0);
        }
    }
}
