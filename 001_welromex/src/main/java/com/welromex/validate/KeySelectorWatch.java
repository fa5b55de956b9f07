package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.type.ValidationException;

/**
 * This class is responsible for checking the constraints relating to a single xs:key or xs:unique element
 * declaration.
 * <p/>
 * In addition to the checks made by the superclass, each checked row is passed to every registered
 * keyref watch as an actual key value.
 */

public class KeySelectorWatch extends SelectorWatch {

    /**
     * Keyrefs register here so that every checked key row is passed on as an actual key value.
     */
    private List<RefSelectorWatch> keyrefs = new ArrayList<RefSelectorWatch>(4);

    public KeySelectorWatch(ConstraintChecker checker, IdentityConstraint uniqueConstraint) {
        super(checker, uniqueConstraint);
    }

    public void addKeyRef(RefSelectorWatch watch) {
        keyrefs.add(watch);
    }

    protected void checkRow(AtomicSequence[] currentRow, boolean isTarget, int locationId) throws ValidationException {
        // The superclass checks run first; if they throw, the keyrefs are never notified of this
        // row.
        super.checkRow(currentRow, isTarget, locationId);
        for (RefSelectorWatch watch : keyrefs) {
            watch.notifyActualKey(currentRow, locationId);
        }
    }
}
