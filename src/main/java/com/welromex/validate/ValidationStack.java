package com.welromex.validate;

import com.welromex.schema.Assertion;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.Err;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.VirtualCopy;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
* This class is part of the implementation of XSD structural validation. It handles validation of
* a complete document or element instance. It maintains a stack of ContentValidators, one for each element
* within the instance document. The ContentValidators are combined into a chain,
* with a single output receiver.
*/

public class ValidationStack extends ValidatingFilter {

    /**
     * Holds one ContentValidator per open element, with the innermost on top. An empty stack means
     * no element has been started yet, or the outermost element has ended.
     */
    private Stack stack = new Stack();
    /**
     * Records whether startContent() has been sent for the element on top of the stack. It is
     * reset to false each time a child validator is pushed.
     */
    private boolean contentStarted = false;
    private Receiver outputReceiver;
    /**
     * Applies to the next startElement only; it is cleared once that element has been handled.
     */
    private SchemaType xsiType;
    private ConstraintChecker constraintChecker;
    private NamespaceResolver namespaceResolver;
    private int initialValidationMode;
    private SchemaType initialType = null;
    /**
     * Set before each startElement. A value left over from the previous element would wrongly mark
     * the next one as nilled.
     */
    private boolean isNilled = false;
    private int topLevelElement = -1;
    /**
     * Non-null only while inside an element whose type has assertions. It captures that element's
     * subtree so the assertions can be evaluated when the element ends.
     */
    private TinyBuilder builder;
    /**
     * Number of elements currently open in the builder. When it falls back to 0, the captured
     * subtree is complete.
     */
    private int builderDepth;

    /**
     * Create the validation stack
     * @param out - destination receiver for the events
     * @param initialValidationMode - the validation mode to apply to the outermost element
     * @param initialType - set if initial type is supplied via schema-validity-assessment API
     * @param isOutput -
    *     true if this is validation of an output document
    */

    public ValidationStack(Receiver out, int initialValidationMode, SchemaType initialType, boolean isOutput) {
        outputReceiver = out;
        setUnderlyingReceiver(out);
        this.initialValidationMode = initialValidationMode;
        setIsOutput(isOutput);
        this.initialType = initialType;
    }

    /**
     * Register the top-level element declaration, if this is a validator for a top-level document element
     * @param nameCode the name of the element (must match the element supplied for validation). A value of -1
     * means that there is no top-level element specified.
     */

    public void setTopLevelElement(int nameCode) {
        topLevelElement = nameCode;
    }

    /**
     * Get the top-level element
     * @return nameCode the name of the element (must match the element supplied for validation). A value of -1
     * means that there is no top-level element specified.
     */

    public int getTopLevelElement() {
        return topLevelElement;
    }

    /**
     * Set the constraint checker that receives the events for the outermost element
     * @param checker the constraint checker
     * */

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
     * Set the xsi:type for the next element to be validated
     * @param type the type to be applied if known, else null
    */

    public void setXSIType(SchemaType type) {
        xsiType = type;
    }

