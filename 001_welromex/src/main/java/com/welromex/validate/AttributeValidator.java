package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntToIntMap;

/* An AttributeValidator handles the validation of the attributes of an element */

public abstract class AttributeValidator extends ContentValidator {

    /**
     * Set only by setAttributeGroup(); while it stays null, every attribute that is neither
     * declared nor one of the four exempt names in the schema-instance namespace is reported as
     * not allowed.
     */
    private AttributeWildcard attributeWildcard = null;
    /**
     * Keyed by fingerprint, so an attribute whose prefix differs from the declaration's still
     * finds its use.
     */
    private IntHashMap<AttributeUse> declaredAttributes;
    private IntToIntMap attributeCounterMap;
    /**
     * Indexed by the counter that attributeCounterMap gives for a fingerprint. startContent()
     * reads it to find declared attributes that never arrived.
     */
    private boolean[] found;
    /**
     * Counts declared attributes whose type passes the built-in base type test in attribute(). It
     * is reset in startElement().
     */
    private int idAttributes = 0;

    /**
     * Create an attribute validator whose output is sent to a given underlying
     * Receiver.
     *
     * @param next the underlying receiver to which output should be sent,
     *      after validation.
     */

    public AttributeValidator(Receiver next) {
        super(next);
    }

    /**
     * Supply the declared attributes
     *
     * @param attributeGroup the attribute group containing the attribute declarations. If the
     *      element has anyAttribute, the attributeUses must include all prohibited attributes,
     *      so that the relevant wildcard constraint can be applied.
     * @throws ValidationException if any component has not been fully resolved.
     */

    public void setAttributeGroup(AttributeGroupDecl attributeGroup) throws ValidationException {
        // A null group leaves every field unchanged. attribute() then treats all names as
        // undeclared, and startContent() skips the missing-attribute pass.
        try {
            if (attributeGroup != null) {
                attributeWildcard = attributeGroup.getAttributeWildcard(null);
                declaredAttributes = attributeGroup.getDeclaredAttributes();
                attributeCounterMap = attributeGroup.getCounterMap();
                // One slot per counter, all false at first. The array is only replaced when a new
                // group is supplied.
                found = new boolean[attributeCounterMap.size()];
            }
        } catch (UnresolvedReferenceException err) {
            throw new ValidationException(err);
        }

    }

    /**
     * Notify an attribute. This method must be called before the start tag is notified.
     * @param nameCode The name of the attribute
     * @param typeCode The type annotation of the attribute
     * @param value The value of the attribute
     * @param locationId the location of the attribute node
     * @param properties Bit significant value. The following bits are defined:
     * 	<dl>
     * 	<dt>DISABLE_ESCAPING</dt>       <dd>Disable escaping for this attribute</dd>
     * 	<dt>NO_SPECIAL_CHARACTERS</dt>   <dd>Attribute value contains no special characters</dd>
     * 	<dt>REQUIRES_PREFIX</dt>           <dd>Namespace prefix must not be changed</dd>
     * 	<dt>IS_ID</dt>						 <dd>This is an ID attribute</dd>
     * 	<dt>IS_IDREF</dt>					 <dd>This is an IDREF or IDREFS attribute</dd>
     * 	<dt>IS_NILLED</dt>            <dd>This element has the nilled property</dd>
     * 	</dl>
     * @throws net.sf.saxon.trans.XPathException
     */

    public void attribute(NodeName nameCode,
                          SimpleType typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Passed on unchanged, both to the next receiver and to the start tag buffer.
        int properties2 = properties;
        // The mask keeps the low 20 bits of the allocated name code. Lookups and comparisons below
        // are by this value only, so prefixes do not matter.
        int fingerprint = nameCode.allocateNameCode(getNamePool()) & NamePool.FP_MASK;
        // handle xsi:nil

        if (fingerprint == StandardNames.XSI_NIL) {
            // A nillability of 2 reports the attribute itself as an error. The value is then still
            // examined.
            if (getNillability() == 2) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.1");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, locationId);
            }
            // The value is trimmed first, so " true " or "1" sets nil. Any other value, including
            // "false", leaves nil unchanged; this method never clears it.
            String b = Whitespace.trim(value.toString());

            if (getNillability() != 0 &&
                    (b.equals("true") || b.equals("1"))) {
                nil = true;
            }
        }

        SimpleType annotation = typeCode;

