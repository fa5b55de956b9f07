/*
 * Validates a stream of element events against a schema by keeping one ContentValidator per open
 * element on a stack. startElement chooses the validator for the outermost element from several
 * sources (a preset validator, an xsi:type, the current underlying receiver, a preset type or the
 * global element declaration); for nested elements it asks the parent validator for a child
 * validator. Attributes and characters go to the validator on top, and endElement pops it and
 * restores the parent as the underlying receiver. While an element whose complex type has
 * assertions is open, its subtree is captured in a TinyBuilder so the assertions can be tested
 * when it ends. Per-component counts can be collected and are handed to the configured recipient
 * at endDocument.
 */
package com.welromex.validate;

import com.welromex.schema.Assertion;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.tree.wrapper.VirtualCopy;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * ValidationStack is a filter that validates the event stream using a stack of
 * content validators, one for each open element
 * */

public class ValidationStack extends ValidatingFilter {

    /**
     * The top entry is the validator for the innermost open element; the stack is empty before the
     * outermost start tag and again after its end tag.
     */
    private Stack<ContentValidator> stack = new Stack<ContentValidator>();
    /**
     * Whether startContent has already been sent to the validator on top; it is reset to false
     * after each push so a new child's start tag can still receive attributes.
     */
    private boolean contentStarted = false;
    /**
     * Receiver given to the constructor: validators write their output to it, and it becomes the
     * underlying receiver again whenever the stack empties.
     */
    private Receiver outputReceiver;
    /**
     * Used for the outermost element only when no xsi:type is present; in that case the top-level
     * name check is skipped.
     */
    private ContentValidator initialValidator;
    /**
     * Read at every startElement whose validator is not a SkipValidator, so it must be set to a
     * list (possibly empty) before the first start tag.
     */
    private List xsiValidationErrors;
    private int initialValidationMode;
    private SchemaType initialType;
    /**
     * Stays as last set through setIsNilled; nothing in this class clears it after an element.
     */
    private boolean isNilled = false;
    /**
     * When non-null, an outermost element with a different name is reported as a validation error,
     * but a validator is still built and processing continues.
     */
    private NodeName topLevelElement = null;

    /**
     * Looked up from the pipeline by class name; it is given the builder when subtree capture
     * starts and deactivated when capture ends.
     */
    private AssertionTreeBuilder assertionBuilder;
    /**
     * Non-null only while a subtree rooted at an element whose type has assertions is being
     * captured.
     */
    private TinyBuilder builder;
    /**
     * Number of open elements inside the captured subtree. For example, a root with assertions and
     * one child give 1 after the root starts, 2 after the child starts, 1 after the child ends,
     * and 0 after the root ends, at which point capture stops.
     */
    private int builderDepth;

    /**
     * Null unless statistics are kept; keys are element declarations and types of nested elements
     * and attribute types, and values are occurrence counts.
     */
    private Map<SchemaComponent, Integer> statistics; // coverage statistics, if required

    /**
     * Installs next's pipeline configuration on this filter through the overridden setter, so a
     * Controller may be created and statistics enabled before the assertion builder is fetched
     * from the same configuration.
     */
    public ValidationStack(Receiver next, int validationMode, SchemaType type) {
        super(next);
        outputReceiver = next;
        initialValidationMode = validationMode;
        initialType = type;
        PipelineConfiguration pipe = next.getPipelineConfiguration();
        this.setPipelineConfiguration(pipe);
        assertionBuilder = (AssertionTreeBuilder)pipe.getComponent(AssertionTreeBuilder.class.getName());
    }

    /**
     * Set the pipeline configuration
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Validation and assertion evaluation need a Controller; when the pipeline has none, a
        // schema-aware one is created from the configuration and attached to it.
        if (pipe.getController() == null) {
            Controller controller = new Controller(pipe.getConfiguration());
            controller.getExecutable().setSchemaAware(true);
            pipe.setController(controller);
        }
        // Check if statistics are required
        if (pipe.getParseOptions().getValidationStatisticsRecipient() != null) {
            // Statistics are kept only when the parse options name a recipient; endDocument sends
            // the collected map to that recipient.
            setKeepStatistics(true);
        }
    }

    /**
     * Set the name of the required top-level element
     * @param name the required name
     */

    public void setTopLevelElement(NodeName name) {
        topLevelElement = name;
    }

    public NodeName getTopLevelElement() {
        return topLevelElement;
    }

