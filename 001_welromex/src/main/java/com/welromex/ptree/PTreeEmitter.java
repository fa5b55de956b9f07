package com.welromex.ptree;

import com.welromex.config.ProfessionalConfiguration;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An emitter of PTree format. Implemented as a Receiver for the sake of efficiency:
 * constructs a tree during the event sequence, and then serializes it to
 * an output stream at the end of the sequence
 */

public class PTreeEmitter extends Emitter {

    /**
     * Every event goes into this TinyTree. Nothing reaches the output stream until close(), so the
     * whole document is held in memory first.
     */
    private TinyBuilder builder;

    /**
     * Create a PTreeEmitter with a specified configuration
     *
     * @param pipe the pipeline configuration
     */

    public PTreeEmitter(PipelineConfiguration pipe) {
        // The builder must exist before setPipelineConfiguration runs, because the override below
        // forwards the configuration to it.
        builder = new TinyBuilder(pipe);
        setPipelineConfiguration(pipe);
    }

    /**
     * Set the pipeline configuration
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration config) {
        // Forwarded so that the builder and this emitter work from the same pipeline
        // configuration.
        builder.setPipelineConfiguration(config);
        super.setPipelineConfiguration(config);
    }

    /**
     * Set output destination
     */

    @Override
    public void setStreamResult(StreamResult result) throws XPathException {
        super.setStreamResult(result);
        // Called after super.setStreamResult so the writer is made for the destination just set.
        makeWriter();
    }


    /**
     * Output an attribute value
     */

    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        builder.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
     * Output character data
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        builder.characters(chars, locationId, properties);
    }

    /**
     * Close the output
     */

    @Override
    public void close() throws XPathException {
        // This is null when no events were received. In that case no PTree bytes are written, but
        // the emitter is still closed.
        TinyDocumentImpl doc = (TinyDocumentImpl) builder.getCurrentRoot();
        if (doc != null) {
            // The cast requires the pipeline's Configuration to be a ProfessionalConfiguration;
            // any other kind fails here with ClassCastException.
            PTreeWriter out = new PTreeWriter((ProfessionalConfiguration)getPipelineConfiguration().getConfiguration());
            try {
                out.writeTree(doc.getTree(), new DataOutputStream(getOutputStream()));
            } catch (IOException e) {
                // close() may only throw XPathException, so stream failures are wrapped in one.
                throw new XPathException(e);
            }
        }
        // Later events would hit a null builder and throw NullPointerException, so an emitter can
        // be used for only one document.
        builder = null;
        super.close();
    }

    /**
     * Output a comment
     */

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {
        builder.comment(content, locationId, properties);
    }

    /**
     * Output the end of the document
     */

    public void endDocument() throws XPathException {
        builder.endDocument();
    }

    /**
     * End element
     */

    public void endElement() throws XPathException {
        builder.endElement();
    }

    /**
     * Output a namespace declaration
     */

    public void namespace(NamespaceBinding namespaceBinding, int properties)
            throws XPathException {
        builder.namespace(namespaceBinding, properties);
    }

    /**
     * Notify the start of the event stream
     */

    public void open() throws XPathException {
        builder.open();
    }

    /**
     * Notify a processing instruction
     */

    public void processingInstruction(String name, CharSequence data, int locationId, int properties) throws XPathException {
        builder.processingInstruction(name, data, locationId, properties);
    }

    /**
     * Notify the start of element content
     */

    public void startContent() throws XPathException {
        builder.startContent();
    }

    /**
     * Notify the start of a document node
     */

    public void startDocument(int properties) throws XPathException {
        // The builder is opened here as well, so it is open even if no separate open() event came
        // before the document start.
        open();
        builder.startDocument(properties);
    }

    /**
     * Output element start tag
     */

    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties)
            throws XPathException {
        builder.startElement(nameCode, typeCode, locationId, properties);

    }

    /**
     * Ask whether the Emitter needs type annotations. This information is used when
     * deciding whether to strip the types from the tree; if the serializer needs them,
     * stripping is inhibited
     */
    @Override
    public boolean usesTypeAnnotations() {
        // The PTree records type codes for elements and attributes (PTreeReader reads them back),
        // so annotations must not be stripped before they get here.
        return true;
    }
}
