package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.Particle;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaTypeImpl;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserSchemaComponent;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.ElementImpl;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

/**
 * An element in a schema document: the base of the classes for each XSD element. An element of
 * this class itself is an element in the XSD namespace that is not known, and is reported as an
 * error by its parent.
 */

public class SchemaElement extends ElementImpl {

    /**
     * The namespace in which anonymous types are named
     */

    public static final String ANONYMOUS_NAMESPACE = "http://ns.welromex.com/anonymous-type";

    // the derivation keywords of block and final, indexed by bit number:
    // restriction 1, extension 2, union 4, list 8, substitution 16 (the values of SchemaType)
    private static final String[] DERIVATIONS = {"restriction", "extension", "union", "list", "substitution"};

    private static int anonymousTypes = 0;

    /**
     * Get the xs:schema element of the document that contains this element
     */

    protected XSDSchema getSchema() {
        NodeInfo node = this;
        while (!(node instanceof XSDSchema)) {
            node = node.getParent();
        }
        return (XSDSchema)node;
    }

    protected SchemaCompiler getCompiler() {
        return getSchema().getCompiler();
    }

    protected SchemaAwareConfiguration getConfig() {
        return getCompiler().getConfiguration();
    }

    protected PreparedSchema getPreparedSchema() {
        return getCompiler().getPreparedSchema();
    }

    /**
     * Report a schema error at this element, counting it in the document's error count
     */

    public void error(String message) throws SchemaException {
        getSchema().countError();
        getCompiler().error(message, this);
    }

    /**
     * Get the value of an attribute in no namespace, or null if it is absent
     */

    protected String attr(String name) {
        return getAttributeValue("", name);
    }

    /**
     * Check the attributes: every attribute in no namespace must be "id" or one of the allowed
     * names; attributes in other namespaces are permitted. Each required attribute must be present.
     * @param allowed the allowed names, space-separated
     * @param required the required names, space-separated
     */

    protected void checkAttributes(String allowed, String required) throws SchemaException {
        AttributeCollection atts = getAttributeList();
        for (int i = 0; i < atts.getLength(); i++) {
            String local = atts.getLocalName(i);
            if (atts.getURI(i).length() == 0 && !local.equals("id") && !contains(allowed, local)) {
                error("Attribute " + local + " is not allowed on " + Err.wrap(getDisplayName(), Err.ELEMENT));
            }
        }
        StringTokenizer tok = new StringTokenizer(required);
        while (tok.hasMoreTokens()) {
            String name = tok.nextToken();
            if (attr(name) == null) {
                error("Attribute " + name + " is required on " + Err.wrap(getDisplayName(), Err.ELEMENT));
            }
        }
    }

    private static boolean contains(String names, String name) {
        return (' ' + names + ' ').indexOf(' ' + name + ' ') >= 0;
    }

    /**
     * Get the element children, other than xs:annotation, reporting any that is not one of the
     * allowed XSD elements
     * @param allowed the local names of the XSD elements allowed as children, space-separated
     * @return the list of allowed children, as SchemaElements
     */

