package com.welromex.validate;

import com.welromex.stream.om.FleetingNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
* This class acts as a Watch: if it matches the currently selected nodes,
* it starts an instance of FieldChecker to check the values of all
* fields belonging to a particular context node.
*/

public class FieldWatch extends AbstractWatch {

    private SelectorWatch parentWatch;
    private AtomicSequence[] currentRow;
    private int column;

    public FieldWatch(SelectorWatch parentWatch,
                      Pattern selection,
                      AtomicSequence[] currentRow,
                      int column) {
        this.parentWatch = parentWatch;
        setSelection(selection);
        this.currentRow = currentRow;
        this.column = column;
    }

    /**
     * A fresh checker per selected element keeps each element's text buffer and depth separate;
     * every checker writes into the same row and column.
     */
    public Receiver startSelectedParentNode(FleetingNode node, int locationId) throws XPathException {
        FieldChecker fc = new FieldChecker(parentWatch, getSelection(), currentRow, column);
        fc.setPipelineConfiguration(getPipelineConfiguration());
        fc.setNamespaceResolver(getNamespaceResolver());
        return fc;
    }


    /**
     * Notification of the end of an element that is part of a
     * selected region
     *
     */

    public void endSelectedParentNode(int locationId) throws ValidationException {
        // no action
    }

    /**
     * Attributes and other leaf nodes are converted at once through a one-off checker, since there
     * is no content to wait for.
     */
    public void notifySelectedLeafNode(FleetingNode node, int locationId) throws XPathException {
        FieldChecker fc = new FieldChecker(parentWatch, getSelection(), currentRow, column);
        fc.setPipelineConfiguration(getPipelineConfiguration());
        fc.setNamespaceResolver(getNamespaceResolver());
        fc.notifySelectedAttribute(node, locationId);
    }

}
