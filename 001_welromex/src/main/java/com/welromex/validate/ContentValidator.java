package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.TypeAlternative;
import com.welromex.schema.UserComplexType;

import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationParams;

/**
  * An abstract class implementing the common functionality of a content validator.
  * A content validator checks that the content of an element conforms to its declared type.
  * A content validator is a filter that can be inserted into the push pipeline.
  */

public abstract class ContentValidator extends ValidatingFilter {


    public static final int NIL_IGNORED = 0;     // no element declaration, so nillability is not considered
    public static final int NIL_ALLOWED = 1;     // element is nillable under the effective schema
    public static final int NIL_DISALLOWED = 2;  // element is not nillable under the effective schema

    protected ContentValidator childValidator;
    private int containingElement = -1;                 // fingerprint of the element whose content is being validated
    private int containingElementLocation;              // location id of the element whose content is being validated

    // nil is true if xsi:nil="true" is present on this element 
    protected boolean nil = false;
    private int nillability = NIL_IGNORED;

    private ElementDecl elementDecl;
    private SchemaType annotation = net.sf.saxon.type.Untyped.getInstance();

    protected List<String> pendingMessages;
    /**
    * Create a ContentValidator
    * @param next The next receiver in the pipeline
    */

    public ContentValidator(Receiver next) {
        super(next);
    }


    /**
    * Say what element we are validating. This method should be called immediately
     * before startDocument or startElement
    * @param fingerprint the fingerprint of the containing element, or -1 if there is none
     * @param locationId the location of the containing element
    */

    public void setContainingElement(int fingerprint, int locationId) {
        containingElement = fingerprint;
        containingElementLocation = locationId;
    }

    /**
     * Set the element declaration for the validator: this is available when the
     * validator is being used to validate the content of the element. It is typically
     * set for a ComplexContentValidator or a SimpleContentValidator
     * @param decl The declaration of the containing element being validated
     */

    protected void setElementDeclaration(ElementDecl decl) {
        elementDecl = decl;
    }

    /**
     * Get the element declaration: this is available when the validator is being used
     * to validate the content of the element. It is typically available for a
     * ComplexContentValidator or a SimpleContentValidator
     * @return The declaration of the containing element being validated
     */

    protected ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Get the fingerprint of the element whose content is being validated
     * @return the fingerprint of the containing element, or -1 if none has been set
     */

     public int getContainingElement() {
        return containingElement;
     }

     /**
     * Get the location id of the containing (parent) element
     * @return the location id of the containing (parent) element
     */

    public int getContainingElementLocationId() {
        return containingElementLocation;
    }

     /**
     * Get the name of the element whose content is being checked.
     * @return the name of the containing element. If this cannot be determined
     * for some reason, return "element" instead.
     */

    protected String getContainingElementName() {
        int fp = getContainingElement();
        if (fp == -1) {
            return "element";
        } else {
            return "element " + Err.wrap(getNamePool().getDisplayName(fp), Err.ELEMENT);
        }
    }


    /**
     * Get the type that this validator is validating against
     * @return the schema type that is used to validate the content
     */

    public abstract SchemaType getSchemaType();

    /**
    * Set the dynamic type that this receiver records for validation
     * @param annotation the type annotation to be assigned to the element
    */

