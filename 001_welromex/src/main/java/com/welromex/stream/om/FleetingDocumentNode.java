package com.welromex.stream.om;

import com.welromex.stream.watch.AccumulatorWatch;
import com.welromex.xslt3.instruct.Accumulator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A virtual document node used in streamable processing. This is a nearly-empty implementation of the
 * DocumentInfo interface.
 */
public class FleetingDocumentNode extends FleetingParentNode implements DocumentInfo {

    /*@NotNull*/ private Configuration config;
    private String systemId;
    private long documentNumber;
    /**
     * Starts at 1 and is post-incremented, so the first node given a number gets 1 and the
     * document node keeps the default of 0.
     */
    private int lastNodeNumber = 1;
    private HashMap<String, Object> userData;
    private Map<Accumulator, AccumulatorWatch> accumulatorWatchMap;

    public FleetingDocumentNode(long docNr) {
        setNodeKind(Type.DOCUMENT);
        // The document is its own root, so nodes below it that copy root from their parent all end
        // up pointing here.
        root = this;
        // An empty system id is set at the start so getSystemId() and getBaseURI() return ""
        // instead of null until a real value is supplied.
        setSystemId("");
        documentNumber = docNr;
    }


    /**
     * Allocate a unique node number within the document
     *
     * @return the next node number, starting at 1
     */
    protected int allocateNodeNumber() {
        // The int counter is not checked, so a document with more than Integer.MAX_VALUE nodes
        // would wrap round to negative numbers.
        return lastNodeNumber++;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public NodeInfo selectID(String id, boolean getParent) {
        return null;
    }

    public boolean isTyped() {
        return false;
    }


    public Iterator<String> getUnparsedEntityNames() {
        return Collections.EMPTY_LIST.iterator();
    }

    public String[] getUnparsedEntity(String name) {
        return null;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }


    public Configuration getConfiguration() {
        return config;
    }


    public NamePool getNamePool() {
        // Fails with a NullPointerException if setConfiguration() has not been called first.
        return config.getNamePool();
    }


    public long getDocumentNumber() {
        return documentNumber;
    }

    /**
     * Copy this node to a given outputter. Not supported for streamed document nodes.
     *
     */
    public void copy(/*@NotNull*/ Receiver out, int copyOptions, int locationId) throws XPathException {
        throw new UnsupportedOperationException("copy() is not supported in streaming mode for document nodes");
    }


    public String getSystemId() {
        return systemId;
    }

    public String getBaseURI() {
        return systemId;
    }

    public Map<Accumulator, AccumulatorWatch> getAccumulatorWatchMap() {
        return accumulatorWatchMap;
    }

    public void setAccumulatorWatchMap(Map<Accumulator, AccumulatorWatch> accumulatorWatchMap) {
        this.accumulatorWatchMap = accumulatorWatchMap;
    }

    /**
     * Set user data on the document node.
     *
     * @param key  A string giving the name of the property to be set.
     * @param data The value to be set for the property. May be null,
     *             which effectively removes the property if it was previously set.
     */

    public void setUserData(String key, Object data) {
        // The map is created only on the first write, so a document with no user data never
        // allocates one.
        if (userData == null) {
            userData = new HashMap<String, Object>(4);
        }
        if (data == null) {
            userData.remove(key);
        } else {
            userData.put(key, data);
        }
    }

    /**
     * Get user data held in the document node, as set using {@link #setUserData}.
     *
     * @param key A string giving the name of the property to be retrieved.
     * @return the value of the property, or null if the property has not been
     *         defined.
     */

    public Object getUserData(String key) {
        if (userData == null) {
            return null;
        }
        return userData.get(key);
    }

}