    public void setIsNilled(boolean nilled) {
        this.isNilled = nilled;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // Nilled elements get NILLED_ELEMENT set in the properties passed on, whether the element
        // is outermost or nested.
        if (isNilled) {
            properties |= ReceiverOptions.NILLED_ELEMENT;
        }
        try {

            if (stack.isEmpty()) {
                // Only the fingerprints of the two name codes are compared.
                if (topLevelElement != -1 &&
                        (topLevelElement & NamePool.FP_MASK) != (nameCode & NamePool.FP_MASK)) {
                    String req = Err.wrap(getNamePool().getDisplayName(topLevelElement), Err.ELEMENT);
                    String actual = Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT);
                    // Two names in different namespaces can have the same display name. In that
                    // case Clark names ({uri}local) are used so the message shows the difference.
                    if (req.equals(actual)) {
                        req = getNamePool().getClarkName(topLevelElement);
                        actual = getNamePool().getClarkName(nameCode);
                    }
                    ValidationException err = new ValidationException(
                                                "Top-level element name is " + actual +
                                                ", required name is " + req);
                    reportValidationError(err, false, locationId);
                }

                // create a new ContentValidator for the outermost element

                ContentValidator validator;
                Receiver receiver = getUnderlyingReceiver();
                // An xsi:type on the outermost element either replaces a generic validator with
                // one built for that type, or retypes a simple or complex validator in place.
                // Retyping happens only after checking that the xsi:type is derived from the type
                // the validator already has.
                if (xsiType!=null) {
                    if (receiver instanceof EmptyContentValidator ||
                            receiver instanceof AnyTypeValidator  ||
                            receiver instanceof LaxValidator ) {
                        validator = ContentValidator.makeValidator(null, xsiType,
                                getPipelineConfiguration(), outputReceiver);
                    } else if (receiver instanceof SimpleContentValidator) {
                        SchemaType type = ((SimpleContentValidator)receiver).getSchemaType();
                        try {
                            // The wrapped exception is a plain XPathException, so it does not pass
                            // through the ValidationException handler below.
                            getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                        } catch (SchemaException err) {
                            throw new XPathException(err);
                        }
                        ((SimpleContentValidator)receiver).setSchemaType(xsiType);
                        validator = (ContentValidator)getUnderlyingReceiver();
                    } else if (receiver instanceof ComplexContentValidator) {
                        SchemaType type = ((ComplexContentValidator)receiver).getSchemaType();
                        try {
                            getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                        } catch (SchemaException err) {
                            throw new XPathException(err);
                        }
                        ((ComplexContentValidator)receiver).setSchemaType((UserComplexType)xsiType);
                        validator = (ContentValidator)getUnderlyingReceiver();
                    } else {
                        validator = ContentValidator.makeValidator(nameCode, locationId, xsiType,
                                initialValidationMode, getPipelineConfiguration(), outputReceiver);
                    }
                } else if (receiver instanceof ContentValidator) {
                    // in the case of a simple ContentValidator, one will have been eagerly
                    // created by the receiver because this late construction is not possible
                    validator = (ContentValidator)getUnderlyingReceiver();
                } else if (initialType != null) {
                    // The initial type is used only when there is no xsi:type and no validator was
                    // installed in advance.
                    validator = ContentValidator.makeValidator(null, initialType,
                            getPipelineConfiguration(), outputReceiver);
                } else {
                    validator = ContentValidator.makeValidator(
                                nameCode, locationId, xsiType, initialValidationMode,
                                getPipelineConfiguration(), outputReceiver);
                }
                // These settings apply to whichever validator was chosen above.
                validator.setNamespaceResolver(namespaceResolver);
                validator.setIsOutput(isOutput());
                validator.setErrorCode(getErrorCode());

                // annotate the element with the type determined by the ContentValidator
                int annotation = validator.getAnnotation();
                if (isNilled) {
                    // A nilled element's annotation also gets the IS_NILLED bit.
                    annotation = annotation | NodeInfo.IS_NILLED;
                }
                SchemaType type = validator.getSchemaType();
                // The builder is opened here with depth 0. It is incremented for this same element
                // further down, once the start event has been passed on.
                if (type instanceof UserComplexType && ((UserComplexType) type).hasAssertions()) {
                    builder = new TinyBuilder();
                    builder.setPipelineConfiguration(getPipelineConfiguration());
                    builder.open();
                    builderDepth = 0;
                }
                // The start event for the outermost element goes to the constraint checker when
                // there is one, instead of straight to the output receiver.
                if (constraintChecker != null) {
                    ElementDecl decl = validator.getElementDeclaration();
                    if (decl != null) {
                        constraintChecker.setElementDeclaration(decl);
                    }

                    constraintChecker.startElement(nameCode, annotation, locationId, properties);
                } else {
                    outputReceiver.startElement(nameCode, annotation, locationId, properties);
                }
                stack.push(validator);
            } else {
                // When a child starts, the parent's attribute list is complete, so the parent must
                // receive startContent first.
                if (!contentStarted) {
                    startContent();
                }
                // The parent validator checks the child against its own content model and then
                // supplies the validator for the child.
                ContentValidator validator = (ContentValidator)stack.peek();
                validator.setXSIType(xsiType);
                validator.setNamespaceResolver(namespaceResolver);
                validator.startElement(nameCode, typeCode, locationId, properties);
                ContentValidator child = validator.getChildValidator();
                child.setNamespaceResolver(namespaceResolver);
                child.setUnderlyingReceiver(outputReceiver);
                child.setPipelineConfiguration(getPipelineConfiguration());
                child.setIsOutput(isOutput());
                child.setErrorCode(getErrorCode());
                // All following events go to the child validator until endElement restores its
                // parent.
                setUnderlyingReceiver(child);
                stack.push(child);
                contentStarted = false;
                // A builder is started only if none is open. A descendant with assertions inside
                // an ancestor that has assertions is captured by the ancestor's tree.
                if (builder == null) {
                    SchemaType type = child.getSchemaType();
                    if (type instanceof UserComplexType && ((UserComplexType) type).hasAssertions()) {
                        builder = new TinyBuilder();
                        builder.setPipelineConfiguration(getPipelineConfiguration());
                        builder.open();
                        builderDepth = 0;
                    }
                }
            }
            xsiType = null;

            if (builder != null) {
                builder.startElement(nameCode, typeCode, locationId, properties);
                builderDepth++;
            }

        } catch (ValidationException err) {
            // The hasBeenReported flag ensures each error is reported once, even when it passes
            // through several nested calls. It is still rethrown so the caller stops.
            if (!err.hasBeenReported()) {
                reportValidationError(err, true, locationId);
                err.setHasBeenReported();
            }
            throw err;
        }
    }

    /**
     * Set an initial ContentValidator to be used to validate the element.
     * @param validator
     */

    public void setInitialValidator(ContentValidator validator) {
        // The validator is chained to the output receiver and installed as the underlying
        // receiver. The first startElement will then find it and reuse it instead of creating a
        // new one.
        validator.setUnderlyingReceiver(outputReceiver);
        setUnderlyingReceiver(validator);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Must follow a startElement. On an empty stack, peek() throws EmptyStackException.
        ContentValidator validator = (ContentValidator)stack.peek();
        validator.attribute(nameCode, typeCode, value, locationId, properties);
        if (builder != null) {
            builder.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    public final void startContent()
    throws XPathException {
        contentStarted = true;
        ContentValidator validator = (ContentValidator)stack.peek();
        validator.startContent();
        if (builder != null) {
            builder.startContent();
        }
    }

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        // Text arriving before startContent() ends the attribute list implicitly.
        if (!contentStarted) startContent();
        ContentValidator validator = (ContentValidator)stack.peek();
        validator.characters(chars, locationId, properties);
        if (builder != null) {
            builder.characters(chars, locationId, properties);
        }
    }

    public void endElement()
    throws XPathException {

        if (!contentStarted) startContent();

        ContentValidator validator = (ContentValidator)stack.pop();
        validator.endElement();
        // Invalidity is only ever set here, never cleared, so endDocument sees any error from any
        // element.
        if (validator.isInvalid()) {
            setInvalid(true);
        }
        if (builder != null) {
            builder.endElement();
            builderDepth--;
            // Assertions run after builder.endElement(), so the last completed element is the one
            // just popped.
            SchemaType type = validator.getSchemaType();
            if (type instanceof UserComplexType && ((UserComplexType) type).hasAssertions()) {
                NodeInfo curr = builder.getLastCompletedElement();
                // At depth 0 the element is the root of a finished tree and is passed to the
                // assertions as it stands.
                if (builderDepth != 0) {
                    // element is nested inside another element, so take a copy, because the original belongs
                    // to a tree that is under construction
                    curr = VirtualCopy.makeVirtualCopy(curr, curr);
                }
                testAssertions(curr, ((UserComplexType)type).getAssertions());
            }
            // The outermost captured element has ended. The builder is discarded, and a later
            // element with assertions will start a new one.
            if (builderDepth == 0) {
                builder.close();
                builder = null;
            }

        }
        if (constraintChecker != null) {
            if (constraintChecker.isInvalid()) {
                this.setInvalid(true);
            }
        }
        // Events go back to the parent's validator, or to the output receiver after the outermost
        // element ends.
        if (!stack.isEmpty()) {
            setUnderlyingReceiver(((ContentValidator)stack.peek()));
        } else {
            setUnderlyingReceiver(outputReceiver);
        }
    }

    public void endDocument()
    throws XPathException {
        // Errors that were reported without stopping validation surface here as a single failure
        // at the end of the document.
        if (isInvalid()) {
            throw new ValidationException("One or more validation errors were reported");
        }
        nextReceiver.endDocument();
    }

    /**
     * Test the assertions on a user-defined complex type
     * @param element the element node to be tested
     * @param assertions the list of assertions defined on the element's type
     * @throws XPathException if failures occur in the evaluation of the assertions
     */

    public void testAssertions(NodeInfo element, Set assertions) throws XPathException {
        // Every assertion is evaluated even after one fails, so that all failures are reported.
        Iterator iter = assertions.iterator();
        while (iter.hasNext()) {
            Assertion assertion = (Assertion)iter.next();
            XPathExpression condition = assertion.getCondition();
            XPathDynamicContext context = condition.createDynamicContext(element);
            boolean result;
            try {
                result = ExpressionTool.effectiveBooleanValue(assertion.getCondition().iterate(context));
            } catch (XPathException err) {
                ValidationException de =
                        new ValidationException(
                                "Error evaluating assertion ( " + err.getMessage() + ")",
                                (SourceLocator)element);
                // An evaluation error is reported, and the assertion is then also treated as
                // false. It therefore produces a second "Assertion is false" report.
                reportValidationError(de, true, 0);
                result = false;
            }
            if (!result) {
                ValidationException ve =
                        new ValidationException(
                                "Assertion is false: " + Whitespace.collapseWhitespace(assertion.getConditionText()),
                                (SourceLocator)element);
                reportValidationError(ve, true, 0);
            }
        }
    }


}
