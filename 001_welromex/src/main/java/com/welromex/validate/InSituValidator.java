package com.welromex.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class InSituValidator {

    private MutableNodeInfo root;
    private MutableNodeInfo[] nodeBuffer = new MutableNodeInfo[16];
    private int validationMode;

    public InSituValidator(MutableNodeInfo root, int validationMode) {
        this.root = root;
        this.validationMode = validationMode;
    }

    public void validate() throws XPathException {
        Configuration config = root.getConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        SequenceReceiver endPoint = new NodeUpdater(pipe);
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(validationMode);
        // Strip-space option 3 is passed to validation as is.
        options.setStripSpace(3);
        Receiver validator;
        if (root instanceof DocumentInfo) {
            validator = config.getDocumentValidator(endPoint, root.getSystemId(), options);
        } else {
            options.setTopLevelElement(new NameOfNode(root));
            validator = config.getElementValidator(endPoint, options, 0);
        }
        // The counter gives each copied element a sequence number that arrives as the location in
        // validator events, letting NodeUpdater map events back to source nodes.
        pipe.setComponent(CopyInformee.class.getName(), new NodeCounter(validator));
        // Copy options 2 and 0 are passed through as given; the copy drives validation and its
        // output reaches NodeUpdater.
        root.copy(validator, 2, 0);
    }

    private class NodeCounter implements CopyInformee {

        int counter;

        public NodeCounter(Receiver next) {
            counter = 0;
        }

        /**
         * Notify the element node that is about to be copied
         *
         * @param element the element about to be copied. This must be a MutableNodeInfo
         * @return the sequence number to be included with each of the attributes, text nodes,
         *         child elements, comments, and PIs associated with this element
         */

        public int notifyElementNode(NodeInfo element) {
            // The element is remembered in a small ring buffer; the NodeUpdater uses the returned
            // sequence number (modulo the buffer size) to find it again.
            nodeBuffer[counter % 16] = (MutableNodeInfo)element;
            // The ring holds only 16 elements, so an element is found again only if its event
            // arrives before 16 more elements have been copied.
            return counter++;
        }
    }

    private class NodeUpdater extends ProxyReceiver {

        private MutableNodeInfo currentElement;

        /**
         * Create a NodeUpdater, a pipeline filter that copies the type annotations
         * assigned by validation back onto the original nodes
         *
         * @param pipe the pipeline configuration
         */

        public NodeUpdater(PipelineConfiguration pipe) {
            // Events end in a Sink; this filter only writes annotations onto the original tree and
            // produces no output.
            super(new Sink(pipe));
        }

        public void startElement(NodeName nameCode, SchemaType typeCode, int location, int properties) throws XPathException {
            // The location is the NodeCounter sequence number, e.g. 17 maps to slot 1.
            MutableNodeInfo node = nodeBuffer[location % 16];
            node.setTypeAnnotation(typeCode.getFingerprint());
            currentElement = node;
        }

        public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, int locationId, int properties) throws XPathException {
            // attributes flagged with property 8 are not present on the original element and are added
            if (((properties & 8) != 0)) {
                currentElement.addAttribute(nameCode, typeCode, value, 0);
            } else {
                AxisIterator axis = currentElement.iterateAxis(AxisInfo.ATTRIBUTE);
                while (true) {
                    NodeInfo att = axis.next();
                    // If no attribute with a matching name is found, the event is dropped without
                    // error.
                    if (att == null) {
                        return;
                    }
                    if (new NameOfNode(att).equals(nameCode)) {
                        ((MutableNodeInfo) att).setTypeAnnotation(typeCode.getFingerprint());
                        return;
                    }
                }
            }
        }

        /**
         * Ask whether this Receiver (or the downstream pipeline) makes any use of the type annotations
         * supplied on element and attribute events
         *
         * @return true if the Receiver makes any use of this information. If false, the caller
         *         may supply untyped nodes instead of supplying the type annotation
         */
        public boolean usesTypeAnnotations() {
            return true;
        }
    }
}
