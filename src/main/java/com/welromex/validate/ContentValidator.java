package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * The base class of the validators for the content of one element. A validator receives the
 * element's attributes, its startContent, the start tags of its children (it checks each child
 * against the content model, passes the start tag on annotated with the child's type, and
 * supplies the child's validator), its character data, and its own endElement.
 */

public abstract class ContentValidator extends ValidatingFilter {

    private ElementDecl elementDecl;
    private int annotation = StandardNames.XS_ANY_TYPE;
    private boolean nil = false;
    private int containingElement = -1;
    private int containingLocationId = 0;
    /**
     * The xsi:type of the next child element, cleared once that child has started
     */
    private SchemaType xsiType;
    protected NamespaceResolver namespaceResolver;
    /**
     * The validator made for the child element most recently started
     */
    protected ContentValidator childValidator;

    /**
     * Make a validator for an element of a known type
     * @param decl the element declaration, or null if there is none
     * @param type the type; if null, the declaration's type
     * @param pipe the pipeline configuration
     * @param next the receiver for the validated events
     */

    public static ContentValidator makeValidator(ElementDecl decl, SchemaType type,
                                                 PipelineConfiguration pipe, Receiver next) throws XPathException {
        if (type == null) {
            type = (decl == null ? AnyType.getInstance() : decl.getType());
        }
        ContentValidator v;
        if (type instanceof UserComplexType) {
            UserComplexType ct = (UserComplexType)type;
            if (ct.isSimpleContent()) {
                v = new SimpleContentValidator();
                ((SimpleContentValidator)v).setSchemaType(ct);
            } else if (ct.isEmptyContent()) {
                v = new EmptyContentValidator(ct);
            } else {
                v = new ComplexContentValidator();
                ((ComplexContentValidator)v).setSchemaType(ct);
            }
        } else if (type instanceof SimpleType) {
            v = new SimpleContentValidator();
            ((SimpleContentValidator)v).setSchemaType(type);
        } else {
            // xs:anyType (and xs:untyped): any content, assessed laxly
            v = new AnyTypeValidator();
        }
        v.elementDecl = decl;
        v.setPipelineConfiguration(pipe);
        v.setUnderlyingReceiver(next);
        return v;
    }

    /**
     * Make a validator for an element given its name, under a validation mode
     * @param nameCode the element name
     * @param locationId the location of the element
     * @param type the required type (for example from xsi:type), or null to use the global declaration
     * @param validationMode STRICT, LAX, PRESERVE, STRIP or BY_TYPE
     * @param pipe the pipeline configuration
     * @param next the receiver for the validated events
     */

