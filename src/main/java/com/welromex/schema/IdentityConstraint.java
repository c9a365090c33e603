/*
 * Records an identity constraint's name code, its compiled selector and field Selections, and the
 * XPath text each was compiled from. The compiled Selections are returned to callers, while the
 * text is kept only so that serialize can write it back out. Fixup and validation do no checking
 * here and just record their status, except where KeyRef overrides fixup. Subclasses differ only
 * by class, which serialize tests to choose the element name.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An identity constraint: xs:key, xs:keyref or xs:unique. It holds the selector and the fields as
 * Selections, with the XPath text they were compiled from.
 */

public abstract class IdentityConstraint extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Stays -1 until setNameCode is called, so the name, display-name and fingerprint methods all
     * assume the name has been set first.
     */
    private int nameCode = -1;
    private Selection selector;
    private String selectorText;
    /**
     * The fields and fieldTexts lists run in parallel: addField appends to both, so index i of
     * each describes the same field, and serialize relies on that order.
     */
    private List fields = new ArrayList(3);
    private List fieldTexts = new ArrayList(3);

    protected IdentityConstraint(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getFingerprint() {
        return nameCode & NamePool.FP_MASK;
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    public void setSelector(Selection selector, String xpathText) {
        this.selector = selector;
        selectorText = xpathText;
    }

    public Selection getSelector() {
        return selector;
    }

    public void addField(Selection field, String xpathText) {
        fields.add(field);
        fieldTexts.add(xpathText);
    }

    /**
     * Get the fields, as Selections, in order
     */

    public List getFields() {
        // Returns the constraint's own list rather than a copy, so a change made by the caller
        // changes this constraint.
        return fields;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        setFixupStatus(3);
        return true;
    }

    /**
     * The selector and fields were checked when they were parsed; the consistency of a keyref
     * with its key is checked by the compiler once all constraints are known
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        setValidationStatus(VALIDATED);
        return true;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // The element name follows the subclass: a Key gives "key", a Unique gives "unique", and
        // any other subclass, such as KeyRef, gives "keyref".
        serializer.startElement(this instanceof Key ? "key" : (this instanceof Unique ? "unique" : "keyref"));
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("name", getName());
        String uri = getConfiguration().getNamePool().getURI(nameCode);
        // An empty URI means the name is in no namespace, so the attribute is left out.
        if (uri.length() != 0) {
            serializer.emitAttribute("targetNamespace", uri);
        }
        // The refer attribute is written only once the keyref's reference has been resolved; an
        // unresolved keyref is written without it.
        if (this instanceof KeyRef && ((KeyRef)this).getReferencedConstraint() != null) {
            serializer.emitAttribute("refer", serializer.getId(((KeyRef)this).getReferencedConstraint(), false));
        }
        serializer.startElement("selector");
        serializer.emitAttribute("xpath", selectorText);
        serializer.endElement();
        for (int i = 0; i < fieldTexts.size(); i++) {
            serializer.startElement("field");
            serializer.emitAttribute("xpath", (String)fieldTexts.get(i));
            serializer.endElement();
        }
        serializer.endElement();
    }
}