    protected final void setAnnotation(SchemaType annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the dynamic type annotation for this element
     * @return the annotation
     */

    protected final SchemaType getAnnotation() {
        return annotation;
    }


     /**
     * Get a NamespaceResolver so that namespaces can be resolved
     * @return the namespace resolver that can be used to resolve namespace prefixes
     * used in this subtree
     */

    public NamespaceResolver getNamespaceResolver() {
        return getStartTagBuffer();
    }

    /**
    * Set indication of whether the element is nillable or not
    * @param nillability whether the elementis nillable under the effective schema.
     * Valid values are {@link #NIL_IGNORED}, {@link #NIL_ALLOWED} anf {@link #NIL_DISALLOWED}
    */

    public void setNillability(int nillability) {
        this.nillability = nillability;
    }

    /**
     * Get indication of whether the element is nillable or not
     * @return whether the elementis nillable under the effective schema.
     * Valid values are {@link #NIL_IGNORED}, {@link #NIL_ALLOWED} anf {@link #NIL_DISALLOWED}
     */

    public int getNillability() {
        return nillability;
    }

    /**
    * Determine whether the element is nil. This only applies when nilability is NIL_ALLOWED.
    * @return true if the element is nil, as determined by the presence of the xsi:nil="true" attribute
    */

    public boolean isNil() {
        return nil;
    }



    /**
     * Start of an element. This call is notifying the receiver that an element
     * is starting. The NamePool ensures that the name is available for use after the
     * startElement call; the actual contents of the nameCode array, which holds the name
     * code, are not guaranteed stable. For element events, the nameCode is never -1, so there is
     * no need to check for this value.
     * @param nameCode identifies the name of the element
     * @param typeCode - Identifies the type annotation of the element node
     * @param locationId is set to an integer which can be interpreted using a LocationProvider
     * @param properties bit-significant properties of the element node. If there are no relevant
     * properties, zero is supplied. The definitions of the bit settings are in class {@link ReceiverOptions}
     */

    public void startElement (NodeName nameCode, SchemaType typeCode, int locationId, int properties)
        throws XPathException {

        // tell the ConstraintChecker the element declaration to use.

        if (getConstraintChecker() != null) {
            ElementDecl element = getChildValidator().getElementDeclaration();
            if (element != null) getConstraintChecker().setElementDeclaration(element);
        }

        try {
            nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        } catch (ValidationException ve) {
            reportValidationError(ve, true, locationId);
        }
    }

     /**
     * Static factory method to create the appropriate validator
      * @param elementDecl The element declaration to which the content will be validated
     * @param nameCode The name of the validated element
     * @param locationId The location of the element (for diagnostics)
     * @param validationContext context information for use during validation
     * @param governingType The type against which validation is to take place (may be null if no specified type)
     * @param validation The validation mode (strict, lax, etc)
     * @param pipe PipelineConfiguration used in case of error reporting
     * @param nextReceiver The receiver to which this validator sends output events
     * @return the constructed ContentValidator
     * @throws ValidationException if this fails to construct an appropriate content validator
     * because of context dependencies, in particular the absence of an element declaration or
     * governing (declared) type.
    */

    public static ContentValidator makeValidator(
                            ElementDecl elementDecl,
                            int nameCode,
                            int locationId,
                            ValidationContext validationContext,
                            SchemaType governingType, int validation,
                            PipelineConfiguration pipe,
                            Receiver nextReceiver) throws ValidationException {

        ContentValidator val;
        Configuration config = pipe.getConfiguration();

        int nillability = NIL_IGNORED;

        // Validation mode strip with no governing type passes the content through unchecked; if an
        // xsi:type is present, strip mode falls through to the branches below, so the content is still
        // validated against that type.
        if (validation == Validation.STRIP && governingType == null) {
            val = new SkipValidator(nextReceiver);

        } else if (validation == Validation.BY_TYPE) {
            val = makeValidatorForType(null, governingType, pipe, nextReceiver);

        } else if (elementDecl == null) {
            // With no declaration, a governing type (for example from xsi:type) is still enough to
            // validate against; otherwise strict mode raises cvc-elt.1 and any other mode falls back to
            // lax validation.
            if (governingType != null) {
                val = makeValidatorForType(null, governingType, pipe, nextReceiver);
            } else if (validation == Validation.STRICT) {
                String name = Err.wrap(config.getNamePool().getClarkName(nameCode), Err.ELEMENT);
                String message = "Cannot validate " + name + ": no element declaration available";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "1");
                throw ve;
            } else {
                val = new LaxValidator(nextReceiver);
                val.setUnderlyingReceiver(nextReceiver);
            }

        } else {
            if (elementDecl.isAbstract()) {
                String msg = "Invalid element " +
                        Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                        ": the element is declared to be abstract";
                throw new ValidationException(msg);
            }

            // Nillability is decided only when a declaration exists; every other path leaves
            // NIL_IGNORED.
            nillability = elementDecl.isNillable() ? NIL_ALLOWED : NIL_DISALLOWED;

            // ensure that the namespace of the element (which is knowable) is sealed
            config.sealNamespace(elementDecl.getTargetNamespace());

            // 631 is the fingerprint of xs:untypedAtomic
            if (governingType!=null && governingType.getFingerprint()==StandardNames.XS_UNTYPED_ATOMIC) {
                throw new ValidationException("Cannot use xs:untypedAtomic as governing type for validation");
            }

            // Type alternatives are tried only when a start tag buffer exists; without one, the
            // declared type is used even if the declaration has alternatives.
            SchemaType elType = elementDecl.getType();
            StartTagBufferEE startTagBuffer = validationContext.getStartTagBuffer();
            if(startTagBuffer != null && elementDecl.hasTypeAlternatives()) {
                try {
                    elType = getConditionalType(startTagBuffer, elementDecl);
                } catch (XPathException e){
                    if (e instanceof ValidationException) {
                        throw (ValidationException)e;
                    } else {
                        throw new ValidationException(e);
                    }
                }
            }

            // An xsi:type replaces the selected type only if it derives from it without using a
            // method blocked by the declaration or the type; the two block masks are ORed, so a
            // method blocked by either one is refused.
            if (elType!=null && governingType != null) {
                int block = elementDecl.getBlock() | elType.getBlock();
                try {
                    config.checkTypeDerivationIsOK(governingType, elType, block);
                    elType = governingType;
                } catch (SchemaException err) {
                    ValidationException ve = new ValidationException(
                            "The xsi:type is not validly derived from the declared type. " +
                            err.getMessage());
                    ve.setConstraintReference(1, "cvc-elt", "4.3");
                    throw ve;
                }
            }

            // A null type means any content is accepted unless an xsi:type narrows it.
            if (elType == null) {
                if (governingType == null) {
                    val = new AnyTypeValidator(nextReceiver);
                } else {
                    val = makeValidatorForType(elementDecl, governingType, pipe, nextReceiver);
                }

            } else if (elType instanceof UserComplexType && ((ComplexType)elType).isAbstract()) {
                if (governingType == null) {
                    ValidationException ve = new ValidationException("Cannot validate content against an abstract type");
                    ve.setConstraintReference(1, "cvc-complex-type", "1");
                    throw ve;
                }
                val = makeValidatorForType(elementDecl, governingType, pipe, nextReceiver);
            } else {
                // governingType is reassigned so that the annotation set below records the type
                // actually used.
                governingType = elType;
                val = makeValidatorForType(elementDecl, elType, pipe, nextReceiver);
            }
        }
        val.setPipelineConfiguration(pipe);
        // Only the low 20 bits of the name code are kept (for example 0x1234567 gives
        // 0x34567); the upper bits are dropped.
        val.setContainingElement(nameCode == -1 ? -1 : (nameCode & NamePool.FP_MASK), locationId);
        val.setValidationContext(validationContext);
        val.setNillability(nillability);
        val.setElementDeclaration(elementDecl);
        // With no governing type, the element is annotated as untyped rather than left null.
        val.setAnnotation(governingType == null ? Untyped.getInstance() : governingType);
        return val;
    }

