package com.welromex.pull;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * An element node created by an element constructor in lazy construction mode. Its name is
 * known at once (it is computed when the node is made); its attributes and content are built
 * only when they are needed.
 */

public class UnconstructedElement extends UnconstructedParent {

    private NodeName elementName;

    /**
     * Create an unconstructed element
     * @param instr the instruction that constructs the element
     * @param context the dynamic context
     */

    public UnconstructedElement(ElementCreator instr, XPathContext context) {
        super(instr, context);
    }

    /**
     * Set the name of the element
     * @param name the element name, as computed by the instruction
     */

    public void setElementName(NodeName name) {
        // Must be called before any name method, since those use elementName without a null check.
        elementName = name;
    }

    protected void sendEvents(XPathContext context, SequenceReceiver out) throws XPathException {
        // The whole instruction runs, not just its content, because it also produces the element's
        // own start and end events.
        instruction.process(context);
    }

    public int getNodeKind() {
        return Type.ELEMENT;
    }

    public int getNameCode() {
        // A name without a fingerprint gets a code allocated in this configuration's name pool, so
        // the code is valid there.
        if (elementName.hasFingerprint()) {
            return elementName.getNameCode();
        }
        return elementName.allocateNameCode(getNamePool());
    }

    public int getFingerprint() {
        // Masking with FP_MASK drops the prefix bits of the name code, leaving the fingerprint.
        return getNameCode() & NamePool.FP_MASK;
    }

    public String getLocalPart() {
        return elementName.getLocalPart();
    }

    public String getURI() {
        return elementName.getURI();
    }

    public String getDisplayName() {
        return elementName.getDisplayName();
    }

    public String getPrefix() {
        return elementName.getPrefix();
    }
}
