/*
 * Validates elements whose complex type has empty content. Every child element is reported as an
 * error and then forwarded annotated as xs:anyType. Text is reported too, unless the type is
 * mixed. In the mixed case, text is buffered when the declaration has a fixed or default value,
 * and endElement then compares it with that value or supplies the value. Attribute checking comes
 * from the superclass through the combined attribute group set in the constructor.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

/**
 * This class handles a complex type with empty content
 */

public class EmptyContentValidator extends AttributeValidator {

    /**
     * True only for mixed content; text is then accepted rather than reported.
     */
    private boolean allowTextNodes;
    /**
     * Location of the most recent child start tag; endElement reports a nil/fixed conflict at this
     * position.
     */
    private int locationId;
    /**
     * Stays null until text arrives for a declaration with a fixed or default value; startElement
     * resets it to null.
     */
    private FastStringBuffer buffer;
    private SchemaType schemaType;

    /**
     * The combined attribute group drives attribute validation, and the element is annotated with
     * this type.
     */
    public EmptyContentValidator(UserComplexType schemaType, Receiver nextReceiver) throws ValidationException {
        super(nextReceiver);
        this.schemaType = schemaType;
        setAttributeGroup(schemaType.getCombinedAttributeGroup());
        allowTextNodes = schemaType.isMixedContent();
        setAnnotation(schemaType);
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Builds a new AnyTypeValidator on each call; nothing is cached.
     */
    public ContentValidator getChildValidator() {
        return new AnyTypeValidator(getUnderlyingReceiver());
    }

    /**
    * Validate a startElement event: any child element is an error
    */

    public void startElement (NodeName nameCode, SchemaType typeCode, int locationId, int properties)
        throws XPathException {
        this.locationId = locationId;

        // Raised for every child element, whatever its name, as cvc-complex-type 2.1.
        String message = "Invalid child element " +
                Err.wrap(nameCode.getDisplayName(), Err.ELEMENT) + ", " +
                getContainingElementName() + " has an empty content model";

        ValidationException ve = new ValidationException(message);
        ve.setConstraintReference(1, "cvc-complex-type", "2.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, locationId);
        // Text collected before a child element is dropped, so only text after the last child is
        // compared with a fixed value or tested for emptiness.
        buffer = null;
        super.startElement(nameCode, AnyType.getInstance(), locationId, properties);
    }


    /**
    * Character data in element content
    */

    public void characters (CharSequence chars, int locationId, int properties)
        throws XPathException {
        noCharactersWhenNil(locationId);
        if (allowTextNodes) {
            // Collect the text if it must be checked against a fixed value or replaced by a default
            ElementDecl decl = getElementDeclaration();
            // Text is kept only when endElement will need it for the fixed or default value check.
            if (decl != null && (decl.getFixedValue() != null || decl.getDefaultValue() != null)) {
                if (buffer == null) {
                    buffer = new FastStringBuffer(chars.length());
                }
                buffer.append(chars);
            }
        } else {
            // disallow all text nodes
            String message = "Character data is not allowed: " + getContainingElementName()
                    + " has an empty content model";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, locationId);
        }
        // Text is always forwarded, even after it has been reported as invalid.
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
    * End of element
    */

    public void endElement() throws XPathException {
        if (isNil()) {
            // A nilled element must not have a fixed value
            ElementDecl decl = getElementDeclaration();
            if (decl != null && decl.getFixedValue() != null) {
                String message = "An element with xsi:nil='true' must not have a fixed value";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, locationId);
            }
        }
        // Default and fixed values apply only to mixed, non-nil elements, because only these can
        // carry text.
        if (allowTextNodes && !isNil()) {
            // Supply a default or fixed value if there is no content, otherwise check a fixed value
            ElementDecl decl = getElementDeclaration();
            if (decl != null) {
                String defaultValue = decl.getDefaultValue();
                CharSequence fixedValue = decl.getFixedValueLexicalRepresentation();
                // The default value takes precedence when no text was buffered; it is sent through
                // characters, so it is both buffered and forwarded before the end tag.
                if (defaultValue != null && (buffer == null || buffer.length() == 0)) {
                    characters(defaultValue, 0, 0);
                } else if (fixedValue != null) {
                    FastStringBuffer fsb = buffer;
                    if (fsb == null || fsb.length() == 0) {
                        characters(fixedValue, 0, 0);
                    } else {
                        // Exact string comparison with no whitespace normalization, so content
                        // that differs from the fixed value only in whitespace is still reported.
                        if (!fsb.toString().equals(fixedValue)) {
                            String message = "The content " + Err.wrap(buffer, Err.VALUE) +
                                                " of " + getContainingElementName() +
                                                " does not match the fixed value " + Err.wrap(fixedValue, Err.VALUE) ;
                            ValidationException ve = new ValidationException(message);
                            ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                            ve.setSchemaType(getSchemaType());
                            // Reported at the containing element's location because the mismatch
                            // concerns its whole content.
                            reportValidationError(ve, true, getContainingElementLocationId());
                        }
                    }
                }
            }
        }
        // Called last so that any supplied default or fixed text reaches the next receiver before
        // the end tag.
        super.endElement();
    }

}