    /**
     * Returns the type of the first alternative whose condition is true, or the first alternative
     * with no condition, which ends the search; if none matches, the declared type is returned.
     */
    private static SchemaType getConditionalType(StartTagBufferEE startTagBuffer, ElementDecl elementDecl) throws XPathException {

        SchemaType eltype = elementDecl.getType();
        // Conditions are evaluated against a skeleton element built from the buffered start tag,
        // so only the element's own name and attributes are visible, not its content.
        NodeInfo element = startTagBuffer.createSkeletonElementNode();
        for(TypeAlternative alt : elementDecl.getTypeAlternatives()) {
            XPathExpression exp = alt.getCondition();
            if(exp == null) {
                eltype = alt.getSchemaType();
                break;
            }

            XPathDynamicContext context = exp.createDynamicContext(element);
            Controller controller = context.getXPathContextObject().getController();
            // doc() is made to fail and the default collection is made empty, so a condition
            // cannot read external documents.
            context.setURIResolver(new StandardURIResolver(startTagBuffer.getConfiguration()){
                public Source resolve(String href, String base) throws XPathException {
                    throw new XPathException("Use of doc() function within an assertion is not allowed", "FODC0002");
                }
            });
            controller.setDefaultCollection(Collection.EMPTY_COLLECTION);

            ValidationParams actualParams = startTagBuffer.getPipelineConfiguration().getParseOptions().getValidationParams();
            Map<StructuredQName, XPathVariable> declaredParams = alt.getParameters();
            // Every declared parameter gets a value: the one supplied in the parse options'
            // validation parameters, or else the parameter's default.
            for(StructuredQName p : declaredParams.keySet()){
                XPathVariable var = declaredParams.get(p);
                Sequence paramValue = actualParams.get(p);
                if(paramValue != null) {
                    context.setVariable(var, paramValue);
                } else {
                    context.setVariable(var, var.getDefaultValue());
                }
            }

            try {
                if(!ExpressionTool.effectiveBooleanValue(exp.iterate(context))) continue;
                eltype = alt.getSchemaType();
                break;
            }
            catch (XPathException err) {
                PipelineConfiguration pipe = startTagBuffer.getPipelineConfiguration();
                try {

                    XPathException warning = new XPathException("Dynamic error occurred during evaluation of Conditional Type Alternative test: " +
                                                                err.getMessage(), err);
                    pipe.getErrorListener().warning(warning);
                } catch (TransformerException err2) {
                    throw XPathException.makeXPathException(err2);
                }
             }

        }
        return  eltype;
    }

