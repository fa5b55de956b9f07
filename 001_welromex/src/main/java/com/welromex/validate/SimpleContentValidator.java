package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * Validates the content of an element whose type is a simple type, or a complex type with simple
 * content (whose attributes are then checked as well). Child elements are not allowed; the text is
 * collected and, at the end of the element, checked against the simple type, and against the fixed
 * value of the element declaration; empty content takes the default or fixed value.
 */

public class SimpleContentValidator extends AttributeValidator {

    private SchemaType schemaType;
    private SimpleType contentType;
    /**
     * Collects all the element's text, which may arrive over several characters events, until
     * endElement.
     */
    private FastStringBuffer buffer = new FastStringBuffer(FastStringBuffer.SMALL);
    /**
     * Once a child element has been seen, endElement skips both the default value and the
     * simple-type check, so no second error is reported for the same content.
     */
    private boolean foundChildren = false;

    /**
     * Create a validator for simple content
     * @param elementDecl the declaration of the element, or null
     * @param type a simple type, or a complex type with simple content
     * @param next the receiver to which the (annotated) events are passed
     * @throws ValidationException if the attribute declarations of the type are not resolved
     */

    public SimpleContentValidator(ElementDecl elementDecl, SchemaType type, Receiver next) throws ValidationException {
        super(next);
        setElementDeclaration(elementDecl);
        setSchemaType(type);
    }

    /**
     * Set the type to validate against (the declared type, or one named by xsi:type)
     * @param type a simple type, or a complex type with simple content
     * @throws ValidationException if the attribute declarations of the type are not resolved
     */

    public void setSchemaType(SchemaType type) throws ValidationException {
        schemaType = type;
        // A simple type is its own content type, while a complex type supplies its simple content
        // type. Only a UserComplexType brings attribute declarations to check.
        if (type instanceof SimpleType) {
            contentType = (SimpleType) type;
        } else {
            contentType = ((ComplexType) type).getSimpleContentType();
            if (type instanceof UserComplexType) {
                setAttributeGroup(((UserComplexType) type).getCombinedAttributeGroup());
            }
        }
        // The annotation is the whole type, not the simple content type, so a complex type with
        // simple content is kept on the element.
        setAnnotation(type);
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Child elements are not allowed; a child is reported and passed on unvalidated
     */

    protected ContentValidator getChildValidator() {
        return new SkipValidator(getUnderlyingReceiver());
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties)
            throws XPathException {
        foundChildren = true;
        String message = "Child element " + Err.wrap(nameCode.getDisplayName(), Err.ELEMENT) +
                " is not allowed: " + getContainingElementName() + " has simple content";
        ValidationException ve = new ValidationException(message);
        ve.setConstraintReference(1, "cvc-type", "3.1.2");
        ve.setSchemaType(schemaType);
        reportValidationError(ve, true, locationId);
        // The child itself is annotated xs:anyType, and getChildValidator() supplies a
        // SkipValidator for what lies inside it.
        nextReceiver.startElement(nameCode, AnyType.getInstance(), locationId, properties);
    }

    /**
     * The text is held back until the end of the element, when its value is known
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        noCharactersWhenNil(locationId);
        // Nothing is passed on yet. The text is emitted once, in endElement, after it has been
        // checked and possibly replaced by a default.
        buffer.append(chars);
    }

    public void endElement() throws XPathException {
        ElementDecl decl = getElementDeclaration();
        CharSequence value = buffer;
        // A nilled element skips the default, type and fixed checks and emits no text; the only
        // error here is a declaration with a fixed value.
        if (isNil()) {
            if (decl != null && decl.getFixedValue() != null) {
                String message = "An element with xsi:nil='true' must not have a fixed value";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(schemaType);
                reportValidationError(ve, true, getContainingElementLocationId());
            }
            nextReceiver.endElement();
            return;
        }
        // Defaults apply only to content that is strictly empty with no children. Whitespace-only
        // text is not empty, so it is validated as given.
        if (buffer.length() == 0 && !foundChildren && decl != null) {
            // The default value is tried before the fixed value, so a declaration with both
            // supplies its default.
            if (decl.getDefaultValue() != null) {
                value = decl.getDefaultValue();
            } else if (decl.getFixedValue() != null) {
                value = decl.getFixedValueLexicalRepresentation();
            }
        }
        // A default or fixed value substituted above is checked against the simple type just like
        // the document's own text.
        if (!foundChildren) {
            ValidationFailure failure = contentType.validateContent(
                    value, getNamespaceResolver(), getConfiguration().getConversionRules());
            if (failure != null) {
                failure.setConstraintReference(1, "cvc-type", "3.1.3");
                ValidationException ve = failure.makeException("The content " + Err.wrap(value, Err.VALUE) +
                        " of " + getContainingElementName() + " is not valid. ");
                ve.setSchemaType(schemaType);
                reportValidationError(ve, true, getContainingElementLocationId());
            } else if (decl != null && decl.getFixedValue() != null && !matchesFixedValue(decl, value)) {
                String message = "The content " + Err.wrap(value, Err.VALUE) + " of " + getContainingElementName() +
                        " does not match the fixed value " +
                        Err.wrap(decl.getFixedValueLexicalRepresentation(), Err.VALUE);
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                ve.setSchemaType(schemaType);
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
        // The checked value, which may be a default, goes on as a single text node. Empty content
        // sends no characters event, so no empty text node is created.
        if (value.length() != 0) {
            nextReceiver.characters(value, getContainingElementLocationId(), 0);
        }
        nextReceiver.endElement();
    }

    /**
     * Compare the value with the fixed value as typed values (so that, for example, 1.0 matches a
     * fixed value of 1 for a decimal)
     */

    private boolean matchesFixedValue(ElementDecl decl, CharSequence value) throws XPathException {
        // When fixed is null, or the typed value is not exactly one item (as with a list type),
        // the comparison falls back to whitespace-collapsed strings, so " a  b " matches "a b".
        Comparable fixed = decl.getFixedValueComparable();
        AtomicSequence actual = contentType.getTypedValue(
                value, getNamespaceResolver(), getConfiguration().getConversionRules());
        if (fixed != null && actual.getLength() == 1) {
            return fixed.equals(actual.head().getSchemaComparable());
        }
        return Whitespace.collapseWhitespace(value).toString().equals(
                Whitespace.collapseWhitespace(decl.getFixedValueLexicalRepresentation()).toString());
    }
}
