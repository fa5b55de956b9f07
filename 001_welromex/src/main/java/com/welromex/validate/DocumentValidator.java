package com.welromex.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * The first stage of the pipeline that validates a document: it checks that the document node has
 * exactly one element child and no text node children other than whitespace, as a document must
 * to be valid.
 */

public class DocumentValidator extends ProxyReceiver {

    /**
     * level counts open elements below the document node; 0 means the next event is a direct child
     * of the document.
     */
    private int level = 0;
    private int elementCount = 0;
    /**
     * Checks apply only between startDocument and endDocument, so a stream with no document node
     * passes through unchecked.
     */
    private boolean inDocument = false;

    public DocumentValidator(Receiver next) {
        super(next);
    }

    public void startDocument(int properties) throws XPathException {
        // The counters are reset so that a validator reused for a second document starts afresh.
        level = 0;
        elementCount = 0;
        inDocument = true;
        nextReceiver.startDocument(properties);
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties) throws XPathException {
        // The count rises only at level 0, so the second top-level element fails: <a/><b/> fails
        // on <b>.
        if (inDocument && level == 0 && ++elementCount > 1) {
            fail("A valid document must have only one element child", locationId);
        }
        level++;
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        level--;
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Whitespace between top-level nodes is allowed; any other text directly under the
        // document fails.
        if (inDocument && level == 0 && !Whitespace.isWhite(chars)) {
            fail("A valid document must have no text node children", locationId);
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endDocument() throws XPathException {
        if (inDocument && elementCount == 0) {
            // -1 means no location is available, and fail() then attaches no locator.
            fail("A valid document must have an element child", -1);
        }
        inDocument = false;
        nextReceiver.endDocument();
    }

    private void fail(String message, int locationId) throws ValidationException {
        ValidationException err = new ValidationException(message);
        err.setConstraintReference(1, "cvc-elt", "1");
        if (locationId != -1 && getPipelineConfiguration().getLocationProvider() != null) {
            err.setSourceLocator(new ExpressionLocation(ExpressionLocation.getSourceLocator(locationId, getPipelineConfiguration().getLocationProvider())));
        }
        throw err;
    }
}
