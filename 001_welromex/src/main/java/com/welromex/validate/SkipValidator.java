package com.welromex.validate;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;

/**
 * A validator for content that is not validated (validation="strip", or processContents="skip"):
 * it passes every event on, annotating elements as xs:untyped and attributes as
 * xs:untypedAtomic, whatever annotation they arrived with. As a content validator it serves as its
 * own child validator, since everything within skipped content is skipped too.
 */

public class SkipValidator extends ContentValidator {

    public SkipValidator(Receiver next) {
        super(next);
    }

    public SchemaType getSchemaType() {
        return Untyped.getInstance();
    }

    protected ContentValidator getChildValidator() {
        // Returning itself keeps everything below a skipped element skipped, whatever types are
        // declared for it.
        return this;
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties)
            throws XPathException {
        // The ID, IDREF and nilled flags come from validation, so they are cleared along with the
        // type annotation.
        nextReceiver.startElement(nameCode, Untyped.getInstance(), locationId,
                properties & ~(ReceiverOptions.IS_ID | ReceiverOptions.IS_IDREF | ReceiverOptions.NILLED_ELEMENT));
    }

    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Attributes lose their ID and IDREF flags too. The value itself is passed on unchanged.
        nextReceiver.attribute(nameCode, BuiltInAtomicType.UNTYPED_ATOMIC, value, locationId,
                properties & ~(ReceiverOptions.IS_ID | ReceiverOptions.IS_IDREF));
    }
}
