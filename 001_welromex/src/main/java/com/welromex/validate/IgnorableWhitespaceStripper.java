package com.welromex.validate;

import java.util.Arrays;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

/**
 * Removes ignorable whitespace from a validated event stream: whitespace-only text nodes whose
 * parent element has a complex type with element-only content. It relies on the type annotations
 * that validation has put on the elements.
 */

public class IgnorableWhitespaceStripper extends ProxyReceiver {

    /**
     * For each open element: true if its content is element-only
     */
    private boolean[] elementOnly = new boolean[50];
    private int depth = 0;

    public IgnorableWhitespaceStripper(Receiver next) {
        super(next);
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties) throws XPathException {
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        // The stack doubles when full, so nesting depth is unbounded: the 51st open element grows
        // it from 50 to 100.
        if (depth >= elementOnly.length) {
            elementOnly = Arrays.copyOf(elementOnly, depth * 2);
        }
        // Simple and mixed content keep their whitespace, since it may be significant. An element
        // annotated with a simple type or any non-complex type gives false.
        elementOnly[depth++] = typeCode instanceof ComplexType &&
                !((ComplexType) typeCode).isSimpleContent() &&
                !((ComplexType) typeCode).isMixedContent();
    }

    public void endElement() throws XPathException {
        depth--;
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Only whitespace-only text directly inside an element-only element is dropped. Text at
        // depth 0, or whitespace mixed with other characters, passes through.
        if (depth > 0 && elementOnly[depth - 1] && Whitespace.isWhite(chars)) {
            return;
        }
        nextReceiver.characters(chars, locationId, properties);
    }
}