    /**
     * Notify an unparsed entity URI.
     *
     * @param name     The name of the unparsed entity
     * @param publicId The public identifier of the unparsed entity
     * @param systemId The system identifier of the unparsed entity
     */

    @Override
    public void setUnparsedEntity(String name, String systemId, String publicId)
            throws XPathException {
        // The unparsed entity is passed on both down the pipeline and to the constraint checker,
        // when one exists.
        super.setUnparsedEntity(name, systemId, publicId);
        ConstraintChecker cc = getConstraintChecker();
        if (cc != null) cc.setUnparsedEntity(name, systemId, publicId);
    }

    public void setIsNilled(boolean nilled) {
        this.isNilled = nilled;
    }

    /**
     * Register a set of validation errors that occurred, but only during handling of the
     * xsi:type attribute. 
     * @param errors The list of errors
     */

    public void setXsiValidationErrors(List errors) {
        xsiValidationErrors = errors;
    }

    /**
     * Start of element
     */

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties) throws XPathException {
        // Each start tag either sets up the outermost validator and emits the start tag, or lets
        // the parent validator check the child and pushes the child's validator; in both cases
        // subtree capture for assertions may begin.
        SchemaType xsiType = getValidationContext().getXSIType();
        if (isNilled) {
            properties |= 0x10;
        }
        try {
            // The name code is needed both for the display name in errors and, masked with
            // NamePool.FP_MASK, for looking up the global element declaration.
            int nameCode = elemName.allocateNameCode(getNamePool());

            // if we are at the top level, establish the initial validator

            if (stack.isEmpty()) {
                ContentValidator initial;
                // A preset validator wins only when there is no xsi:type; an xsi:type forces a
                // validator to be derived below.
                if (initialValidator != null && xsiType == null) {
                    initial = initialValidator;
                } else {
                    // first check the element is what it ought to be
                    if (topLevelElement != null && !topLevelElement.equals(elemName)) {
                        // If both wrapped display names come out equal, for example the same
                        // prefix bound to different namespaces, Clark names are used so the
                        // message tells the two apart.
                        String required = Err.wrap(topLevelElement.getDisplayName(), 1);
                        String actual = Err.wrap(getNamePool().getDisplayName(nameCode), 1);
                        if (required.equals(actual)) {
                            required = topLevelElement.getStructuredQName().getClarkName();
                            actual = elemName.getStructuredQName().getClarkName();
                        }
                        ValidationException ve = new ValidationException(
                                "Top-level element name is " + actual + ", required name is " + required);
                        reportValidationError(ve, false, locationId);
                    }

                    Receiver initialReceiver = getUnderlyingReceiver();

                    if (xsiType != null) {
                        // For these receivers the validator is built from the xsi:type alone, with
                        // no check against a declared type.
                        if (initialReceiver instanceof EmptyContentValidator || initialReceiver instanceof AnyTypeValidator || initialReceiver instanceof LaxValidator) {
                            initial = ContentValidator.makeValidatorForType(null, xsiType, getPipelineConfiguration(), outputReceiver);
                        } else if (initialReceiver instanceof SimpleContentValidator) {
                            SchemaType type = ((SimpleContentValidator)initialReceiver).getSchemaType();
                            try {
                                // The xsi:type must be derivable from the type the validator
                                // already has; a SchemaException is wrapped in a plain
                                // XPathException, so it is not handled by the ValidationException
                                // catch below.
                                getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                            } catch (SchemaException e) {
                                throw new XPathException(e);
                            }
                            ((SimpleContentValidator)initialReceiver).setSchemaType(xsiType);
                            initial = (ContentValidator)getUnderlyingReceiver();
                        } else if (initialReceiver instanceof ComplexContentValidator) {
                            SchemaType type = ((ComplexContentValidator)initialReceiver).getSchemaType();
                            try {
                                getConfiguration().checkTypeDerivationIsOK(xsiType, type, 0);
                            } catch (SchemaException e) {
                                throw new XPathException(e);
                            }
                            ((ComplexContentValidator)initialReceiver).setSchemaType((UserComplexType)xsiType);
                            initial = (ContentValidator)getUnderlyingReceiver();

                        } else {
                            // No validator is available to adapt, so one is built from the global
                            // declaration and the xsi:type; if that fails, the error is reported
                            // and a LaxValidator lets processing continue.
                            ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(nameCode & NamePool.FP_MASK);
                            try {
                                initial = ContentValidator.makeValidator(decl, nameCode, locationId, getValidationContext(),
                                            xsiType, initialValidationMode, getPipelineConfiguration(), outputReceiver);
                            } catch (ValidationException e) {
                                reportValidationError(e, false, locationId);
                                initial = new LaxValidator(outputReceiver);
                            }
                        }
                    } else if (initialReceiver instanceof ContentValidator) {
                        // With no xsi:type, a ContentValidator already installed as the underlying
                        // receiver is reused as it stands.
                        initial = (ContentValidator)getUnderlyingReceiver();
                    } else if (initialType != null) {
                        initial = ContentValidator.makeValidatorForType(null, initialType, getPipelineConfiguration(), outputReceiver);
                    } else {
                        // Last resort: build from the global element declaration; a failure is
                        // reported and the element is then handled laxly.
                        ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(nameCode & NamePool.FP_MASK);
                        try {
                            initial = ContentValidator.makeValidator(decl, nameCode, locationId, getValidationContext(),
                                            xsiType, initialValidationMode, getPipelineConfiguration(), outputReceiver);
                        } catch (ValidationException e) {
                            reportValidationError (e, false, locationId);
                            initial = new LaxValidator(outputReceiver);
                        }
                    }

                    // Validators chosen in this branch get the shared validation context; a preset
                    // initialValidator is used without this call.
                    initial.setValidationContext(getValidationContext());
                }

                // establish an annotation for the top-level element

                SchemaType annotation = initial.getAnnotation();

                // establish a constraint checker for the element and pass it down the pipeline

                initial.setConstraintChecker(getConstraintChecker());

                if (isNilled) {
                    properties |= 0x10;
                }

                // Report any validation errors that occurred during handling of the xsi:type attribute

                if (!(initial instanceof SkipValidator)) {
                    // Errors collected while handling xsi:type are reported against this element
                    // unless the element is being skipped.
                    if (!xsiValidationErrors.isEmpty()) {
                        for (Object xsiValidationError : xsiValidationErrors) {
                            ValidationException err = (ValidationException) xsiValidationError;
                            reportValidationError(err, false, locationId);
                        }
                    }
                }

                SchemaType type = initial.getSchemaType();
                // A simple-content ID type on the outermost element only produces a warning; any
                // exception thrown by the error listener is swallowed.
                if (initial instanceof SimpleContentValidator && type.isIdType()) {
                    TransformerException err = new XPathException(
                            "During validation, using an ID element at the outermost level has no effect");
                    try {
                        getPipelineConfiguration().getErrorListener().warning(err);
                    } catch (TransformerException err2) {
                        // ignore, no action
                    }
                }

                // If the outermost type has assertions, capture of the whole document element
                // starts here, with line numbering enabled in the tree.
                if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                    // the document is valid only if the assertions in this type are true

                     builder = new TinyBuilder(getPipelineConfiguration());
                     builder.setLineNumbering(true);
                     builder.open();
                     builder.startElement(elemName, typeCode, locationId, properties);

                     // The start-tag buffer supplies the element's in-scope namespaces, which are
                     // copied into the tree so prefixes used in assertion expressions and content
                     // can be resolved there.
                     NamespaceResolver nr = getValidationContext().getStartTagBuffer();

                        // copy namespace information for the outermost element

                        for (Iterator<String> iter = nr.iteratePrefixes(); iter.hasNext();) {
                            String prefix = iter.next();
                            String uri = nr.getURIForPrefix(prefix, true);
                            builder.namespace(new NamespaceBinding(prefix, uri), 0);
                        }

                        // Set to 0 here and raised to 1 at the end of this method, so it counts
                        // the element itself.
                        builderDepth = 0;
                        assertionBuilder.activate(builder);

                }

                // establish a ConstraintChecker for the outermost output element, and make this the output
                // receiver for the validator

                ConstraintChecker constraintChecker = getConstraintChecker();
                // The outermost start tag goes through the constraint checker when there is one,
                // with the declaration given to it first; otherwise it goes straight to the output
                // receiver.
                if (constraintChecker != null) {
                    ElementDecl element = initial.getElementDeclaration();
                    if (element != null) {
                        constraintChecker.setElementDeclaration(element);
                    }
                    constraintChecker.startElement(elemName, annotation, locationId, properties);
                } else {
                    outputReceiver.startElement(elemName, annotation, locationId, properties);
                }
                stack.push(initial);
            } else {

                // we are not at the top level

                if (!contentStarted) {
                    // The parent's content must be started before its first child is checked
                    // against the content model.
                    startContent();
                }
                ContentValidator parent = stack.peek();
                // The parent checks the child's name against its content model; only after that
                // can it supply the child's validator.
                parent.startElement(elemName, typeCode, locationId, properties);

                ContentValidator child = parent.getChildValidator();
                child.setValidationContext(getValidationContext());
                // Child validators write directly to the output receiver, not through their
                // parent.
                child.setUnderlyingReceiver(outputReceiver);
                if (statistics != null) {
                    incrementStatistics(child.getElementDeclaration());
                    incrementStatistics(child.getSchemaType());
                }
                // The child becomes the underlying receiver so events forwarded by this filter
                // reach it.
                setUnderlyingReceiver(child);

                stack.push(child);
                contentStarted = false;

                // Report any validation errors that occurred during handling of the xsi:type attribute

                if (!(child instanceof SkipValidator)) {
                    if (!xsiValidationErrors.isEmpty()) {
                        for (Object xsiValidationError : xsiValidationErrors) {
                            ValidationException err = (ValidationException) xsiValidationError;
                            reportValidationError(err, false, locationId);
                        }
                    }
                }

                // A new capture starts only when none is active; nested types with assertions are
                // tested later from the tree of the enclosing capture.
                if (builder == null) {

                // if this element type has assertions, build an in-memory node to test them later

                SchemaType type = child.getSchemaType();
                if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                     // Unlike the outermost case, line numbering is not switched on in this tree.
                     builder = new TinyBuilder(getPipelineConfiguration());
                     builder.open();
                     builder.startElement(elemName, typeCode, locationId, properties);

                     NamespaceResolver nr = getValidationContext().getStartTagBuffer();

                    // copy namespace information for the outermost element

                    for (Iterator<String> iter = nr.iteratePrefixes(); iter.hasNext();) {
                        String prefix = iter.next();
                        String uri = nr.getURIForPrefix(prefix, true);
                        builder.namespace(new NamespaceBinding(prefix, uri), 0);
                    }

                    builderDepth = 0;
                    assertionBuilder.activate(builder);

                }

                }
            }

            xsiType = null;

            // maintain a count of the depth if within a subtree rooted at a complex type with assertions

            if (builder != null) {
                builderDepth++;
            }

        } catch (ValidationException ve) {
            // A validation error is reported only once; after that it is rethrown unless the
            // pipeline is set to recover from validation errors.
            if (!ve.hasBeenReported()) {
                reportValidationError(ve, true, locationId);
                ve.setHasBeenReported(true);
            }
            if (!getPipelineConfiguration().isRecoverFromValidationErrors()) {
                throw ve;
            }
        }
    }

    public void setInitialValidator(ContentValidator validator) {
        this.initialValidator = validator;
    }

    @Override
    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {
        // Attributes belong to the element whose validator is on top; it receives the current
        // start-tag buffer before the attribute.
        ContentValidator current = stack.peek();
        current.setStartTagBuffer(getStartTagBuffer());
        current.attribute(nameCode, typeCode, value, locationId, properties);
        if (statistics != null) {
            // Attribute types are counted only when the validator is an AttributeValidator and it
            // reports a non-null type for the latest attribute.
            if (current instanceof AttributeValidator) {
                SimpleType type = ((AttributeValidator) current).getMostRecentAttributeType();
                if (type != null) {
                    incrementStatistics(type);
                }
            }
        }
    }

    /**
     * Start of the content of an element (that is, the first child node)
     */

    @Override
    public final void startContent() throws XPathException {
            // Marks content as started so characters, child start tags and endElement do not send
            // startContent a second time.
            contentStarted = true;
            ContentValidator current = stack.peek();
            current.startContent();
    }


    @Override
    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Text is the first content of an element when no child has been seen yet, so content is
        // started first.
        if (!contentStarted) {
            startContent();
        }
        ContentValidator current = stack.peek();
        current.characters(chars, locationId, properties);
    }

    /**
     * End of element
     */

    @Override
    public void endElement() throws XPathException {
            // An element with no content still gets startContent before its end.
            if (!contentStarted) {
                startContent();
            }

            ContentValidator finished = stack.pop();

            // The validator finishes its own checks before any assertions on the element's type
            // are tested.
            finished.endElement();

            // If an assertion needs to be checked, make a virtual copy of the document containing just
            // the subtree rooted at this element

            if (builder != null) {
                builderDepth--;
                SchemaType type = finished.getSchemaType();
                if (type instanceof UserComplexType && ((UserComplexType)type).hasAssertions()) {
                    // At depth zero the finished element is the one that started the capture, so
                    // the builder receives its end tag before testing; deeper elements are wrapped
                    // by VirtualCopy.makeVirtualCopy(root, root) so they are tested as the root of
                    // their own tree.
                    NodeInfo root = builder.getLastCompletedElement();
                    if (builderDepth != 0) {
                        root = VirtualCopy.makeVirtualCopy(root, root);
                    } else {
                        builder.endElement();
                    }
                    testAssertions(root, (UserComplexType)type);
                }
                // When depth returns to zero the capture is over: the builder is closed, the
                // assertion builder deactivated and the field cleared, so a later element with
                // assertions starts a fresh capture.
                if (builderDepth == 0) {
                builder.close();
                assertionBuilder.deactivate();
                builder = null;
                }
            }

            // The parent's validator takes over again; once the outermost element ends, output
            // goes straight to the output receiver and any invalidity is reported.
            if (!stack.isEmpty()) {
                setUnderlyingReceiver(stack.peek());
            } else {
                setUnderlyingReceiver(outputReceiver);
                reportIfInvalid();
            }
    }

    @Override
    public void endDocument() throws XPathException {
        // The end of document is forwarded before invalidity is reported and statistics are handed
        // over.
        nextReceiver.endDocument();
        reportIfInvalid();
        if (statistics != null) {
            getPipelineConfiguration().getParseOptions().getValidationStatisticsRecipient().notifyValidationStatistics(statistics);
        }
    }

    /**
     * For simple content, the typed value is computed once and passed to every assertion, using
     * the root's in-scope namespaces only when the type is namespace-sensitive. A null result from
     * a test means it passed; an empty list means failure with no items to name; otherwise up to
     * 50 items are listed, for example 120 offending items yield "(1-50)" and 50 lines.
     */
    public void testAssertions(NodeInfo root, UserComplexType type) throws XPathException {

        // check the assertions on this element, if any

            Set<Assertion> assertions = type.getAssertions();
            AtomicSequence value = null;
            if (type.isSimpleContent()) {
                CharSequence s = root.getStringValueCS();
                SimpleType st = type.getSimpleContentType();
                NamespaceResolver ns = st.isNamespaceSensitive() ? new InscopeNamespaceResolver(root) : null;
                value = st.getTypedValue(s, ns, getConfiguration().getConversionRules());
            }
            for (Assertion assertion : assertions) {

                // A null result means the assertion holds for this element.
                List offendingItems = assertion.test(root, value, getValidationContext());
                if (offendingItems != null) {

                    String message = "Element " + root.getDisplayName() + " does not satisfy assertion";
                    // The assertion's own message is used when present; otherwise the condition
                    // text, with whitespace collapsed, describes the failure.
                    if (assertion.getMessage() != null) {
                        message += ". " + assertion.getMessage();
                    } else {
                        message += " " + Whitespace.collapseWhitespace(assertion.getConditionText());
                    }

                    if (offendingItems.isEmpty()) {
                        ValidationException error = new ValidationException(message, (SourceLocator) root);
                        reportValidationError(error, true, 0);

                    } else {
                        message += ". Offending items are: ";
                        int limit = offendingItems.size();
                        if (limit > 50) {
                            limit = 50;
                            message = message + "(1-50)";
                        }
                        for (int i = 0; i < limit; i++) {
                            Item item = (Item) offendingItems.get(i);
                            // Offending nodes are shown by their path in the tree, and other items
                            // by their string value.
                            if (item instanceof NodeInfo) {
                                message += "\n    " + Navigator.getPath((NodeInfo) item);
                            } else {
                                message += "\n    " + item.getStringValue();
                            }
                        }
                        ValidationException error = new ValidationException(message, (SourceLocator) root);
                        reportValidationError(error, true, 0);
                    }
                }

            }
    }

    /**
     * Counts start at 1 on first sight; for example, a type seen on three nested elements ends
     * with a count of 3.
     */
    private void incrementStatistics(SchemaComponent component) {
        Integer count = statistics.get(component);
        if (count == null) {
            statistics.put(component, 1);
        } else {
            statistics.put(component, count + 1);
        }
    }

    /**
     * Turning statistics on always creates a new empty map, so any counts already collected are
     * discarded.
     */
    public void setKeepStatistics(boolean keep) {
        if (keep) {
            statistics = new HashMap<SchemaComponent, Integer>();
        } else {
            statistics = null;
        }
    }

    /**
     * Returns the live map, or null when statistics are not being kept.
     */
    public Map<SchemaComponent, Integer> getCoverageStatistics() {
        return statistics;
    }

}