        // A prohibited use counts as undeclared and goes through the wildcard checks below.
        AttributeUse use = (declaredAttributes == null ? null : declaredAttributes.get(fingerprint));
        AttributeDecl decl = null;

        if (use != null && !use.isProhibited()) {
            decl = (AttributeDecl)use.getTarget();
            int counter = attributeCounterMap.get(fingerprint);
        	// A fingerprint with no counter returns the map's default value. No slot is marked for
        	// it.
        	if(counter != attributeCounterMap.getDefaultValue())
        		found[counter] = true;
        } else {
            boolean implicitlyAllowed = false;
            String uri = nameCode.getURI();
            // These four names in the schema-instance namespace skip the wildcard and undeclared
            // checks. decl stays null, so their values are not validated here.
            if (uri.equals("http://www.w3.org/2001/XMLSchema-instance")) {
                switch (fingerprint) {
                    case StandardNames.XSI_TYPE:
                    case StandardNames.XSI_NIL:
                    case StandardNames.XSI_SCHEMA_LOCATION:
                    case StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION:
                        implicitlyAllowed = true;
                }
            }
            if (!implicitlyAllowed) {
                if (attributeWildcard != null) {
                    // A wildcard mismatch is reported, but processing goes on. A declaration may
                    // still be looked up, and the value validated against it.
                    if (!attributeWildcard.getWildcard().matches(fingerprint, false, getConfiguration(), null)) {
                        String reason = attributeWildcard.getWildcard().reasonForNonMatch(fingerprint, false, getConfiguration(), null);
                        String message = "Attribute " + Err.wrap(nameCode.getDisplayName(), Err.ATTRIBUTE) +
                                " is not allowed on " + getContainingElementName() + ". " + reason;
                        ValidationException ve = new ValidationException(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "3.2.1");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, false, locationId);
                    }

                    // check that a schema attribute declaration is available if required

                    String process = attributeWildcard.getWildcard().getProcessContents();
                    // Under "skip", decl stays null. The value is not checked and keeps its
                    // incoming annotation.
                    if (!process.equals("skip")) {
                        decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(fingerprint);
                        // Under "lax", a missing global declaration is not an error. The attribute
                        // then simply passes unvalidated.
                        if (decl == null && process.equals("strict")) {
                            String message = "The <xs:anyAttribute> that matches attribute " +
                                    Err.wrap(nameCode.getDisplayName(), Err.ATTRIBUTE) +
                                    " requires strict validation, but no attribute declaration is available";
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(1, "cvc-wildcard", "2");
                            ve.setSchemaType(getSchemaType());
                            reportValidationError(ve, false, locationId);
                        }
                    }

                } else {
                    String possibleNamespaceMessage = "";
                    if (declaredAttributes != null) {
                        // Builds a hint only. The first declared use with the same local name
                        // wins, in the map's iteration order.
                        Iterator<AttributeUse> useIter = declaredAttributes.valueIterator();
                        while (useIter.hasNext()) {
                            AttributeUse au = useIter.next();
                            if (getNamePool().getLocalName(au.getFingerprint()).equals(getNamePool().getLocalName(fingerprint))) {
                                String ns = getNamePool().getURI(au.getFingerprint());
                                if (ns.length() == 0) {
                                    possibleNamespaceMessage = " (it would be allowed in no namespace)";
                                } else {
                                    possibleNamespaceMessage = " (it would be allowed in namespace " + ns + ")";
                                }
                                break;
                            }
                        }
                    }
                    String message = "Attribute " + Err.wrap(nameCode.getDisplayName(), Err.ATTRIBUTE) +
                            " is not allowed on " + getContainingElementName() + possibleNamespaceMessage;
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "3");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, true, locationId);
                }
            }
        }

        // validate the attribute value, update the typeCode, and check for error attributes etc

        if (decl != null) {

            // validate the attribute value

            SimpleType type = decl.getSimpleType();
            // Set before the value is checked, so it holds the declared type even when validation
            // fails. Attributes without a declaration leave the previous value in place.
            latestAttributeType = type;
            if (type.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                idAttributes++;
                // Testing for exactly 2 reports the duplicate once per element, however many more
                // follow. It is checked only when the configured XSD version is 10.
                if (idAttributes == 2 && getConfiguration().getXsdVersion() == 10) {
                    // this is only checked here under XSD 1.0
                    String message = "Element has more than one ID attribute";
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-complex-type", "5");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, false, locationId);
                }
            }
            if (type.getFingerprint() == StandardNames.XS_NOTATION) {
                String message = "Cannot validate against type xs:NOTATION (only against a subtype defining an enumeration of values)";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "enumeration-required-notation", "0");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, false, locationId);
            }
            // Prefixes in namespace-sensitive values resolve against the instance's in-scope
            // namespaces.
            ValidationFailure err = type.validateContent(value, getNamespaceResolver(), getConfiguration().getConversionRules());
            if (err != null) {
                err.setConstraintReference(2, "cvc-complex-type", "3");
                // A containing element of -1 drops the element part, giving e.g. "Validating @a:
                // ".
                String elName = (getContainingElement() == -1 ? "" : (getNamePool().getDisplayName(getContainingElement()) + "/"));
                ValidationException ve = err.makeException("Validating " + elName + "@" + nameCode.getDisplayName() + ": ");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, false, locationId);
            } else {
                if (type instanceof UserAtomicType) {
                    // From here on, the shared instance replaces the value for the fixed-value
                    // test, the start tag buffer and the next receiver.
                    value = ((UserAtomicType)type).getSharedInstance(value.toString());
                }
                // The declared type becomes the annotation only on success. An invalid value is
                // passed on with the incoming annotation.
                annotation = type;
                boolean matchesFixed;
                // When a use was found, its fixed value is tested; otherwise the global
                // declaration's fixed value is tested.
                if (use != null) {
                    matchesFixed = use.testFixedValue(value, getNamespaceResolver());
                } else {
                    matchesFixed = decl.testFixedValue(value, getNamespaceResolver());
                }
                if (!matchesFixed) {
                    AtomicSequence fixed;
                    if (use != null) {
                        fixed = use.getUnderlyingFixedValue();
                    } else {
                        fixed = decl.getFixedValue();
                    }
                    String message = "The actual value " + Err.wrap(value, Err.VALUE) +
                            " of attribute " + Err.wrap(nameCode.getDisplayName(), Err.ATTRIBUTE) +
                            " does not match the required fixed value " +
                            (fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), Err.VALUE) : "");
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, false, locationId);
                }
            }
        }

        // notify the start tag buffer if the attribute is inheritable

        if ((use != null && use.isInheritable() ||
                use == null && decl != null && decl.isInheritable())) {
            getStartTagBuffer().notifyInheritableAttribute(nameCode, value.toString(), locationId, properties2);
        }

        // register the attribute with the receiver in the normal way

        nextReceiver.attribute(nameCode, annotation, value, locationId, properties2);
    }

    /**
     * Identify the type of the most recently validated attribute.
     *
     * @return the type of the most recently validated attribute
     */

    SimpleType latestAttributeType = null;

    public SimpleType getMostRecentAttributeType() {
        return latestAttributeType;
    }

    /**
     * Notify the start of an element
     * @param nameCode the name of the element.
     * @param typeCode the element's type annotation.
     * @param locationId the location of the element
     * @param properties bit-significant properties of the element node.
     * @throws net.sf.saxon.trans.XPathException
     */

    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties)
            throws XPathException {
        // The ID count restarts for every element start seen by this validator.
        idAttributes = 0;
        // A start tag arriving while nil is set is a child element of a nilled element, and that
        // is reported.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Notify the start of the content, that is, the end of all attributes
     * @throws net.sf.saxon.trans.XPathException
     */

    public final void startContent() throws XPathException {
        // signal the attributes that aren't present

        PipelineConfiguration pipe = getPipelineConfiguration();
        // Relies on found[] having been filled by attribute() calls made before this point.
        if(declaredAttributes != null) {
	        IntIterator keyIter = declaredAttributes.keyIterator();
	
	        while(keyIter.hasNext()) {
	            int key = keyIter.next();
	            int counter = attributeCounterMap.get(key);
	            if(!found[counter]) {
	                AttributeUse use = declaredAttributes.get(key);
	
	                // A missing required attribute is reported at the containing element's
	                // location, since the attribute itself has no location.
	                if (use.isRequired()) {
	                    String name = getNamePool().getClarkName(key);
	                    String message = "Required attribute " + Err.wrap(name, Err.ATTRIBUTE) + " is missing";
	                    ValidationException ve = new ValidationException(message);
	                    ve.setConstraintReference(1, "cvc-complex-type", "4");
	                    ve.setSchemaType(getSchemaType());
	                    reportValidationError(ve, true, getContainingElementLocationId());
	
	                } else if (pipe.isExpandAttributeDefaults()) {
	                    String value = use.getUnderlyingDefaultValue();
	                    if (value == null) {
	                        AtomicSequence fixed = use.getUnderlyingFixedValue();
	                        value = (fixed == null ? null : fixed.getStringValue());
	                    }
	                    if (value != null) {
	                        // if the type is namespace-sensitive, we need to at least try to verify that the
	                        // prefix exists
	
	                        if (use.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
	                            ValidationFailure err = use.getAttributeDeclaration().getSimpleType().
	                                    validateContent(value, getNamespaceResolver(), getConfiguration().getConversionRules());
	                            if (err != null) {
	                                String message = "The namespace-sensitive default value is invalid in the namespace context where it is being used";
	                                ValidationException ve = new ValidationException(message);
	                                ve.setSchemaType(getSchemaType());
	                                reportValidationError(ve, true, getContainingElementLocationId());
	                            }
	                        }
	
	                        // if the name of the attribute is in a namespace, we need a prefix
	
	                        NamePool pool = getNamePool();
	                        String prefix;
	                        String uri = pool.getURI(key);
	                        // An attribute in no namespace is written unprefixed.
	                        if (uri.length() == 0) {
	                            prefix = "";
	                        } else {
	                            NamespaceResolver resolver = getNamespaceResolver();
	                            Iterator<String> iter = resolver.iteratePrefixes();
	                            prefix = null;
	                            while (iter.hasNext()) {
	                                String p = iter.next();
	                                // The empty prefix is skipped because an unprefixed attribute
	                                // name is always in no namespace.
	                                if (p.length() != 0 && uri.equals(resolver.getURIForPrefix(p, false))) {
	                                    prefix = p;
	                                    break;
	                                }
	                            }
	
	                            if (prefix == null) {
	                                // there is no existing binding for this namespace. We need one.
	
	                                prefix = pool.getPrefix(key);
	
	                                if (prefix.length() == 0) {
	                                    prefix = pool.suggestPrefixForURI(uri);
	                                }
	
	                                if (prefix == null) {
	                                    prefix = "ns";
	                                }
	
	                                // Appends "1" until the prefix is unbound or already bound to
	                                // this URI, e.g. "ns" becomes "ns1", then "ns11".
	                                while (true) {
	                                    String boundUri = getNamespaceResolver().getURIForPrefix(prefix, false);
	                                    if (boundUri == null || boundUri.equals(uri)) {
	                                        break;
	                                    }
	                                    prefix += "1";
	                                }
	
	                                // The added attribute namespace is reported before the attribute itself.
	                                // Note that we are not maintaining the namespace context stack here.
	
	                                nextReceiver.namespace(new NamespaceBinding(prefix, uri), 0);
	                            }
	
	                            // allocate a nameCode for the new attribute name
	
	                            key = pool.allocate(prefix, uri, pool.getLocalName(key));
	                        }
	
	                        nextReceiver.attribute(new CodedName(key, getNamePool()), use.getAttributeDeclaration().getSimpleType(), value, 0,
	                                ReceiverOptions.DEFAULTED_ATTRIBUTE);
	                    }
	                }
	            }
	        }
        }
        // Pending messages can only be written as comments after startContent(), because comments
        // are not allowed among attributes.
        nextReceiver.startContent();
        if (locallyInvalid && pendingMessages != null) {
            for (String pendingMessage : pendingMessages) {
                nextReceiver.comment(pendingMessage, 0, 0);
            }
        }
    }

    /**
     * Notify character content
     *
     * @param chars      The characters
     * @param locationId the location of the characters
     * @param properties bit-significant properties of the character content
     * @throws net.sf.saxon.trans.XPathException In the event of an error
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        // check if allowed on current element

        noCharactersWhenNil(locationId);

        nextReceiver.characters(chars, locationId, properties);
    }

    /**
    * Check that we aren't writing characters in an element whose type is xsi:nil="true"
    * @param locationId the location of the characters
    * @throws XPathException if xsi:nil="true"
    */

    protected void noCharactersWhenNil(int locationId) throws XPathException {
        if (nil) {
            String message = "No character content is allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }
    }

    /**
     * Process a matched wildcard.
     * @param card the wildcard being matched
     * @param nameCode the name of the element being matched
     * @param locationId the location if the element being matched
     * @return the type annotation of the element as determined by the wildcard processing
     */

    protected SchemaType processWildcardTerm(Wildcard card, int nameCode, int locationId) throws XPathException {

        // Keeps the low 20 bits, so declaration lookups ignore the prefix.
        final int fingerprint = nameCode & NamePool.FP_MASK;
        Configuration config = getConfiguration();
        PipelineConfiguration pipe = getPipelineConfiguration();
        NamePool pool = getNamePool();

        String mode = card.getProcessContents();
        SchemaType annotation;
        SchemaType xsiType = getValidationContext().getXSIType();

        if (mode.equals("strict")) {

            // ...find the declaration item in the schema; if none
            // found, report an error. Construct a ValidationReceiver to check the content of the
            // element.

            ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
            // With neither a declaration nor an xsi:type, this returns AnyType at once. It leaves
            // childValidator untouched and skips the substitutability check.
            if (decl == null) {
                if (xsiType == null) {
                    String message = "No element declaration found for element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT);
                    if (getContainingElement() != -1) {
                        message = "In content of " + getContainingElementName() + ": " + message;
                    }
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-wildcard", "2");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, true, locationId);
                    annotation = AnyType.getInstance();
                    return annotation;
                }
                // The child is validated against its xsi:type alone, with no element declaration.
                makeChildValidator(null, nameCode, locationId, 0);
            } else {
                makeChildValidator(decl, nameCode, locationId, 0);
            }
            childValidator.setContainingElement(fingerprint, locationId);
            annotation = childValidator.getAnnotation();

        } else if (mode.equals("lax")) {
            ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
            if (decl == null) {
                if (xsiType != null) {
                    // element is locally undeclared but its xsi:type is declared. Validate the content on the basis of the xsi:type

                    try {
                        childValidator = makeValidator(null, nameCode, locationId, getValidationContext(), xsiType, 0,
                                pipe, getUnderlyingReceiver());
                    } catch (ValidationException e) {
                        // If no validator can be built for the xsi:type, the error is reported and
                        // the content is skipped instead.
                        reportValidationError(e, true, locationId);
                        childValidator = new SkipValidator(getUnderlyingReceiver());
                    }
                    annotation = childValidator.getAnnotation();
                } else {
                    // element is not declared: process its content with a LaxValidator

                    childValidator = new LaxValidator(getUnderlyingReceiver());
                    childValidator.setContainingElement(fingerprint, locationId);
                    annotation = AnyType.getInstance();
                }
            } else {
                // element is declared; validate it against its declaration
                makeChildValidator(decl, nameCode, locationId, 0);
                childValidator.setContainingElement(fingerprint, locationId);
                annotation = childValidator.getAnnotation();
            }
        } else {
            // Mode is "skip"

            annotation = AnyType.getInstance();
            // Only the validation context is passed on; no containing element is set for a skipped
            // subtree.
            childValidator = new SkipValidator(getUnderlyingReceiver());
            childValidator.setValidationContext(getValidationContext());
        }

        // Skipped content has no governing type to compare. The check applies only when the
        // containing type's language version is not 10.
        if (!(childValidator instanceof SkipValidator)) {
            // check the substitutability of the governing type for the context-determined type

            UserComplexType containingType = (UserComplexType)getSchemaType();
            if (containingType.getLanguageVersion() != 10) {
                SchemaType contextDeterminedType = containingType.getContextDeterminedTypeForElement(fingerprint);
                SchemaType governingType = childValidator.getSchemaType();
                // If either type is unknown, no check is made.
                if (contextDeterminedType != null && governingType != null) {
                    try {
                        config.checkTypeDerivationIsOK(governingType, contextDeterminedType, 0);
                    } catch (SchemaException err) {
                        String message =
                                "The governing type (" + governingType.getDescription() +
                                        ") of the " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                                        " element which matches against a wildcard is not substitutable for the " +
                                        "context-determined type of the element particle named " +
                                        pool.getDisplayName(nameCode) +
                                        " within the content model of type " +
                                        containingType.getDescription() + ". " + err.getMessage();
                        ValidationException verr = new ValidationException(message);
                        verr.setConstraintReference(1, "cvc-complex-type", "5");
                        verr.setSchemaType(getSchemaType());
                        reportValidationError(verr, true, locationId);
                    }
                }
            }
        }

        return annotation;
    }

}
