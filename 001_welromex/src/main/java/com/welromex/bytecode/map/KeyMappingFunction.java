package com.welromex.bytecode.map;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * A KeyMappingFunction is an object that maps an atomic value to
 * the set of nodes in a given document that match this key value,
 * based on given key arguments
 */

public class KeyMappingFunction implements MappingFunction<AtomicValue, NodeInfo> {

    public XPathContext keyContext;
    public DocumentInfo document;
    public KeyManager keyManager;
    public KeyDefinitionSet keySet;

    /**
     * The no-argument form leaves every field null; all four must be assigned before map() is
     * called.
     */
    public KeyMappingFunction() {}

    public KeyMappingFunction(XPathContext keyContext, DocumentInfo document, KeyManager keyManager, KeyDefinitionSet keySet) {
        this.keyContext = keyContext;
        this.document = document;
        this. keyManager = keyManager;
        this.keySet = keySet;
    }

    /**
     * Output the records matching a key value
     *
     * @param item the key to be matched
     * @return an iterator over the nodes in the document that match the key value
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs
     */
    public SequenceIterator<NodeInfo> map(AtomicValue item) throws XPathException {
        // Each atomic key value yields its own iterator of matching nodes within the single
        // document; the caller is responsible for merging the results.
        return  keyManager.selectByKey(keySet, document, item, keyContext);
    }
}
