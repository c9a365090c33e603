/*
 * Validates simple element content. setSchemaType picks the content type and the attribute group,
 * and characters only buffers text. endElement checks the nil rules and puts a default or fixed
 * value in place of empty text. It then validates the text against the content type, compares it
 * with any fixed value, and forwards the text followed by the end tag, so the next receiver sees
 * the content once, just before the end tag.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Validates the content of an element whose type is a simple type, or a complex type with simple
 * content. The text is collected and passed on at the end of the element, after it has been
 * validated and any default or fixed value of the declaration has been applied.
 */

public class SimpleContentValidator extends AttributeValidator {

    private SchemaType type;
    private SimpleType contentType;
    private FastStringBuffer buffer = new FastStringBuffer(64);

    public SchemaType getSchemaType() {
        return type;
    }

    public void setSchemaType(SchemaType type) {
        this.type = type;
        // A complex type with simple content supplies both its combined attribute group and its
        // content type, while a plain simple type gets a null group and is itself the content
        // type.
        if (type instanceof UserComplexType) {
            setAttributeGroup(((UserComplexType)type).getCombinedAttributeGroup());
            contentType = ((UserComplexType)type).getSimpleContentType();
        } else {
            setAttributeGroup(null);
            contentType = (SimpleType)type;
        }
        setAnnotation(type.getFingerprint());
    }

    /**
     * Report a child element, which simple content never allows
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        invalid("Element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) + " is not allowed: " +
                "the content of " + getContainingElementName() + " is simple", "cvc-type", "3.1.2", locationId);
        // The child is still started in skip mode, so its start tag reaches the next receiver and
        // a skip-mode validator is set up for its content.
        startChild(null, "skip", nameCode, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        buffer.append(chars);
    }

    public void endElement() throws XPathException {
        ElementDecl decl = getElementDeclaration();
        int locationId = getContainingElementLocationId();
        CharSequence value = buffer;
        if (isNil()) {
            // A nilled element must be empty and may not have a fixed value; value stays the empty
            // buffer, so no text is forwarded.
            if (buffer.length() > 0) {
                invalid("Character data is not allowed when xsi:nil='true'", "cvc-elt", "3.3.1", locationId);
            }
            if (decl != null && decl.getFixedValue() != null) {
                invalid("An element with xsi:nil='true' must not have a fixed value", "cvc-elt", "3.3.2", locationId);
            }
        } else {
            // Defaults apply only to empty content, and the default value wins over the fixed
            // value. For example, empty text with default 5 is validated and forwarded as 5.
            if (buffer.length() == 0 && decl != null) {
                if (decl.getDefaultValue() != null) {
                    value = decl.getDefaultValue();
                } else if (decl.getFixedValue() != null) {
                    value = decl.getFixedValue().getCanonicalLexicalRepresentation();
                }
            }
            NameChecker checker = getConfiguration().getNameChecker();
            ValidationFailure f = contentType.validateContent(value, namespaceResolver, checker);
            if (f != null) {
                invalid("The content " + Err.wrap(value, Err.VALUE) + " of " + getContainingElementName() +
                        " does not match the required simple type. " + f.getMessage(), "cvc-type", "3.1.3", locationId);
            } else if (decl != null && decl.getFixedValue() != null &&
                    !sameValue(contentType.getTypedValue(value, namespaceResolver, checker), decl.getFixedValue().iterate())) {
                // This is reached only when the text is lexically valid. Typed values are compared
                // rather than strings, so that 1.0 matches a fixed decimal 1.
                invalid("The content " + Err.wrap(value, Err.VALUE) + " of " + getContainingElementName() +
                        " does not match the fixed value " +
                        Err.wrap(decl.getFixedValue().getCanonicalLexicalRepresentation(), Err.VALUE),
                        "cvc-elt", "5.2.2.2.2", locationId);
            }
        }
        // Empty content produces no characters event.
        if (value.length() > 0) {
            nextReceiver.characters(value, locationId, 0);
        }
        nextReceiver.endElement();
    }
}