    protected List children(String allowed) throws SchemaException {
        List list = new ArrayList();
        AxisIterator iter = iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                return list;
            }
            String name = Err.wrap(child.getDisplayName(), Err.ELEMENT);
            if (child instanceof XSDAnnotation && child.getLocalPart().equals("annotation")) {
                ((XSDAnnotation)child).check();
            } else if (child instanceof SchemaElement && contains(allowed, child.getLocalPart())) {
                list.add(child);
            } else {
                // reported at the child's own location
                getSchema().countError();
                getCompiler().error((child.getClass() == SchemaElement.class ?
                        "Unknown element " + name + " in the XSD namespace" :
                        "Element " + name + " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT)),
                        (ElementImpl)child);
            }
        }
    }

    /**
     * Get the value of a boolean attribute
     */

    protected boolean booleanAttr(String name, boolean defaultValue) throws SchemaException {
        String s = attr(name);
        if (s == null) {
            return defaultValue;
        }
        s = Whitespace.trim(s);
        if (s.equals("true") || s.equals("1")) {
            return true;
        } else if (!s.equals("false") && !s.equals("0")) {
            error("The value of " + name + " must be a boolean");
        }
        return false;
    }

    /**
     * Get the value of a block or final attribute as a set of derivation bits
     * @param name the attribute name
     * @param allowed the keywords allowed, space-separated (#all stands for all of them)
     * @param defaultValue the value when the attribute is absent
     */

    protected int derivationSet(String name, String allowed, int defaultValue) throws SchemaException {
        String s = attr(name);
        if (s == null) {
            return defaultValue;
        }
        int bits = 0;
        StringTokenizer tok = new StringTokenizer(s);
        while (tok.hasMoreTokens()) {
            String t = tok.nextToken();
            boolean known = false;
            for (int i = 0; i < DERIVATIONS.length; i++) {
                if (contains(allowed, DERIVATIONS[i]) && (t.equals("#all") || t.equals(DERIVATIONS[i]))) {
                    bits |= 1 << i;
                    known = true;
                }
            }
            if (!known) {
                error("Invalid value " + Err.wrap(t) + " in attribute " + name);
            }
        }
        return bits;
    }

    /**
     * Resolve a lexical QName (in an attribute such as type, ref or base) using the in-scope
     * namespaces of this element, the default namespace included
     * @return the name code, or -1 if the name is invalid (the error has been reported)
     */

    protected int resolveQName(String lexical) throws SchemaException {
        try {
            String[] parts = getConfig().getNameChecker().getQNameParts(Whitespace.trim(lexical));
            String uri = getURIForPrefix(parts[0], true);
            if (uri == null) {
                error("Namespace prefix " + Err.wrap(parts[0]) + " has not been declared");
                return -1;
            }
            return getNamePool().allocate(parts[0], uri, parts[1]);
        } catch (QNameException e) {
            error("Invalid QName " + Err.wrap(lexical) + ": " + e.getMessage());
            return -1;
        }
    }

    /**
     * Get the name code of the declaration or definition named by the name attribute
     * @param qualified true if the name is in the target namespace unless a form attribute
     * says otherwise
     */

    protected int makeDeclarationName(boolean qualified) throws SchemaException {
        String form = attr("form");
        if (form != null) {
            qualified = Whitespace.trim(form).equals("qualified");
        }
        String name = attr("name");
        if (name == null) {
            name = "_";     // missing: already reported
        } else if (!getConfig().getNameChecker().isValidNCName(name)) {
            error("Invalid name " + Err.wrap(name));
        }
        return getNamePool().allocate("", (qualified ? getSchema().getTargetNamespace() : ""), name);
    }

    /**
     * Name a type definition: a global one by its name attribute; a local one with a generated name
     * in the anonymous-type namespace, registered so that it is fixed up and validated
     */

    protected void nameType(SchemaTypeImpl type, boolean global) throws SchemaException {
        if (global) {
            type.setNameCode(makeDeclarationName(true));
        } else {
            int n;
            synchronized (SchemaElement.class) {
                n = ++anonymousTypes;
            }
            type.setNameCode(getNamePool().allocate("", ANONYMOUS_NAMESPACE, "t" + n));
            type.setIsAnonymousType(true);
            getPreparedSchema().addAnonymousType(type);
            getPreparedSchema().addComponent((UserSchemaComponent)type);
        }
    }

    /**
     * Make a reference to a type: to the type named in an attribute, or to an anonymous type
     * defined in a child element; null if there is neither
     */

    protected TypeReference makeTypeReference(String name, SchemaType inline) throws SchemaException {
        if (name != null) {
            if (inline != null) {
                error(Err.wrap(getDisplayName(), Err.ELEMENT) + " must not both name a type and contain one");
            }
            return new TypeReference(resolveQName(name) & NamePool.FP_MASK, getConfig(), this);
        } else if (inline != null) {
            TypeReference ref = new TypeReference(inline.getFingerprint(), getConfig(), this);
            ref.setTarget(inline);
            return ref;
        }
        return null;
    }

    /**
     * Set minOccurs and maxOccurs of a particle from the attributes (maxOccurs -1 = unbounded)
     */

    protected void setOccurrences(Particle p) throws SchemaException {
        int min = occurs("minOccurs");
        int max = occurs("maxOccurs");
        p.setMinOccurs(min);
        p.setMaxOccurs(max);
        if (max != -1 && min > max) {
            error("minOccurs must not be greater than maxOccurs");
        }
    }

    private int occurs(String name) throws SchemaException {
        String s = attr(name);
        if (s == null) {
            return 1;
        }
        s = Whitespace.trim(s);
        if (s.equals("unbounded") && name.equals("maxOccurs")) {
            return -1;
        }
        try {
            int n = Integer.parseInt(s);
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        error("Invalid value of " + name + ": " + Err.wrap(s));
        return 1;
    }

    /**
     * Make the particle for an xs:element, xs:group, xs:sequence, xs:choice, xs:all or xs:any
     * in a content model
     */

    protected Particle makeParticle() throws SchemaException {
        throw new IllegalStateException();
    }

    /**
     * Add the content of an xs:complexType, xs:extension or xs:restriction to a complex type:
     * the particle, attributes, attribute groups, attribute wildcard and assertions. Other
     * children (simpleType and facets) are left to the caller.
     */

    protected void addTypeContent(UserComplexType type, List children) throws SchemaException {
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            SchemaElement child = (SchemaElement)iter.next();
            if (child instanceof XSDCompositor || child instanceof XSDGroup) {
                type.setParticle(child.makeParticle());
            } else if (child instanceof XSDAssert) {
                type.addAssertion(((XSDAssert)child).makeAssertion());
            } else {
                addAttributeContent(type.getAttributeGroup(), child);
            }
        }
    }

    /**
     * Add an xs:attribute, xs:attributeGroup (reference) or xs:anyAttribute to an attribute group;
     * any other element is ignored
     */

    protected static void addAttributeContent(AttributeGroupDecl group, SchemaElement child) throws SchemaException {
        if (child instanceof XSDAttribute) {
            group.addAttributeUse(((XSDAttribute)child).makeUse());
        } else if (child instanceof XSDAttributeGroup) {
            group.addAttributeGroupReference(((XSDAttributeGroup)child).makeReference());
        } else if (child instanceof XSDWildcard) {
            group.setAnyAttribute(new AttributeWildcard(((XSDWildcard)child).makeWildcard()));
        }
    }
}
