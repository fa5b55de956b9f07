package com.welromex.stream.watch;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A Receiver that accumulates the string value of the node whose events it receives: the text of
 * all its descendant text nodes, in document order. All other events are ignored.
 */
public class StringValueAccumulator implements Receiver {

    private FastStringBuffer buffer;
    private PipelineConfiguration pipe;
    private String systemId;

    /**
     * Create a StringValueAccumulator
     *
     * @param buffer the buffer to which the text is appended
     */
    public StringValueAccumulator(FastStringBuffer buffer) {
        this.buffer = buffer;
    }

    public void characters(CharSequence chars, int locationId, int properties) {
        buffer.append(chars);
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void open() {
    }

    public void startDocument(int properties) {
    }

    public void endDocument() {
    }

    public void setUnparsedEntity(String name, String systemID, String publicID) {
    }

    public void startElement(NodeName elemName, SchemaType typeCode, int locationId, int properties) {
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) {
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, int locationId, int properties) {
    }

    public void startContent() {
    }

    public void endElement() {
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties) {
    }

    public void comment(CharSequence content, int locationId, int properties) {
    }

    public void close() throws XPathException {
    }

    public boolean usesTypeAnnotations() {
        return false;
    }
}
