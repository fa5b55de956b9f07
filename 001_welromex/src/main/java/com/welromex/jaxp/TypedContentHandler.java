package com.welromex.jaxp;

import java.util.Stack;

import javax.xml.validation.TypeInfoProvider;

import net.sf.saxon.dom.TypeInfoImpl;
import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import org.w3c.dom.TypeInfo;

/**
 * The last stage of the pipeline behind a ValidatorHandler: it passes the validated events to the
 * application's ContentHandler as SAX events, and while it does so it makes the type annotations
 * that validation has given to the current element and its attributes available through a
 * TypeInfoProvider.
 */

public class TypedContentHandler extends ContentHandlerProxy {

    /**
     * Types of the open elements, innermost on top. During each call to the application's handler,
     * the top is the type of the element being notified.
     */
    private Stack<SchemaType> elementTypes = new Stack<SchemaType>();
    private TypeInfoProvider typeInfoProvider = new TypedInfoProvider();

    /**
     * Get the TypeInfoProvider, which answers for the element and attributes being notified to the
     * ContentHandler
     * @return the TypeInfoProvider
     */

    public TypeInfoProvider getTypeInfoProvider() {
        return typeInfoProvider;
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties) throws XPathException {
        // Push before passing the event on, so the application's startElement already sees this
        // element's type through the provider.
        elementTypes.push(typeCode);
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        // Pop only after passing the event on, so during the application's endElement the provider
        // still answers for the element being closed.
        super.endElement();
        elementTypes.pop();
    }

    /**
     * The point of this receiver is to pass on the type annotations
     * @return true
     */

    public boolean usesTypeAnnotations() {
        return true;
    }

    private class TypedInfoProvider extends TypeInfoProvider {

        public TypeInfo getElementTypeInfo() {
            // Outside any element, or for an element with no type annotation, there is no
            // TypeInfo.
            if (elementTypes.isEmpty() || elementTypes.peek() == null) {
                return null;
            }
            return new TypeInfoImpl(getConfiguration(), elementTypes.peek());
        }

        public TypeInfo getAttributeTypeInfo(int index) {
            SchemaType type = pendingAttributes.getTypeAnnotation(index);
            return (type == null ? null : new TypeInfoImpl(getConfiguration(), type));
        }

        public boolean isIdAttribute(int index) {
            return pendingAttributes.isId(index);
        }

        public boolean isSpecified(int index) {
            // An attribute added from a schema default carries DEFAULTED_ATTRIBUTE; any other
            // attribute counts as specified.
            return (pendingAttributes.getProperties(index) & ReceiverOptions.DEFAULTED_ATTRIBUTE) == 0;
        }
    }
}
