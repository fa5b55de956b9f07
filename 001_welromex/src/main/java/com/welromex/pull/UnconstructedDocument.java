package com.welromex.pull;

import java.util.Iterator;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A document node created by a document constructor in lazy construction mode. Its content is
 * built only when it is needed.
 */

public class UnconstructedDocument extends UnconstructedParent implements DocumentInfo {

    /**
     * Create an unconstructed document node
     * @param instr the instruction that constructs the document
     * @param context the dynamic context
     */

    public UnconstructedDocument(DocumentInstr instr, XPathContext context) {
        super(instr, context);
    }

    protected void sendEvents(XPathContext context, SequenceReceiver out) throws XPathException {
        // The document start and end are written here, and only the content expression is
        // evaluated. Its events go to the context's receiver, which construct() has set to the
        // builder.
        out.startDocument(0);
        instruction.getContentExpression().process(context);
        out.endDocument();
    }

    private DocumentInfo getDocument() {
        // Every DocumentInfo question below needs the built node. The first call builds it, and a
        // build error surfaces as IllegalStateException.
        return (DocumentInfo) tryToConstruct();
    }

    public int getNodeKind() {
        return Type.DOCUMENT;
    }

    public int getNameCode() {
        // A document node has no name, so the name code and fingerprint are -1 and the name parts
        // empty, all without building the node.
        return -1;
    }

    public int getFingerprint() {
        return -1;
    }

    public String getLocalPart() {
        return "";
    }

    public String getURI() {
        return "";
    }

    public String getDisplayName() {
        return "";
    }

    public String getPrefix() {
        return "";
    }

    public boolean isTyped() {
        return getDocument().isTyped();
    }

    public NodeInfo selectID(String id, boolean getParent) {
        return getDocument().selectID(id, getParent);
    }

    public Iterator<String> getUnparsedEntityNames() {
        return getDocument().getUnparsedEntityNames();
    }

    public String[] getUnparsedEntity(String name) {
        return getDocument().getUnparsedEntity(name);
    }

    public void setUserData(String key, Object value) {
        getDocument().setUserData(key, value);
    }

    public Object getUserData(String key) {
        return getDocument().getUserData(key);
    }
}
