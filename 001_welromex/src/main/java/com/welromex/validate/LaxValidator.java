package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserAtomicType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * LaxValidator is a ProxyReceiver that performs validation at the level of a single element. It is
 * in effect a machine-generated content model corresponding to the content model particle <BR>
 * ({@code <xs:any processContents="lax"/>})
 * <p/>
 * The {@code LaxValidator} has the task of determining whether an element declaration
 * exists in the Schema for the element being validated.
 * <p/>
 */

public class LaxValidator extends ContentValidator {

    /**
     * Create an instance of the {@code LaxValidator}.
     *
     * @param next next receiver in the receiver pipeline.
     */

    public LaxValidator(Receiver next) {
        super(next);
    }

    /**
     * Returns null, so every exception raised here through getSchemaType() carries no schema type.
     */
    public SchemaType getSchemaType() {
        return null;
    }


    /**
     * Notify the start of an element.
     *
     * @param nameCode   the name of the element.
     * @param typeCode   the type annotation. This is replaced by the annotation of the child validator.
     * @param locationId the location of the element. This is used on errors.
     * @param properties to be added
     * @throws net.sf.saxon.trans.XPathException delegated by the next receiver in a pipeline.
     */
    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties)
            throws XPathException {

        // The lookup uses only the fingerprint part of the name code, but the child validator
        // receives the full code nc.
        int nc = nameCode.allocateNameCode(getNamePool());
        ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(nc & NamePool.FP_MASK);
        // The child validator is built before the nil check so that the child element is still
        // validated and annotated even when an error is reported below.
        makeChildValidator(decl, nc, locationId, 2);

        // nil is set by attribute() on this validator's own element. Any child element start after
        // that breaks cvc-elt 3.2.1.
        if (nil) {
            // We have encountered an xsi:nil="true" attribute on the element.

            String message = "No child elements are allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }

        // Annotate the element with the type supplied by the child validator

        typeCode = childValidator.getAnnotation();

        // The incoming typeCode is discarded. The element carries the annotation chosen by the
        // child validator, which depends on whether a declaration was found at the lookup above.
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Returns the validator made by the most recent startElement call, or null before the first
     * one.
     */
    public ContentValidator getChildValidator() {
        return childValidator;
    }


    /**
     * Notify an attribute.
     *
     * @param attName    the name of the attribute.
     * @param typeCode   the type annotation. This is replaced by the type found by validation, if any.
     * @param value      the value of the attribute.
     * @param locationId An integer encoding the line/column location of the content. This is used to
     *                   avoid the cost of actually creating location objects unless an exception occurs.
     * @param properties information about the attribute - copied from what was sent in
     * @throws net.sf.saxon.trans.XPathException delegated by the next receiver in a pipeline.
     */

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Set the flag nil if the attribute is xsi:nil.

        int attc = attName.allocateNameCode(getNamePool()) & NamePool.FP_MASK;
        if (attc == StandardNames.XSI_NIL) {
            // A nillability of 2 is reported as soon as the attribute appears, before its value is
            // looked at.
            if (getNillability() == 2) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.1");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, locationId);
            }
            // Surrounding whitespace is allowed in a boolean value, so " true " also sets nil. Any
            // other value, including "false", "0" or something invalid, leaves nil as it was.
            String trimmed =  Whitespace.trim(value);
            // With a nillability of 0 the flag is never set, even for a true value.
            if (getNillability() != 0 && (trimmed.equals("true") || trimmed.equals("1"))) {
                nil = true;
            }
        }

        // Set the default type annotation

        SimpleType annotation = BuiltInAtomicType.UNTYPED_ATOMIC;

        // Validate only if there is a declaration for the attribute in the Configuration

        AttributeDecl decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(attc);

        // With no attribute declaration, the attribute is accepted without any check and keeps the
        // untypedAtomic annotation.
        if (decl != null) {
            SimpleType type = decl.getSimpleType();
            // A null result means the value is valid for the declared type.
            ValidationFailure err = type.validateContent(value, getNamespaceResolver(), getConfiguration().getConversionRules());
            // On failure the annotation stays untypedAtomic and the fixed-value test is skipped.
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                ValidationException ve = err.makeException();
                ve.setSchemaType(type);
                reportValidationError(ve, false, locationId);

            } else {

                // if there is a fixed value we now test whether the specified value matches the fixed value

                if (type instanceof UserAtomicType) {
                    // The replaced value is used both by the fixed-value test and by the attribute
                    // passed downstream.
                    value = ((UserAtomicType) type).getSharedInstance(value.toString());
                }
                // The declared type becomes the annotation even if the fixed-value test below
                // fails.
                annotation = type;

                if (!decl.testFixedValue(value, getNamespaceResolver())) {
                    AtomicSequence fixed = decl.getFixedValue();
                    // The fixed value is quoted only when it is a single AtomicValue. Otherwise
                    // the message ends after "fixed value ".
                    String message = "The actual value " + Err.wrap(value, 4) +
                            " of attribute " + Err.wrap(attName.getDisplayName(), 2) +
                            " does not match the required fixed value " +
                            ((fixed instanceof AtomicValue) ? Err.wrap(fixed.getStringValue(), 4) : "");
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    ve.setSchemaType(type);
                    reportValidationError(ve, false, locationId);
                }
            }

        }
        // The attribute is always forwarded, whenever error reporting returns normally.
        super.attribute(attName, annotation, value, locationId, properties);
    }


    /**
     * Notify character data.
     *
     * @param chars      the string of characters.
     * @param locationId An integer encoding the line/column location of the content. This is used to
     *                   avoid the cost of actually creating location objects unless an exception occurs.
     * @param properties info about the character data - copied from what was sent in
     * @throws net.sf.saxon.trans.XPathException delegated by the next receiver in a pipeline.
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        // Non-whitespace content is an error if xsi:nil was set to true.

        if (nil && !Whitespace.isWhite(chars)) {
            // Whitespace-only text is allowed under xsi:nil. Either way the characters are still
            // passed on below.
            String message = "No character content is allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }

        super.characters(chars, locationId, properties);
    }
}
