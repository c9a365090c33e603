package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

/**
* A ContentValidator used to validate the content of an element with an empty
* content model.
*/
public class EmptyContentValidator extends AttributeValidator {

    /**
     * True for mixed content: text is then allowed but child elements still are not.
     */
    private boolean allowTextNodes;
    private int locationId;
    /**
     * Stays null until text arrives. It is filled only when a default or fixed value has to be
     * checked at the end.
     */
    private FastStringBuffer buffer;
    private SchemaType schemaType;

    /**
    * Constructor
    * @param type the complex type whose content model is empty
    */

    public EmptyContentValidator(UserComplexType type) throws ValidationException  {
        this.schemaType = type;
        setAttributeGroup(type.getCombinedAttributeGroup());
        allowTextNodes = type.isMixedContent();
        setAnnotation(type.getFingerprint());
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
    * Get the validator for child content
    */

    public ContentValidator getChildValidator() {
        // After the error for an unexpected child, its content is passed through an any-type
        // validator.
        return new AnyTypeValidator();
    }

    /**
    * Report an error for any child element, since none are allowed
    * @param nameCode the element name
    * @param typeCode the element type code
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // Kept for the nil/fixed error reported in endElement.
        this.locationId = locationId;
        ValidationException ve = new ValidationException("Invalid child element " +
                  Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                   ", " + getContainingElementName() + " has an empty content model");
        ve.setConstraintReference(1, "cvc-complex-type", "2.1");
        reportValidationError(ve, true, locationId);
        // Text seen before an invalid child is discarded from the fixed/default check.
        buffer = null;
        // the child is passed on with the xs:anyType type code
        super.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
    }

    /**
    * Check character content: allowed only for mixed content, never when xsi:nil is true
    * @param chars the characters
    */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (allowTextNodes) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null && (decl.getFixedValue() != null || decl.getDefaultValue() != null)) {
                if (buffer==null) {
                    buffer=new FastStringBuffer(chars.length());
                }
                buffer.append(chars);
            }
        } else {
            ValidationException ve = new ValidationException("Character data is not allowed: "
                    + getContainingElementName() + " has an empty content model");
            ve.setConstraintReference(1, "cvc-complex-type", "2.1");
            reportValidationError(ve, true, locationId);
        }
        // Checked separately from the mixed test, so text in a non-mixed nilled element gives two
        // errors.
        if (isNil()) {
            ValidationException ve = new ValidationException("Character data is not allowed when xsi:nil='true'");
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }
        // Characters are forwarded even after an error.
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
    * Notify the end of the element. In the case of mixed content, this routine checks any default or fixed
    * values against the content.
    */

    public void endElement() throws XPathException {
        if (isNil()) {
            final ElementDecl decl = getElementDeclaration();
            if (decl!=null && decl.getFixedValue()!=null) {
                ValidationException ve = new ValidationException("An element with xsi:nil='true' must not have a fixed value");
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                reportValidationError(ve, true, locationId);
            }
        }
        if (allowTextNodes && !isNil()) {
            ElementDecl decl = getElementDeclaration();
            if (decl != null) {
                String defaultValue = decl.getDefaultValue();
                CharSequence fixedValue = (decl.getFixedValue()==null ? null : decl.getFixedValue().getCanonicalLexicalRepresentation());
                // Default and fixed text is injected through characters(), which also forwards it
                // downstream. A default wins over a fixed value when both exist.
                if (defaultValue != null && (buffer==null || buffer.length()==0)) {
                    characters(defaultValue, 0, 0);
                } else if (fixedValue != null) {
                    if (buffer==null || buffer.length()==0) {
                        characters(fixedValue, 0, 0);
                    } else {
                        // Compared as plain strings with the fixed value's canonical form, with no
                        // whitespace normalization.
                        if (!buffer.toString().equals(fixedValue)) {
                            ValidationException ve = new ValidationException("The content " + Err.wrap(buffer, Err.VALUE) +
                                    " of " + getContainingElementName() + " does not match the fixed value " +
                                    Err.wrap(fixedValue, Err.VALUE));
                            ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                            // Reported at the containing element, not at the text's position.
                            reportValidationError(ve, true, getContainingElementLocationId());
                        }
                    }
                }
            }

        }
        // Last, so injected default or fixed text precedes the end tag.
        super.endElement();
    }

}
