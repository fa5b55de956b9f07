/*
 * Validates content against xs:anyType, accepting child elements and text laxly while enforcing an
 * element declaration's fixed or default value. Text is buffered only when such a value exists.
 * endElement then either compares the buffer with the fixed value or supplies the missing value as
 * text before passing on the end event.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * <code>AnyTypeValidator</code> checks an XML element against the schema type xs:anyType
 */

public class AnyTypeValidator extends LaxValidator {

    String fixedValue = null;
    String defaultValue = null;
    boolean foundChildren = false;
    FastStringBuffer buffer;

    public AnyTypeValidator(Receiver nextReceiver) {
        super(nextReceiver);
    }

    public AnyTypeValidator(ElementDecl elementDecl, Receiver nextReceiver) {
      super(nextReceiver);
      // With no declaration, both values stay null and the element is checked only laxly.
      if (elementDecl != null) {
        AtomicSequence fixed = elementDecl.getFixedValue();
        if (fixed != null) {
            fixedValue = ((AtomicValue)fixed).getStringValue();
        }
        defaultValue = elementDecl.getDefaultValue();
      }
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties)
            throws XPathException {
        // Once the element is locally invalid, each child's subtree is skipped, and its start
        // event goes straight to the next receiver annotated as xs:anyType.
        if (locallyInvalid) {
            // skip validation of the children of a locally invalid element
            childValidator = new SkipValidator(nextReceiver);
            nextReceiver.startElement(nameCode, AnyType.getInstance(), locationId, properties);
        } else {
            // A fixed value rules out any child element, because the content must be exactly that
            // text.
            if (fixedValue != null) {
                String message = "Element " + Err.wrap(nameCode.getDisplayName(), Err.ELEMENT) +
                        " cannot appear here, because the containing " + getContainingElementName() + " element has fixed content";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, locationId);
            }
            // Any child element, even one that is reported, stops a default value from being
            // applied later.
            foundChildren = true;
            super.startElement(nameCode, typeCode, locationId, properties);
        }
    }

    public void characters(final CharSequence chars, int locationId, int properties) throws XPathException {
        if (fixedValue != null || defaultValue != null) {
            if (buffer == null) {
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
        }
        super.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        if (fixedValue != null) {
            // With no text, the fixed value is emitted through characters, which also appends it
            // to the buffer, so the default branch below then sees text and adds nothing.
            if (buffer == null || buffer.length() == 0) {
                characters(fixedValue, 0, 0);
            } else if (!buffer.toString().equals(fixedValue)) {
                String message = "The content of " + getContainingElementName() +
                        " differs from the fixed value defined in the schema. Fixed value is " +
                        Err.wrap(fixedValue, Err.VALUE) + ", actual value is " + Err.wrap(buffer, Err.VALUE);
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                ve.setSchemaType(getSchemaType());
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
        if (defaultValue != null && !isNil()) {
            // The default applies only to an element that is not nil, when there is neither a
            // child element nor any text.
            if (!foundChildren && (buffer == null || buffer.length() == 0)) {
                characters(defaultValue, 0, 0);
            }
        }
        super.endElement();
    }

}
