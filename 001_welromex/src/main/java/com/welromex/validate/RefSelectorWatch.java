package com.welromex.validate;

import com.welromex.schema.KeyRef;

import java.util.List;

import net.sf.saxon.expr.parser.ExpressionLocation;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.ValidationException;

/**
 * A watch associated within the input document from the point where a keyRef constraint
 * appears within an input document
 */

public class RefSelectorWatch extends SelectorWatch {

    public RefSelectorWatch(ConstraintChecker checker, KeyRef constraint) {
        super(checker, constraint);
    }

    /**
     * Deal with a child element in the input instance document that corresponds to the
     * key declared in or referenced by this keyRef
     *
     * @param row a row of field values
     * @param locationId The location identifier, used for reporting errors to identify the location of the error
     */

    public void notifyActualKey(AtomicSequence[] row, int locationId) throws ValidationException {
        // Rows of the referenced key arrive with isTarget true. A row with any missing field is
        // ignored. A matching row raises the reference count of each equal entry, and an unmatched
        // row is stored with a count of 1.
        checkRow(row, true, locationId);
    }


    /**
     * Report violations, at the end of the document
     */

    public void close() throws ValidationException {

        int errorCount = 0;
        for (List<ValueEntry> list : table.values()) {
            for (ValueEntry entry : list) {
                // Only entries produced by the keyRef selector (bit 0 set) are checked. Entries
                // holding only key values are never errors.
                if ((entry.flags & 1) != 0) {
                    // The count is in the top 16 bits. More than one reference has already been
                    // reported by checkRow, so only a missing one is reported here.
                    int refs = entry.flags >> 16;
                    if (refs == 0) {
                        ValidationException ve = new ValidationException(
                                "No referenced value found for keyRef " +
                                        Err.wrap(identityConstraint.getName()) + ": " +
                                        displayRow(entry.values));
                        ve.setConstraintReference(1, "cvc-identity-constraint", "4.3");
                        // The location is the one recorded when the entry was first stored in the
                        // table.
                        ExpressionLocation loc = new ExpressionLocation();
                        loc.setSystemId(entry.systemId);
                        loc.setLineNumber(entry.lineNumber);
                        reportValidationError(ve, loc);
                        // The count is compared before it is incremented, so the break comes after
                        // the 102nd report.
                        if (errorCount++ > 100) {
                            break;
                        }
                    }
                }
            }
        }

    }

}