    public static ContentValidator makeValidator(int nameCode, int locationId, SchemaType type, int validationMode,
                                                 PipelineConfiguration pipe, Receiver next) throws XPathException {
        ContentValidator v;
        if (validationMode == Validation.STRIP) {
            v = new StripValidator();
            v.setPipelineConfiguration(pipe);
            v.setUnderlyingReceiver(next);
            return v;
        }
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)pipe.getConfiguration();
        String name = Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT);
        ElementDecl decl = (ElementDecl)config.getElementDeclaration(nameCode & NamePool.FP_MASK);
        if (decl == null && type == null) {
            if (validationMode == Validation.STRICT) {
                ValidationException err = new ValidationException("There is no global declaration for element " + name);
                err.setConstraintReference(1, "cvc-elt", "1");
                throw err;
            }
            v = (validationMode == Validation.LAX ? new LaxValidator() : new AnyTypeValidator());
            v.setPipelineConfiguration(pipe);
            v.setUnderlyingReceiver(next);
        } else {
            if (decl != null && type != null) {
                try {
                    config.checkTypeDerivationIsOK(type, decl.getType(), decl.getBlock() | decl.getType().getBlock());
                } catch (SchemaException e) {
                    ValidationException err = new ValidationException("Type " + type.getDescription() +
                            " is not validly derived from the declared type of " + name + ": " + e.getMessage());
                    err.setConstraintReference(1, "cvc-elt", "4.3");
                    throw err;
                }
            }
            if (decl != null && decl.isAbstract()) {
                ValidationException err = new ValidationException("Element " + name + " is abstract");
                err.setConstraintReference(1, "cvc-elt", "2");
                throw err;
            }
            v = makeValidator(decl, type, pipe, next);
        }
        v.setContainingElement(nameCode, locationId);
        return v;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public void setXSIType(SchemaType type) {
        xsiType = type;
    }

    /**
     * Get the validator for the child element most recently started
     */

    public ContentValidator getChildValidator() throws XPathException {
        return childValidator;
    }

    public abstract SchemaType getSchemaType();

    /**
     * Get the type annotation (fingerprint of the type) of the element being validated
     */

    public int getAnnotation() {
        return annotation;
    }

    public void setAnnotation(int annotation) {
        this.annotation = annotation;
    }

    public ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Say which element is being validated, for messages and error locations
     * @param nameCode the element name, or -1 if not known
     * @param locationId the location of its start tag
     */

    public void setContainingElement(int nameCode, int locationId) {
        containingElement = nameCode;
        containingLocationId = locationId;
    }

    public String getContainingElementName() {
        if (containingElement == -1) {
            return "the element";
        }
        return "element " + Err.wrap(getNamePool().getDisplayName(containingElement), Err.ELEMENT);
    }

    public int getContainingElementLocationId() {
        return containingLocationId;
    }

    public boolean isNil() {
        return nil;
    }

    /**
     * Report a recoverable validation error
     */

    protected void invalid(String message, String constraint, String clause, int locationId) throws XPathException {
        ValidationException err = new ValidationException(message);
        if (constraint != null) {
            err.setConstraintReference(1, constraint, clause);
        }
        reportValidationError(err, true, locationId);
    }

    /**
     * Start a child element: make its validator and pass on its start tag annotated with its type.
     * @param decl the child's declaration from the content model, or null
     * @param process how a child with no declaration is treated: strict, lax or skip (as for wildcards);
     * unless skip, a child with no declaration in the model is looked up among the global declarations
     */

    protected void startChild(ElementDecl decl, String process, int nameCode, int locationId, int properties)
            throws XPathException {
        boolean skip = "skip".equals(process);
        String name = Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT);
        if (decl == null && !skip) {
            decl = (ElementDecl)((SchemaAwareConfiguration)getConfiguration()).getElementDeclaration(nameCode & NamePool.FP_MASK);
        }
        SchemaType type = (decl == null ? null : decl.getType());
        if (xsiType != null && !skip) {
            try {
                getConfiguration().checkTypeDerivationIsOK(xsiType, (type == null ? AnyType.getInstance() : type),
                        (decl == null ? 0 : decl.getBlock() | type.getBlock()));
                type = xsiType;
            } catch (SchemaException e) {
                invalid("The xsi:type " + xsiType.getDescription() + " of " + name +
                        " is not validly derived from its declared type: " + e.getMessage(), "cvc-elt", "4.3", locationId);
            }
        }
        xsiType = null;
        ContentValidator child;
        if (type == null) {
            if ("strict".equals(process)) {
                invalid("There is no global declaration for element " + name, "cvc-elt", "1", locationId);
            }
            child = ("lax".equals(process) ? new LaxValidator() : new AnyTypeValidator());
            if (!"lax".equals(process)) {
                ((AnyTypeValidator)child).setSkip(true);
            }
        } else {
            if (decl != null && decl.isAbstract()) {
                invalid("Element " + name + " is abstract", "cvc-elt", "2", locationId);
            }
            child = makeValidator(decl, type, getPipelineConfiguration(), nextReceiver);
        }
        if ((properties & ReceiverOptions.NILLED_ELEMENT) != 0) {
            if (decl == null || !decl.isNillable()) {
                invalid("xsi:nil is not allowed on " + name + ": it is not nillable", "cvc-elt", "3.1", locationId);
            } else {
                child.nil = true;
            }
        }
        child.setContainingElement(nameCode, locationId);
        childValidator = child;
        if (nextReceiver instanceof ConstraintChecker) {
            ((ConstraintChecker)nextReceiver).setElementDeclaration(child.getElementDeclaration());
        }
        nextReceiver.startElement(nameCode, child.getAnnotation() | (child.nil ? NodeInfo.IS_NILLED : 0),
                locationId, properties);
    }

    /**
     * Validate an attribute value against its declaration
     * @param decl the declaration, or null to look for a global declaration (unless process is skip)
     * @param process strict, lax or skip: how an attribute without a declaration is treated
     * @return the type annotation for the attribute
     */

    protected int checkAttribute(int nameCode, CharSequence value, int locationId, AttributeDecl decl, String process)
            throws XPathException {
        String name = Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE);
        if (decl == null && !"skip".equals(process)) {
            decl = (AttributeDecl)((SchemaAwareConfiguration)getConfiguration()).getAttributeDeclaration(nameCode & NamePool.FP_MASK);
        }
        if (decl == null) {
            if ("strict".equals(process)) {
                invalid("There is no global declaration for attribute " + name, "cvc-assess-attr", "1", locationId);
            }
            return StandardNames.XS_UNTYPED_ATOMIC;
        }
        SimpleType type = decl.getSimpleType();
        ValidationFailure f = type.validateContent(value, namespaceResolver, getConfiguration().getNameChecker());
        if (f != null) {
            invalid("The value " + Err.wrap(value, Err.VALUE) + " of attribute " + name + " on " +
                    getContainingElementName() + " is invalid: " + f.getMessage(), "cvc-attribute", "3", locationId);
            return StandardNames.XS_UNTYPED_ATOMIC;
        }
        return type.getFingerprint();
    }

    /**
     * Test whether two typed values are equal, by the XML Schema rules for comparing values
     */

    protected static boolean sameValue(SequenceIterator a, SequenceIterator b) throws XPathException {
        while (true) {
            Item x = a.next();
            Item y = b.next();
            if (x == null || y == null) {
                return x == y;
            }
            if (!((AtomicValue)x).getSchemaComparable().equals(((AtomicValue)y).getSchemaComparable())) {
                return false;
            }
        }
    }

    /**
     * Test whether an attribute is one of xsi:type, xsi:nil, xsi:schemaLocation and
     * xsi:noNamespaceSchemaLocation, which are allowed everywhere and already annotated
     */

    protected static boolean isXSI(int nameCode) {
        int fp = nameCode & NamePool.FP_MASK;
        return fp >= StandardNames.XSI_TYPE && fp <= StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION;
    }
}