    protected abstract ContentValidator getChildValidator();

    /**
     * Maps a type to its validator: simple types and complex types with simple content go to
     * SimpleContentValidator; abstract complex types and xs:untypedAtomic are rejected; the
     * remaining complex types are assumed to be user complex types and are cast without a check.
     */
    public static ContentValidator makeValidatorForType(
            ElementDecl elementDecl,
            SchemaType schemaType,
            PipelineConfiguration pipe,
            Receiver nextReceiver) throws ValidationException {

            ContentValidator val;
            if (schemaType instanceof SimpleType) {
                val = new SimpleContentValidator(elementDecl, schemaType, nextReceiver);
            } else if (schemaType instanceof AnyType) {
                val = new AnyTypeValidator(elementDecl, nextReceiver);
            } else {
                // xs:untypedAtomic cannot be used as the governing type
                if (schemaType.getFingerprint() == StandardNames.XS_UNTYPED_ATOMIC) {
                    throw new ValidationException("Cannot use xs:untypedAtomic as governing type for validation");
                }
                // otherwise assume that it is a complex type
                ComplexType complexType = (ComplexType)schemaType;
                if (complexType.isSimpleContent()) {
                    // declared type is complexType, but with simple content
                    val = new SimpleContentValidator(elementDecl, complexType, nextReceiver);
                } else if (complexType.isAbstract()) {
                    ValidationException err = new ValidationException(
                            "Cannot use an abstract type as the governing type for validation");
                    err.setConstraintReference(1, "cvc-complex-type", "1");
                    throw err;
                } else if (complexType.isEmptyContent()) {
                    // No child
                    val = new EmptyContentValidator((UserComplexType)complexType, nextReceiver);
                } else if (complexType.isAllContent()) {
                    val = new AllElementValidator((UserComplexType)complexType, nextReceiver);
                } else {
                    // it can now be only element-only or mixed
                    val = new ComplexContentValidator(elementDecl, (UserComplexType)complexType, nextReceiver);
                }
            }
            return val;
    }

     /**
     * End of document event. This event must be passed on by all receivers.
     * We report any invalid child elements that were deferred at the time
     * they were encountered.
     */

    public void endDocument () throws XPathException {
        // Deferred reports of invalid children must be emitted before endDocument passes on, while
        // this validator is still in the pipeline.
        reportIfInvalid();
        nextReceiver.endDocument();
    }

    protected void makeChildValidator(
            ElementDecl elementDecl,
            int nameCode,
            int locationId,
            int process)
            throws XPathException {
        // The child inherits the xsi:type recorded in the validation context and shares this
        // validator's constraint checker.
        try {
            childValidator = ContentValidator.makeValidator(
                        elementDecl,
                        nameCode,
                        locationId,
                        getValidationContext(),
                        getValidationContext().getXSIType(),
                        process,
                        getPipelineConfiguration(),
                        getUnderlyingReceiver());

            childValidator.setConstraintChecker(getConstraintChecker());
        } catch (ValidationException e) {
            String message = e.getMessage();
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException ve = new ValidationException(message);
            ve.setSourceLocator(e.getLocator());
            ve.setConstraintReference(e.getConstraintSchemaPart(), e.getConstraintName(), e.getConstraintClauseNumber());
            reportValidationError(ve, true, locationId);
            childValidator = new SkipValidator(getUnderlyingReceiver());
        }
    }


}
