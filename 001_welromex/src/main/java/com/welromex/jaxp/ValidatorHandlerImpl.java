package com.welromex.jaxp;

import com.welromex.schema.sdoc.LSSchemaResolver;

import javax.xml.transform.ErrorListener;
import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The JAXP ValidatorHandler: a SAX ContentHandler that validates the events it receives against
 * the schema and passes them, with their type information, to the application's ContentHandler.
 * The SAX events go to a ReceivingContentHandler feeding the validation pipeline, whose last stage
 * (a TypedContentHandler) calls the application's handler.
 */

public class ValidatorHandlerImpl extends ValidatorHandler {

    private PipelineConfiguration pipe;
    private ReceivingContentHandler receivingContentHandler;
    private TypedContentHandler finalProxy;
    /**
     * The handler as the application set it, possibly null, so getContentHandler returns what was
     * set rather than the DefaultHandler used in its place.
     */
    private ContentHandler contentHandler;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Set the ContentHandler that feeds the validation pipeline
     * @param rch the ReceivingContentHandler at the start of the pipeline
     */

    public void setReceivingContentHandler(ReceivingContentHandler rch) {
        receivingContentHandler = rch;
    }

    /**
     * Set the last stage of the validation pipeline, which calls the application's ContentHandler
     * @param proxy the last stage
     */

    public void setFinalProxy(TypedContentHandler proxy) {
        finalProxy = proxy;
    }

    /**
     * Set the ContentHandler that receives the validated events
     * @param receiver the ContentHandler; null means the validated events are discarded
     */

    public void setContentHandler(ContentHandler receiver) {
        contentHandler = receiver;
        // setFinalProxy must have been called first. The final stage always needs a handler to
        // call, so null is replaced by a DefaultHandler, which ignores every event.
        finalProxy.setUnderlyingContentHandler(receiver == null ? new DefaultHandler() : receiver);
    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        // setPipelineConfiguration must have been called first. The ErrorHandler is wrapped as an
        // ErrorListener, since the pipeline reports errors only through a listener.
        pipe.setErrorListener(new ValidatorImpl.ErrorListenerWrappingErrorHandler(errorHandler));
    }

    public ErrorHandler getErrorHandler() {
        ErrorListener listener = pipe.getErrorListener();
        // Only a listener installed by setErrorHandler can give back its ErrorHandler; any other
        // listener reads as null.
        if (listener instanceof ValidatorImpl.ErrorListenerWrappingErrorHandler) {
            return ((ValidatorImpl.ErrorListenerWrappingErrorHandler) listener).getErrorHandler();
        }
        return null;
    }

    public void setResourceResolver(LSResourceResolver resourceResolver) {
        // Both resolvers are replaced together, each wrapping the same LSResourceResolver: one for
        // documents and entities, the other for schema documents.
        pipe.setURIResolver(new URIResourceResolver(resourceResolver));
        pipe.setSchemaURIResolver(new LSSchemaResolver(resourceResolver, pipe.getConfiguration()));
    }

    public LSResourceResolver getResourceResolver() {
        // As with the error handler, only a resolver installed by setResourceResolver is reported;
        // any other gives null.
        if (pipe.getURIResolver() instanceof URIResourceResolver) {
            return ((URIResourceResolver) pipe.getURIResolver()).getLSResourceResolver();
        }
        return null;
    }

    public TypeInfoProvider getTypeInfoProvider() {
        return finalProxy.getTypeInfoProvider();
    }

    public void setDocumentLocator(Locator locator) {
        // Every SAX event is forwarded unchanged to the start of the validation pipeline; the
        // application's handler sees it only after validation.
        receivingContentHandler.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException {
        receivingContentHandler.startDocument();
    }

    public void endDocument() throws SAXException {
        receivingContentHandler.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        receivingContentHandler.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        receivingContentHandler.endPrefixMapping(prefix);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        receivingContentHandler.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        receivingContentHandler.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        receivingContentHandler.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        receivingContentHandler.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        receivingContentHandler.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
        receivingContentHandler.skippedEntity(name);
    }
}
